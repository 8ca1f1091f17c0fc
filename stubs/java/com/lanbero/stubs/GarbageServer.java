package com.lanbero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身：垃圾分类服务器的小型可用替代（laji.php、search.php、search_list.php、android_user.php、upload.php），
 * 只用JDK，绑定127.0.0.1，按物品表（每行“名称\t分类”）作答，收到的用户记录和照片存入数据目录。
 * 启动：java stubs/java/com/lanbero/stubs/GarbageServer.java [端口] [物品表] [数据目录]
 */
public class GarbageServer {
    //res超过此长度时回答414 Request-URI Too Large
    public static final int MAX_RES_LENGTH = 50;
    private static final String NOT_FOUND = "无法查询到相关物品哟";
    private static final String OK = "{\"status\":\"success\"}";

    private final Map<String, String> items = new LinkedHashMap<>();
    private final File dataDir;
    private final HttpServer server;

    public GarbageServer(int port, Path table, File dataDir) throws IOException {
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (cols.length == 2) {
                items.put(cols[0], cols[1]);
            }
        }
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String res = query.getOrDefault("res", "");
        if (res.length() > MAX_RES_LENGTH) {
            send(exchange, 414, "");
            return;
        }
        switch (exchange.getRequestURI().getPath()) {
            case "/laji.php":
                send(exchange, 200, "{\"thing_lable\":" + json(res) + ",\"four_sort\":" + json(items.getOrDefault(res, "")) + "}");
                break;
            case "/search.php":
                send(exchange, 200, "{\"sort\":" + json(items.getOrDefault(res, "暂未收录该物品")) + "}");
                break;
            case "/search_list.php":
                List<String> things = new ArrayList<>();
                for (String name : items.keySet()) {
                    if (name.contains(res)) {
                        things.add("{\"thing\":" + json(name) + "}");
                    }
                }
                if (things.isEmpty()) {
                    things.add("{\"thing\":" + json(NOT_FOUND) + "}");
                }
                send(exchange, 200, "[" + String.join(",", things) + "]");
                break;
            case "/android_user.php":
                Files.write(new File(dataDir, "android_user.txt").toPath(), (query + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(exchange, 200, OK);
                break;
            case "/upload.php":
                byte[] file = filePart(exchange);
                if (file == null) {
                    send(exchange, 400, "{\"status\":\"no file\"}");
                    return;
                }
                Files.write(new File(dataDir, "upload-" + System.nanoTime() + ".jpg").toPath(), file);
                send(exchange, 200, OK);
                break;
            default:
                send(exchange, 404, "");
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /**
     * 取出multipart请求中名为file的部分
     */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "\r\n--" + type.substring(at + 9);
        //ISO-8859-1让字符与字节一一对应
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : body.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : body.indexOf(boundary, start);
        return end < 0 ? null : body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path table = Paths.get(args.length > 1 ? args[1] : "stubs/items.tsv");
        File dataDir = new File(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/garbage-server");
        new GarbageServer(port, table, dataDir);
        System.out.println("garbage server on http://127.0.0.1:" + port + "/, data in " + dataDir);
    }
}
