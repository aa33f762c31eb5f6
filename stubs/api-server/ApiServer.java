/*
 * Stand-in for the app's API server (http://api.example:8088), which can't be had here. It answers
 * only the two calls that ReleaseService makes, on 127.0.0.1, and keeps the uploaded files in a
 * folder. It reads the post with Gson, the app's own JSON library. Run it with no build step:
 *
 *     java -cp GSON_JAR stubs/api-server/ApiServer.java PORT FOLDER
 *
 * POST /api/app/uploadFile  multipart form with the part "file": kept under a new file ID.
 * POST /api/app/addReplay   the post as a JSON object: printed as one line once it is complete.
 */

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Pattern;

public class ApiServer {
    private static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/uploadFile", ApiServer::uploadFile);
        server.createContext("/api/app/addReplay", ApiServer::addReplay);
        server.start();
        System.out.println("ApiServer on 127.0.0.1:" + server.getAddress().getPort() + ", files in " + folder);
    }

    private static void uploadFile(HttpExchange exchange) throws IOException {
        byte[] file = filePart(exchange.getRequestBody().readAllBytes(),
                exchange.getRequestHeaders().getFirst("Content-Type"));
        if (file == null || file.length == 0) {
            reply(exchange, "{\"code\":\"1027\",\"msg\":\"the file is empty or missing\"}");
        } else if (!isPicture(file)) {
            reply(exchange, "{\"code\":\"1029\",\"msg\":\"the file is no JPEG, PNG or GIF\"}");
        } else {
            Path kept = Files.createTempFile(folder, "", "");
            Files.write(kept, file);
            reply(exchange, "{\"code\":\"0\",\"msg\":\"success\",\"url\":\"" + kept.toUri()
                    + "\",\"fileid\":\"" + kept.getFileName() + "\"}");
        }
    }

    private static void addReplay(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String wrong = checkPost(body);
        if (wrong == null) {
            System.out.println("post: " + body.replace("\n", " "));
            reply(exchange, "{\"msg\":\"success\"}");
        } else {
            reply(exchange, "{\"msg\":\"" + wrong + "\"}");
        }
    }

    /** What is wrong with the post, or null when it can be published. */
    private static String checkPost(String body) {
        Object post;
        try {
            post = new Gson().fromJson(body, Object.class);
        } catch (RuntimeException e) {
            return "the post is no JSON";
        }
        if (!(post instanceof Map)) {
            return "the post is no JSON object";
        }
        Map<?, ?> fields = (Map<?, ?>) post;
        for (String key : new String[]{"userid", "classid", "title", "content"}) {
            if (!(fields.get(key) instanceof String) || ((String) fields.get(key)).isEmpty()) {
                return "no " + key;
            }
        }
        Object fileIds = fields.get("fileids");
        if (!(fileIds instanceof String)) {
            return "no fileids";
        }
        for (String id : ((String) fileIds).split(",", -1)) {
            if (id.isEmpty() || !Files.isRegularFile(folder.resolve(id))) {
                return "unknown file id " + id;
            }
        }
        return null;
    }

    /** The bytes of the multipart part named "file", or null when there is none. */
    private static byte[] filePart(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static boolean isPicture(byte[] file) {
        String head = new String(file, 0, Math.min(file.length, 4), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u00ff\u00d8\u00ff") || head.equals("\u0089PNG") || head.equals("GIF8");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
