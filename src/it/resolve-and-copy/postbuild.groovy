// The stale file is gone, slf4j-simple brings slf4j-api, and the "!" coordinate comes alone.
assert new File(basedir, 'lib-download').list().sort() == ['commons-beanutils.jar', 'slf4j-api.jar', 'slf4j-simple.jar']
