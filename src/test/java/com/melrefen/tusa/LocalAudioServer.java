/*
 * An HTTP server on the loopback address that answers every path with the same 100,000-byte body
 * and counts the requests. Only the content type and the pacing depend on the path. Tests build
 * URLs with url() and close the server when done.
 */
package com.melrefen.tusa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves test audio on 127.0.0.1: /audio/* as audio/mpeg, /page.html as text/html, and
 * /slow/* as audio sent in small pieces over a few seconds.
 */
final class LocalAudioServer implements AutoCloseable {
    static final byte[] AUDIO = new byte[100_000];
    /**
     * Incremented on the server's pool threads, hence atomic.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    static {
        Arrays.fill(AUDIO, (byte) 7);
    }

    LocalAudioServer(final int slowPieceMillis) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow/ paths the body goes out as 25 pieces of 4,000 bytes, each flushed and
                // followed by a sleep of slowPieceMillis, so 20 ms gives about half a second;
                // other paths send it in one write with no sleep.
                final int piece = path.startsWith("/slow/") ? 4_000 : AUDIO.length;
                for (int offset = 0; offset < AUDIO.length; offset += piece) {
                    out.write(AUDIO, offset, Math.min(piece, AUDIO.length - offset));
                    out.flush();
                    if (piece < AUDIO.length) Thread.sleep(slowPieceMillis);
                }
            } catch (final IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool lets a slow response run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
