def log = new File( basedir, 'build.log' ).text
assert log.contains( 'Failed to parse: jar:file:' )
