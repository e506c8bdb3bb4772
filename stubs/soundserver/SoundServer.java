/*
 * Stand-in for the sound server that the app's track URLs name (the string resource
 * sound_server_url, http://127.0.0.1:8089/): a small HTTP server for the files of one folder,
 * stubs/sounds by default, where each placeholder sound is a short plain tone.
 *
 * Run from the project folder: java stubs/soundserver/SoundServer.java [port] [folder]
 */
package soundserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SoundServer {
    private final HttpServer server;

    public SoundServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".ogg") ? "audio/ogg" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public SoundServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/sounds");
        new SoundServer(port, folder).start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }
}
