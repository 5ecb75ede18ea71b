package com.welrator.reader;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import dictionary.DictionaryServer;

import static com.welrator.reader.HeadlessLibris.*;
import static org.junit.Assert.*;

/** Word lookup over HTTP, with the JVM's proxy settings pointing at this machine. */
public class WordLookupTest {

    @BeforeClass
    public static void startLibris() throws Exception {
        // The host is set once; the port differs per test, so each test sets it before lookUp.
        System.setProperty("http.proxyHost", "127.0.0.1");
        start();
        press("1");
    }

    static String lookUp(String word) throws Exception {
        // Kept so the wait can tell a newly shown loader from the one current before the lookup.
        Object before = field(canvas, "currentBook");
        BookLoader.getInstance().startWordLookup(word, canvas);
        waitFor("the definition", () -> field(canvas, "currentBook") != before && field(canvas, "currentBook") != null
                && state() == 14 && !(Boolean) field(canvas, "loading"));
        PageLoader shown = (PageLoader) field(canvas, "currentBook");
        // ISO-8859-1 maps each byte to one char, so the text matches the loader's bytes exactly.
        return new String(shown.getSource().getData(), StandardCharsets.ISO_8859_1);
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for a free port; closing the socket frees it again, for a server
        // to bind or to stay unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void showsTheDefinitionFromTheDictionary() throws Exception {
        HttpServer dictionary = DictionaryServer.start(freePort());
        try {
            System.setProperty("http.proxyPort", Integer.toString(dictionary.getAddress().getPort()));
            String shown = lookUp("fox");
            assertTrue(shown, shown.contains("Overview of noun fox"));
            assertTrue(shown, shown.contains("alert carnivorous mammal"));
        } finally {
            dictionary.stop(0);
        }
    }

    @Test
    public void showsADefinitionSentWithoutALength() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("fox: a small alert carnivorous mammal, sent in chunks. ".repeat(3).getBytes());
            }
        });
        chunked.start();
        try {
            System.setProperty("http.proxyPort", Integer.toString(chunked.getAddress().getPort()));
            String shown = lookUp("fox");
            // startsWith checks the text is shown from its first byte, with nothing lost before
            // it.
            assertTrue(shown, shown.startsWith("fox: a small alert carnivorous mammal"));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void showsItsOwnErrorWhenTheServerCannotBeReachedAndPoundLeavesIt() throws Exception {
        // Nothing listens on this port, so the connection fails and the app shows its own message
        // as a page.
        System.setProperty("http.proxyPort", Integer.toString(freePort()));
        String shown = lookUp("fox");
        assertTrue(shown, shown.contains("Unable to contact dictionary server."));
        press("#");
        // No book was open before the lookup, so # goes to state 3 and leaves no current book.
        assertEquals("no book to go back to", 3, state());
        assertNull(field(canvas, "currentBook"));
    }
}
