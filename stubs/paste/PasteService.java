package paste;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the paste service that /violations load posts to, not the real site: a POST to
 * /violations/paste.php keeps the text of its field v and answers with one line, the address at which a GET gives
 * that text back. The plug-in reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 */
public class PasteService {
    public final List<String> pastes = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public PasteService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/violations/", exchange -> {
            String answer;
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                pastes.add(body.substring(body.indexOf('=') + 1));
                answer = "http://localhost:" + server.getAddress().getPort() + "/violations/" + pastes.size();
            } else {
                String path = exchange.getRequestURI().getPath();
                answer = pastes.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 1);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new PasteService(Integer.parseInt(args[0]));
    }
}
