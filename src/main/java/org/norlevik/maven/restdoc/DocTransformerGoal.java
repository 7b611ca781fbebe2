/*
 * Merges every META-INF/rest-docs/rest-api-out.xml found in the project's dependency jars into one
 * DOM document and writes it to the output directory twice: once as HTML through an XSLT
 * stylesheet, and once as plain indented XML. execute runs mergeEmbeddedRestDocs, which builds a
 * class loader over the dependency files, and then runs write, which asks createTransformer for a
 * stylesheet transformer and then an identity transformer. The first resource found becomes the
 * master document, and each later one adds the children of its root under the master's root. Every
 * method logs through getLog, which holds whatever setLog last stored.
 */
package org.norlevik.maven.restdoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Test-scope dependency resolution is needed so each dependency artifact, whatever its scope, has a
 * resolved file for the class loader built in createClassLoader.
 */
@Mojo( name = "generate", defaultPhase = LifecyclePhase.PROCESS_RESOURCES, requiresDependencyResolution = ResolutionScope.TEST )
public class DocTransformerGoal
    implements org.apache.maven.plugin.Mojo
{

    /**
     * Directory for both output files; write creates it if missing and writes restdocs.html and
     * restdocs.xml inside it, replacing any existing files.
     */
    @Parameter( defaultValue = "${project.build.directory}/restdocs", property = "restdoc.output", required = true )
    private File output;

    /**
     * Resource name looked up on the thread context class loader, not a file path. It must be
     * found even for the plain XML pass, because createTransformer checks it before it looks at
     * useStylesheet.
     */
    @Parameter( defaultValue = "html.xsl", property = "restdoc.stylesheet" )
    private String stylesheet;

    @Parameter( defaultValue = "${project}", readonly = true )
    private MavenProject project;

    /**
     * Null until setLog is called.
     */
    private Log log;

    /**
     * Merge must finish before writing, since write only serializes the finished master document.
     */
    public void execute()
        throws MojoExecutionException
    {
        final Document master = mergeEmbeddedRestDocs();

        write( master );
    }

    private Document mergeEmbeddedRestDocs()
        throws MojoExecutionException
    {
        // Try-with-resources closes the loader only after every resource has been read. A failure
        // in that close lands in the outer IOException handler at the end.
        try ( final URLClassLoader ucl = createClassLoader() )
        {
            Enumeration<URL> resources;
            try
            {
                // getResources returns each match across the whole loader, so several jars can
                // each add their own copy. Matches from the parent loader are listed before those
                // from the dependency URLs.
                resources = ucl.getResources( "META-INF/rest-docs/rest-api-out.xml" );
            }
            catch ( final IOException e )
            {
                throw new MojoExecutionException( "Failed to query URLClassLoader for rest-doc resources: "
                                + e.getMessage(), e );
            }

            getLog().info( "Creating document builder." );

            DocumentBuilder builder;
            try
            {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities from the parsed documents
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                // XInclude stays off and entity references remain reference nodes instead of being
                // expanded into the tree.
                factory.setXIncludeAware( false );
                factory.setExpandEntityReferences( false );
                builder = factory.newDocumentBuilder();
            }
            catch ( final ParserConfigurationException e )
            {
                throw new MojoExecutionException( "Failed to instantiate new DocumentBuilder: " + e.getMessage(), e );
            }

            // Stays null until the first resource is read. That first document is adopted whole,
            // root element included, so enumeration order decides the merged root's name.
            Document master = null;
            while ( resources.hasMoreElements() )
            {
                final URL resource = resources.nextElement();
                try
                {
                    getLog().info( "Reading XML from: " + resource );
                    final URLConnection connection = resource.openConnection();
                    // Uncached, so closing the stream also closes the jar file it was read from.
                    connection.setUseCaches( false );
                    final Document document;
                    try ( final InputStream stream = connection.getInputStream() )
                    {
                        document = builder.parse( new InputSource( stream ) );
                    }

                    if ( master == null )
                    {
                        getLog().info( "Initializing master merge document from: " + resource );
                        master = document;
                    }
                    else
                    {
                        getLog().info( "Merging elements from: " + resource );
                        final Element root = master.getDocumentElement();

                        getLog().info( "Got master-document root element: " + root.getNodeName() );
                        // The list holds every child node, including whitespace text and comments,
                        // and each of them is copied.
                        final NodeList toAdd = document.getDocumentElement()
                                                       .getChildNodes();
                        for ( int i = 0; i < toAdd.getLength(); i++ )
                        {
                            // importNode makes a deep copy owned by master, because a node cannot
                            // be appended into another document. Copying also leaves the source
                            // list unchanged, so its length holds steady while the loop runs. For
                            // example, with three resources whose roots each have two children,
                            // the master root ends with six.
                            Node n = toAdd.item( i );
                            n = master.importNode( n, true );
                            getLog().info( "+" + n.getNodeName() );
                            root.appendChild( n );
                        }
                    }
                }
                catch ( final IOException e )
                {
                    // A read or parse failure in any one resource aborts the whole goal, and no
                    // partial merge is written.
                    throw new MojoExecutionException( "Failed to read: " + resource + ". Reason: " + e.getMessage(), e );
                }
                catch ( final SAXException e )
                {
                    throw new MojoExecutionException( "Failed to parse: " + resource + ". Reason: " + e.getMessage(), e );
                }

            }

            return master;
        }
        catch ( final IOException e )
        {
            throw new MojoExecutionException( "Failed to close dependency classloader: " + e.getMessage(), e );
        }
    }

    private URLClassLoader createClassLoader()
        throws MojoExecutionException
    {
        getLog().info( "Constructing dependency classloader..." );
        // The project's declared dependency artifacts. Their files exist only because the goal
        // requests dependency resolution.
        final Set<Artifact> artifacts = project.getDependencyArtifacts();

        // URLs are added in the set's iteration order, which sets the search order of the loader.
        final List<URL> urls = new ArrayList<URL>( artifacts.size() );
        for ( final Artifact a : artifacts )
        {
            try
            {
                final URL u = a.getFile()
                               .toURI()
                               .toURL();
                urls.add( u );
                getLog().info( "+" + u );
            }
            catch ( final MalformedURLException e )
            {
                throw new MojoExecutionException( "Error generating URL from artifact: " + a + " (file: "
                                + a.getFile() + "). Reason: " + e.getMessage(), e );
            }
        }

        // No parent is passed, so the loader uses the default system class loader as its parent.
        return new URLClassLoader( urls.toArray( new URL[urls.size()] ) );
    }

    private void write( final Document master )
        throws MojoExecutionException
    {
        // The return value is ignored. If the directory cannot be made, opening the file below
        // throws an IOException that is reported as a write failure.
        output.mkdirs();

        final File transformedOut = new File( output, "restdocs.html" );
        final File xmlOut = new File( output, "restdocs.xml" );

        OutputStream outStream = null;
        OutputStream xmlStream = null;
        try
        {
            outStream = new FileOutputStream( transformedOut );
            StreamResult result = new StreamResult( outStream );

            // The same DOM source feeds both passes. Neither transform changes the document, so
            // the XML file shows the same merged tree that the stylesheet received.
            final Source src = new DOMSource( master );
            getLog().info( "Writing: " + transformedOut );
            // Passing true applies the XSLT, which gives the HTML output.
            Transformer transformer = createTransformer( true );

            transformer.transform( src, result );

            getLog().info( "Flushing transformed output" );
            // Flushed here, but the stream is closed only in the finally block, after the XML
            // pass.
            result.getOutputStream()
                  .flush();

            xmlStream = new FileOutputStream( xmlOut );
            result = new StreamResult( xmlStream );

            getLog().info( "Writing: " + xmlOut );
            // Passing false gives an identity transformer, which copies the DOM out as XML.
            transformer = createTransformer( false );

            transformer.transform( src, result );

            getLog().info( "Flushing xml output" );
            result.getOutputStream()
                  .flush();
        }
        catch ( final IOException e )
        {
            throw new MojoExecutionException( "Failed to write transformed output to: " + transformedOut + ". Reason: "
                            + e.getMessage(), e );
        }
        catch ( final TransformerException e )
        {
            throw new MojoExecutionException( "Failed to transform to: " + transformedOut + ". Reason: "
                            + e.getMessage(), e );
        }
        finally
        {
            // Each stream is closed in its own try block and close errors are dropped, so a
            // failing close on one stream still lets the other close.
            if ( outStream != null )
            {
                try
                {
                    getLog().info( "Closing output" );
                    outStream.close();
                }
                catch ( final IOException e )
                {
                }
            }
            if ( xmlStream != null )
            {
                try
                {
                    xmlStream.close();
                }
                catch ( final IOException e )
                {
                }
            }
        }
    }

    /**
     * Builds a new transformer on each call. With useStylesheet it compiles the XSLT read from the
     * stylesheet resource; without it, it copies its input unchanged. Both kinds get indentation
     * turned on.
     */
    private Transformer createTransformer( final boolean useStylesheet )
        throws MojoExecutionException
    {
        // Resolved through the thread context class loader, not the dependency loader, so the
        // stylesheet comes from wherever that loader searches and not from project dependencies.
        final URL resource = Thread.currentThread()
                                   .getContextClassLoader()
                                   .getResource( stylesheet );

        getLog().info( "Loading XSLT from: " + resource );
        if ( resource == null )
        {
            throw new MojoExecutionException( "Cannot find stylesheet as plugin-classpath resource: " + stylesheet );
        }

        try
        {
            Transformer transformer;
            if ( useStylesheet )
            {
                final Source xslt = new StreamSource( resource.openStream() );
                transformer = TransformerFactory.newInstance()
                                                .newTransformer( xslt );
            }
            else
            {
                transformer = TransformerFactory.newInstance()
                                                .newTransformer();
            }

            // Applies to both the HTML and the XML output.
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );

            return transformer;
        }
        catch ( final TransformerConfigurationException e )
        {
            throw new MojoExecutionException( "Failed to instantiate Transformer: " + e.getMessage(), e );
        }
        catch ( final TransformerFactoryConfigurationError e )
        {
            throw new MojoExecutionException( "Failed to instantiate Transformer: " + e.getMessage(), e );
        }
        catch ( final IOException e )
        {
            throw new MojoExecutionException( "Failed to read stylesheet: " + e.getMessage(), e );
        }
    }

    @Override
    public Log getLog()
    {
        return log;
    }

    @Override
    public void setLog( Log log )
    {
        this.log = log;
    }

}
