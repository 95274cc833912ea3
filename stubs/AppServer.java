/*
 * Stand-in for the application server, which this machine lacks: a plain HTTP server on this
 * machine that serves an application folder, so the run page can be tried. The precompilation
 * pages (precompile.jsp, precompile.aspx), while one is in the folder, answer "?resource=" by
 * checking that the named page is there, and any page requested with "?jsp_precompile" is
 * answered the same way; nothing is compiled. Start: java stubs/AppServer.java <folder> <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppServer {
    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
        System.out.println("Serving " + root + " at http://localhost:" + args[1] + "/");
    }

    private static void answer(HttpExchange exchange, File root) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        File page = new File(root, URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
        if (query != null && query.startsWith("resource=") && page.getName().startsWith("precompile.") && page.isFile())
            page = new File(root, URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8).replace('\\', '/'));
        boolean precompile = query != null && (query.startsWith("resource=") || query.startsWith("jsp_precompile"));
        byte[] body;
        int status = 200;
        if (!page.isFile()) {
            status = 404;
            body = ("Not found: " + page.getName()).getBytes(StandardCharsets.UTF_8);
        } else if (precompile) {
            body = ("Precompiled " + page.getName()).getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(page.toPath());
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
