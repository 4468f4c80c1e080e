def log = new File(basedir, 'build.log').text.replace('\r', '')
assert log.contains('[ERROR] Missing entries in Bundle-ClassPath in MANIFEST.MF:\n[ERROR] lib-download/slf4j-api-1.7.36.jar\n[ERROR] \n')
assert log.contains('[ERROR] Missing entries in bin.includes in build.properties:\n[ERROR] lib-download/slf4j-simple-1.7.36.jar\n[ERROR] -> ')
assert new File(basedir, 'lib-download').list().sort() == ['slf4j-api-1.7.36.jar', 'slf4j-simple-1.7.36.jar']
