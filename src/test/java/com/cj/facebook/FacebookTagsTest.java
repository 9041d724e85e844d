/*
 * Starts the graph server from stubs on a free port and points the JVM's HTTP proxy at it, then
 * serves a temporary directory as a JSP web application from Jetty on another free port. Each test
 * has render write a fresh page that declares the fb taglib, fetch it over HTTP, and compare the
 * trimmed output with an exact string. The server and the page directory are shared static state,
 * set up once before all tests and stopped after them.
 */
package com.cj.facebook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContainerInitializerHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GraphStub;

/**
 * Renders JSP pages in an embedded Jetty that finds the taglib's TLD on its own, with the graph
 * lookups sent through the JVM's proxy settings to the stand-in in stubs/.
 */
public class FacebookTagsTest {
	private static Server server;
	private static Path pages;
	/**
	 * Numbers each written page so every render uses a new file name and never reuses a page
	 * Jasper has already compiled.
	 */
	private static int count = 0;

	@BeforeAll
	public static void start() throws Exception {
		int graphPort;
		// Binding port 0 lets the system pick a free port, and the socket closes at once so the
		// graph server can bind it.
		try ( ServerSocket socket = new ServerSocket(0) ) { graphPort = socket.getLocalPort(); }
		// Returns once the graph server is listening. It reads stubs/profiles.txt relative to the
		// working directory, so the tests must run from the project root.
		GraphStub.main(new String[] { String.valueOf(graphPort) });
		// Plain http requests from this JVM now go to the graph server, except localhost ones,
		// which the default non-proxy hosts list sends straight to Jetty.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(graphPort));

		pages = Files.createTempDirectory("pages");
		WebAppContext context = new WebAppContext(pages.toString(), "/");
		// Lets Jetty scan class directories for TLDs, so the taglib URI in render resolves even
		// though the page directory holds no descriptor.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
		context.addServletContainerInitializer(new ServletContainerInitializerHolder(new JettyJasperInitializer()));
		server = new Server(0);
		server.setHandler(context);
		server.start();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	private static String render( String jsp ) throws Exception {
		String name = "page" + (++count) + ".jsp";
		Files.writeString(pages.resolve(name), "<%@ taglib uri=\"http://cj.com/taglib/facebook\" prefix=\"fb\" %>" + jsp);
		URL url = new URL("http://localhost:" + server.getURI().getPort() + "/" + name);
		// Trimming drops the blank lines left by the taglib directive, so the assertions see only
		// the tag output.
		try ( var in = url.openStream() ) { return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
	}

	@Test
	public void profileImageWritesThePictureOfTheBodyId() throws Exception {
		assertEquals("<img src='http://graph.facebook.com/42/picture?type=small' alt='Jane' class='pic' style='width:50px'/>",
			render("<fb:profileImage size=\"small\" alt=\"Jane\" className=\"pic\" style=\"width:50px\"> 42 </fb:profileImage>"));
	}

	@Test
	public void profileImageDefaultsEscapesAndForgetsItsAttributes() throws Exception {
		// The second tag gets the large default and no alt, class or style, so nothing set on the
		// first use carries over. The apostrophe is dropped and the other special characters are
		// escaped.
		assertEquals("<img src='http://graph.facebook.com/1/picture?type=large' alt='OBrien &lt;3' class='a&amp;b' style='color:&quot;red&quot;'/>|"
			+ "<img src='http://graph.facebook.com/2/picture?type=large'/>",
			render("<fb:profileImage alt=\"O'Brien <3\" className=\"a&b\" style='color:\"red\"'>1</fb:profileImage>|"
				+ "<fb:profileImage>2</fb:profileImage>"));
	}

	@Test
	public void urlPrintsTheIdOfAName() throws Exception {
		assertEquals("1001", render("<fb:url>some.name</fb:url>"));
	}

	@Test
	public void urlStoresTheIdInThePageVariable() throws Exception {
		assertEquals("1001|1001", render("<fb:url id=\"who\">some.name</fb:url><%= who %>|${who}"));
	}

	@Test
	public void urlResolvesIdsAndProfileUrlsAndRejectsTheRest() throws Exception {
		// Numeric ids pass through unchanged, names and profile URLs resolve through the graph
		// server, and a hyphenated or unknown name prints nothing.
		assertEquals("42|2002|42|1001|1001||", render("<fb:url>42</fb:url>|"
			+ "<fb:url>fan.page</fb:url>|"
			+ "<fb:url>http://www.facebook.com/profile.php?id=42&v=1</fb:url>|"
			+ "<fb:url>http://www.facebook.com/#!/some.name?ref=x</fb:url>|"
			+ "<fb:url>x&id=some.name</fb:url>|"
			+ "<fb:url>some-name</fb:url>|"
			+ "<fb:url>nobody.here</fb:url>"));
	}
}
