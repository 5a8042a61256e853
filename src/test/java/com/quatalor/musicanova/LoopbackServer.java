/*
 * Runs a small HTTP server on the loopback address so tests can fetch feeds, pages and files
 * without reaching the network. Paths are registered with serve, which can be called before or
 * after start, and the one handler answers each GET from that map. Unregistered paths get a 404
 * with no body. Closing the server stops it at once and frees the fixed port for the next test.
 */
package com.quatalor.musicanova;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An HTTP server on this machine's loopback, at the port the track arrays name. */
class LoopbackServer implements AutoCloseable
{
    /**
     * The host and port here must match the ones bound in the constructor, since feeds and track
     * arrays embed URLs built on this base.
     */
    static final String BASE = "http://127.0.0.1:18765";

    private final HttpServer server;
    /**
     * A concurrent map, because the handler reads it on the server's threads while tests may call
     * serve on their own thread after start.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no response body, so a 404 is sent
            // headers-only.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the response even on the 404 path, where no output stream
            // was opened.
            exchange.close();
        });
        server.start();
    }

    LoopbackServer serve(String path, byte[] body)
    {
        bodies.put(path, body);
        return this;
    }

    LoopbackServer serve(String path, String body)
    {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The feed of the podcast entry in the arrays, with two episodes. */
    LoopbackServer servePodcast()
    {
        return serve("/podcast.xml", "<?xml version=\"1.0\"?><rss><channel><title>Nova</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"" + BASE + "/music/episode1.wav\" type=\"audio/wav\"/></item>"
                + "<item><title>Episode 2</title><description>Second</description>"
                + "<enclosure url=\"" + BASE + "/music/episode2.wav\" type=\"audio/wav\"/></item>"
                + "</channel></rss>");
    }

    @Override
    public void close()
    {
        // A zero delay stops at once without waiting for open exchanges, releasing port 18765 so
        // the next test can bind it again.
        server.stop(0);
    }
}
