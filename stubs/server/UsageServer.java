// Stand-in for the usage-collection server (the real one can't be had): listens on this machine, appends each
// upload's body as a line to a file, prints it and answers 200. Run: java stubs/server/UsageServer.java [port] [file]
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class UsageServer {
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes()) + "\n";
            synchronized (UsageServer.class) {
                Files.writeString(file, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.print(body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8377, Path.of(args.length > 1 ? args[1] : "usage-received.jsonl"));
    }
}
