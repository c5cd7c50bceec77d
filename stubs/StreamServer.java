/*
 * Stand-in for the radio's live stream server (http://stream.example:8279), which can't be had here.
 * Runs with the JDK alone (java stubs/StreamServer.java) on 127.0.0.1:8279 and streams to each
 * connection an endless audio stream that it generates: a 440 Hz tone as 16-bit mono PCM WAV.
 * stubs/hosts points stream.example at this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int RATE = 44100;
    static final int UNBOUNDED = 0xFFFFFFFF;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8279), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(UNBOUNDED).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(UNBOUNDED);
            // One second of tone: 440 whole periods, so the block repeats without a click.
            ByteBuffer second = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < RATE; i++)
                second.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(header.array());
                while (true)
                    out.write(second.array());
            } catch (IOException listenerLeft) {
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
    }
}
