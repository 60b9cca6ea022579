// Stands in for the licensing (EMS) service that the library's EmsLicensingServiceClient calls.
package ems;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves plain HTTP on 127.0.0.1:8088 (or the port given as first argument): {@code GET /licensing}
 * answers 200, every request under {@code /licensing/api/v1/} is refused with 404 as no product key is
 * known here. Each request is printed with its method, path and body.
 * Start: {@code java -cp target/classes ems.EmsStandIn [port]}; service URL {@code http://localhost:8088}.
 */
public final class EmsStandIn {

    private static final String STATUS_PATH = "/licensing";
    private static final String API_PATH = "/licensing/api/v1/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EmsStandIn::handle);
        server.start();
        System.out.println("Licensing service stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : "\n" + body));
        if (path.equals(STATUS_PATH) && method.equals("GET")) {
            answer(exchange, 200, "{\"status\":\"UP\"}");
        } else if (path.startsWith(API_PATH)) {
            answer(exchange, 404, "{\"status\":404,\"message\":\"Unknown product key\"}");
        } else {
            answer(exchange, 404, "{\"status\":404,\"message\":\"Not found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
