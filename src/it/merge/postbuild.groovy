def xml = new groovy.xml.XmlSlurper().parse( new File( basedir, 'target/restdocs/restdocs.xml' ) )
assert xml.name() == 'api' && xml.@name == 'orders'
assert xml.resource*.@path*.text() == [ '/orders', '/orders/{id}' ]
assert xml.endpoint.@path == '/users'

def html = new File( basedir, 'target/restdocs/restdocs.html' ).text
for ( entry in [ 'List orders', 'Cancel an order', 'Create a user', 'path="/users"', 'method="DELETE"' ] )
{
    assert html.contains( entry )
}
