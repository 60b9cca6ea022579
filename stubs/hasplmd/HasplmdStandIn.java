// Stands in for hasplmd, the Sentinel License Manager daemon of the host, and the pages of its web interface.
package hasplmd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves, on 127.0.0.1:1947 (or the port given as first argument), the pages of the License Manager
 * that the library reads: the remote access settings ({@code /_int_/conf_to.html}), their change
 * ({@code /_int_/action.html}) and the diagnostics ({@code /_int_/diagnostics.html}). It holds no
 * protection key and no licence. Start: {@code java -cp target/classes hasplmd.HasplmdStandIn}.
 */
public final class HasplmdStandIn {

    private boolean accessToRemote = true;
    private boolean broadcastSearch = true;
    private List<String> serverList = List.of();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1947;
        var standIn = new HasplmdStandIn();
        // Binds only to the loopback address, so only this host can reach it, unlike the real
        // License Manager, which also serves other machines on port 1947 for network licences.
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/_int_/conf_to.html", exchange -> standIn.handle(exchange, "GET", standIn.configPage()));
        server.createContext("/_int_/action.html", exchange -> standIn.handle(exchange, "POST", null));
        server.createContext("/_int_/diagnostics.html", exchange -> standIn.handle(exchange, "GET", standIn.diagnosticsPage()));
        server.start();
        System.out.println("hasplmd stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange, String method, String page) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!method.equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "Method not allowed");
        } else if (page != null) {
            answer(exchange, 200, page);
        } else if (applyConfig(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
            answer(exchange, 200, "OK<br>");
        } else {
            answer(exchange, 400, "Invalid configuration<br>");
        }
    }

    /** Takes a body of the form {@code config / accesstoremote=1 / broadcastsearch=0 / serverlist / ... / /serverlist / /config}. */
    private boolean applyConfig(String body) {
        String[] lines = body.split("\\R");
        if (!"config".equals(lines[0].trim())) {
            return false;
        }
        List<String> servers = new ArrayList<>();
        boolean inServerList = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.equals("serverlist") || line.equals("/serverlist")) {
                inServerList = line.equals("serverlist");
            } else if (inServerList && !line.isEmpty()) {
                servers.add(line);
            } else if (line.startsWith("accesstoremote=")) {
                accessToRemote = line.endsWith("=1");
            } else if (line.startsWith("broadcastsearch=")) {
                broadcastSearch = line.endsWith("=1");
            }
        }
        // Settings live only in these fields and are lost when the process ends, whereas the real
        // License Manager keeps its remote access settings in its configuration file across
        // restarts.
        serverList = List.copyOf(servers);
        return true;
    }

    private String configPage() {
        return "<html><body><h1>Access to Remote License Managers</h1><form>\n"
                + checkbox("accesstoremote", accessToRemote) + " Allow Access to Remote Licenses<br>\n"
                + checkbox("broadcastsearch", broadcastSearch) + " Broadcast Search for Remote Licenses<br>\n"
                + "<textarea id=\"serverlist\" name=\"serverlist\">" + escape(String.join("\n", serverList))
                + "</textarea>\n</form></body></html>\n";
    }

    private String diagnosticsPage() {
        return "<html><body><h1>Sentinel License Manager diagnostics</h1>\n"
                + "<p>Protection keys: none</p>\n"
                + "<p>Remote license search parameters: " + escape(String.join(", ", serverList)) + "</p>\n"
                + "</body></html>\n";
    }

    private static String checkbox(String id, boolean checked) {
        return "<input type=\"checkbox\" id=\"" + id + "\" name=\"" + id + "\"" + (checked ? " checked" : "") + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
