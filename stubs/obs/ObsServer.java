/*
 * Accepts an initiate, part PUTs and a complete POST for a multipart upload, keeping the parts in
 * memory by upload id. On completion it joins the parts in the order the body lists them and
 * writes the result to dir/bucket/key.
 */
package obs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local replacement for Huawei Cloud OBS, which can't be had here: it serves the path-style
 * multipart upload that ObsClient.uploadFile sends to an IP endpoint, and writes each completed
 * object to DIR/{bucket}/{key}. Anything else is answered 4xx.
 * Run it with: java stubs/obs/ObsServer.java PORT DIR
 */
public class ObsServer {
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>");

    private final Path dir;
    /** uploadId to its parts, by part number. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    private ObsServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OBS replacement on http://127.0.0.1:" + server.getAddress().getPort() + ", storing in " + args[1]);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path dir) throws IOException {
        ObsServer obs = new ObsServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                obs.handle(exchange);
            } catch (RuntimeException | IOException e) {
                reply(exchange, 500, null, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int slash = path.indexOf('/', 1);
        if (slash < 0 || slash == path.length() - 1) {
            reply(exchange, 400, null, "path must be /{bucket}/{key}");
            return;
        }
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        String uploadId = query.get("uploadId");
        // No Authorization header or bucket existence is checked here, unlike OBS, which rejects
        // requests whose signature does not verify and answers NoSuchBucket for unknown buckets.
        if ("POST".equals(method) && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, new ConcurrentHashMap<>());
            xml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId == null || !uploads.containsKey(uploadId)) {
            reply(exchange, 404, null, "NoSuchUpload");
        } else if ("PUT".equals(method) && query.containsKey("partNumber")) {
            uploads.get(uploadId).put(Integer.parseInt(query.get("partNumber")), body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            reply(exchange, 200, null, "");
        } else if ("POST".equals(method)) {
            Map<Integer, byte[]> parts = uploads.get(uploadId);
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            Matcher m = PART_NUMBER.matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                byte[] part = parts.get(Integer.parseInt(m.group(1)));
                if (part == null) {
                    reply(exchange, 400, null, "InvalidPart " + m.group(1));
                    return;
                }
                object.write(part);
            }
            Path target = dir.resolve(bucket).resolve(key);
            Files.createDirectories(target.getParent());
            byte[] joined = object.toByteArray();
            Files.write(target, joined);
            uploads.remove(uploadId);
            String host = exchange.getRequestHeaders().getFirst("Host");
            xml(exchange, "<CompleteMultipartUploadResult><Location>http://" + host + "/" + bucket + "/" + key
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>\""
                    + md5(joined) + "\"</ETag></CompleteMultipartUploadResult>");
        } else {
            reply(exchange, 405, null, "MethodNotAllowed");
        }
    }

    private static void xml(HttpExchange exchange, String xml) throws IOException {
        reply(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String md5(byte[] data) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
