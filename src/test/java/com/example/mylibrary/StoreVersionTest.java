/*
 * Serves a fake store page from a local HttpServer and routes every https URL to it, so
 * UnityBinder.getMarketVersionFast and CheckUpdate can be tested without a network. Each test sets
 * page and status before calling. The handler runs on the server's thread, reads those two fields
 * and records the requested path and method for the assertions. The tests check three outcomes: a
 * trimmed version found after the softwareVersion marker, null when the marker is missing or the
 * status is not 200, and "0.0.0" when the connection fails.
 */
package com.example.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * The store page is served here on 127.0.0.1; the https store address is routed to it through
 * Android's own HTTP handler, which sends what a device would. The URL handler factory can be set
 * once per JVM, so every store case stays in this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreVersionTest {

	static HttpServer store;
	/**
	 * These fields are volatile because the test thread writes them and the server or connection
	 * threads read them, or the other way round.
	 */
	static volatile int port;
	static volatile int status;
	static volatile String page;
	static volatile String asked;
	static volatile String method;

	@BeforeClass
	public static void serveStore() throws IOException {
		// Port 0 lets the system choose a free port, which is read back once the server has
		// started.
		store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		store.createContext("/", exchange -> {
			asked = exchange.getRequestURI().toString();
			method = exchange.getRequestMethod();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		store.start();
		port = store.getAddress().getPort();
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// getFile keeps both path and query, so
				// "/store/apps/details?id=com.example.mylibrary" reaches the local server
				// unchanged over plain http.
				return new URL(null, "http://127.0.0.1:" + port + url.getFile(), new HttpHandler()).openConnection();
			}
		});
	}

	@Before
	public void setUp() {
		UnityBinder.InitPlugin(Robolectric.buildActivity(Activity.class).setup().get());
		// The page field is not reset here, so every test must set it first. Clearing asked lets a
		// test see whether a request was made at all.
		status = 200;
		asked = null;
	}

	@Test
	public void versionAfterTheMarkerIsCutAndTrimmed() {
		page = "<html><div itemprop=\"softwareVersion\">  2.4.1  </div>" + "<p>".repeat(60) + "</html>";
		assertEquals("2.4.1", UnityBinder.getMarketVersionFast());
		// The id in the query is the test app's package name, taken from the context that
		// InitPlugin was given.
		assertEquals("/store/apps/details?id=com.example.mylibrary", asked);
		assertEquals("GET", method);

		// The marker alone is enough, without any surrounding HTML, and the spaces on both sides
		// are trimmed.
		page = "softwareVersion\"> 1.2.3 </div>";
		assertEquals("1.2.3", UnityBinder.getMarketVersionFast());
	}

	@Test
	public void noMarkerOrNotOkGivesNull() {
		page = "<html><div>Not found</div></html>";
		assertNull(UnityBinder.getMarketVersionFast());

		// The body still holds a valid version, so the expected null proves that a 404 is refused
		// before the page is read.
		status = 404;
		page = "softwareVersion\"> 1.2.3 </div>";
		assertNull(UnityBinder.getMarketVersionFast());
	}

	@Test
	public void failedRequestGivesZeroVersion() throws IOException {
		// Binding a socket and then closing it leaves a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		try {
			assertEquals("0.0.0", UnityBinder.getMarketVersionFast());
		} finally {
			// The real port is restored even if the assertion fails, so later tests still reach
			// the server.
			port = store.getAddress().getPort();
		}
	}

	@Test
	public void checkUpdateAsksTheStorePage() {
		page = "softwareVersion\"> 1.2.3 </div>";
		// CheckUpdate's outcome is not asserted; the test checks only that it fetched the same
		// store page.
		UnityBinder.CheckUpdate();
		assertEquals("/store/apps/details?id=com.example.mylibrary", asked);
	}
}
