/*
 * Stand-in for the map tile servers the tile providers fetch from (tile.openstreetmap.org,
 * opencyclemap, wmflabs, uni-heidelberg, yandex, arcgisonline, caltopo; map/tile/*TileProvider),
 * which can't be reached from these machines. A plain JDK HTTP server that answers any GET with
 * a 256x256 PNG tile of one solid colour made from the requested tile (its path and query, which
 * name z/x/y). The providers use plain http URLs, so Java's http.proxyHost/http.proxyPort settings
 * (127.0.0.1 and this server's port) send their requests here.
 *
 * Start: java -cp target/classes com.fenrebex.stubs.TileServer 8090
 */
package com.fenrebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class TileServer {

    private static final int SIZE = 256;

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private TileServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on the loopback port (0: any free port, see getPort). */
    public static TileServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TileServer tileServer = new TileServer(http);
        http.createContext("/", tileServer::handle);
        http.start();
        return tileServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many tiles it has served. */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            URI uri = exchange.getRequestURI();
            byte[] png = tile((uri.getRawPath() + "?" + uri.getRawQuery()).hashCode());
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        } finally {
            exchange.close();
        }
    }

    /** A solid light tile whose colour comes from seed. */
    static byte[] tile(int seed) throws IOException {
        byte r = (byte) (0x80 | seed), g = (byte) (0x80 | seed >> 8), b = (byte) (0x80 | seed >> 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + SIZE * 3];
            for (int i = 1; i < row.length; i += 3) {
                row[i] = r;
                row[i + 1] = g;
                row[i + 2] = b;
            }
            for (int y = 0; y < SIZE; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(SIZE);
        h.writeInt(SIZE);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws IOException {
        TileServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("tile server on 127.0.0.1:" + server.getPort());
    }
}
