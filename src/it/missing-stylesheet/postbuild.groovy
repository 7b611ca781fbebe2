def log = new File( basedir, 'build.log' ).text
assert log.contains( 'Cannot find stylesheet as plugin-classpath resource: missing.xsl' )
