// STAND-IN for the form server (the servlet that stores XForms) that Application.open and
// XFormEditor.writeToHost talk to; the real server is not part of this project. A small HTTP
// server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers the protocol of
// PROJECT.md, keeping forms as files in a data folder.
// Run it as it is: java stubs/XFormServlet.java <port> <data folder>
//   <data folder>/<lang>.xml              a language file (root "strings") per language name
//   <data folder>/forms/<project>@<activity>.xml   the stored forms, names URL-encoded

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class XFormServlet {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/XFormServlet.java <port> <data folder>");
            System.exit(2);
        }
        Path data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Form server stand-in on port " + args[0] + ", data in " + data);
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        Path form = data.resolve("forms").resolve(
            URLEncoder.encode(fields.getOrDefault("projectname", ""), UTF_8) + "@"
            + URLEncoder.encode(fields.getOrDefault("activityname", ""), UTF_8) + ".xml");
        String xml = fields.getOrDefault("xml", "");
        if (!xml.isEmpty()) {
            Files.createDirectories(form.getParent());
            Files.writeString(form, xml);
        } else if (Files.isRegularFile(form)) {
            xml = Files.readString(form);
        } else {
            xml = "<languages>" + strings(data, fields.get("lang1")) + strings(data, fields.get("lang2"))
                + strings(data, fields.get("lang3")) + "</languages>";
        }
        byte[] body = xml.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The language file's content without its XML declaration, or an empty list. */
    private static String strings(Path data, String lang) throws IOException {
        Path file = data.resolve(lang + ".xml");
        if (lang == null || !Files.isRegularFile(file)) return "<strings/>";
        return Files.readString(file).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
    }
}
