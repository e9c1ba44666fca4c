/*
 * Stand-in for the update server behind UpdateKeys.updateUrl, which can't be had here: a small
 * JDK-only HTTP server on this machine. Each POST's form field pkg_name is looked up in a data file
 * of lines "pkg_name,version_code,update_required,extra_info", read again on every request. A
 * listed package gets {"error":"false","data":{...}} with those four fields, any other {"error":"true"}.
 * Start: java stubs/host/java/stubs/UpdateServer.java PORT DATA_FILE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort() + "/ reading " + args[1]);
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String pkgName = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "pkg_name");
            String answer = "{\"error\":\"true\"}";
            for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
                String[] app = line.split(",", 4);
                if (app.length == 4 && app[0].trim().equals(pkgName)) {
                    answer = "{\"error\":\"false\",\"data\":{\"pkg_name\":" + json(app[0]) + ",\"version_code\":" + json(app[1])
                            + ",\"update_required\":" + json(app[2]) + ",\"extra_info\":" + json(app[3]) + "}}";
                    break;
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2 && URLDecoder.decode(field[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(field[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String json(String value) {
        return "\"" + value.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
