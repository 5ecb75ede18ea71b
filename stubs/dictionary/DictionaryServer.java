package dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the dictionary server that Libris looks words up on, which can't be had here. A
 * small HTTP server on 127.0.0.1: for a GET it takes the word from the end of the request target
 * (after the last '=', '/', '?' or '&'), runs Debian's wordnet ("wn WORD -over") and answers its
 * text, or 404 when wordnet knows no such word. The MIDlet reaches it through the JVM's
 * http.proxyHost and http.proxyPort settings.
 */
public final class DictionaryServer implements HttpHandler {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new DictionaryServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestURI().toString();
        int end = Math.max(Math.max(target.lastIndexOf('='), target.lastIndexOf('/')),
                           Math.max(target.lastIndexOf('?'), target.lastIndexOf('&')));
        byte[] definition = define(target.substring(end + 1));
        if (definition == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, definition.length);
            OutputStream out = exchange.getResponseBody();
            out.write(definition);
            out.close();
        }
        exchange.close();
    }

    /** wordnet's overview of the word, or null when it has none. */
    static byte[] define(String word) throws IOException {
        if (word.length() == 0 || word.startsWith("-")) {
            return null;
        }
        Process wn = new ProcessBuilder("wn", word, "-over").redirectErrorStream(true).start();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = wn.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        try {
            wn.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return text.toString().trim().length() == 0 ? null : text.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("DictionaryServer: listening on 127.0.0.1:" + port);
    }
}
