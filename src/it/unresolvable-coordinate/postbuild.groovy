assert new File(basedir, 'build.log').text =~ /(?m)^\[ERROR\] Failed to execute goal \S+:resolve-dependencies .* on project unresolvable-coordinate: .*de\.lanvitro\.it:does-not-exist:jar:1\.0/
