// Stand-in for the game's server (not rebuilt): serves getbattle.php, setbattle.php, getrating.php
// and the pictures of one folder, counting the votes from the requests it gets.
// Run: java stubs/server/gameserver/GameServer.java <pictures folder> [port, 8780 as in db_url]
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    private final List<File> pictures = new ArrayList<>();
    private final Map<String, Integer> votes = new HashMap<>();
    private int battles = 0;
    private final HttpServer http;

    public GameServer(File folder, int port) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        if (files != null) pictures.addAll(Arrays.asList(files));
        pictures.sort((a, b) -> a.getName().compareTo(b.getName()));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String json = null;
        if (path.equals("/getbattle.php")) {
            json = battle();
        } else if (path.equals("/setbattle.php")) {
            votes.merge(query.getOrDefault("ans", ""), 1, Integer::sum);
            json = "{\"response\":\"setted\"}";
        } else if (path.equals("/getrating.php")) {
            json = rating();
        }
        byte[] body;
        if (json != null) {
            body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            File picture = picture(path.substring(path.lastIndexOf('/') + 1));
            if (picture == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(picture.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Two different pictures, in turn: battle n shows pictures n and n + 1. */
    private String battle() throws IOException {
        if (pictures.size() < 2) return "{\"response\":\"no_battle\"}";
        File first = pictures.get(battles % pictures.size());
        File second = pictures.get((battles + 1) % pictures.size());
        battles++;
        return "{\"response\":\"battle\""
                + ",\"name1\":\"" + first.getName() + "\",\"score1\":" + score(first)
                + ",\"logo1\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(first.toPath())) + "\""
                + ",\"name2\":\"" + second.getName() + "\",\"score2\":" + score(second)
                + ",\"logo2\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(second.toPath())) + "\"}";
    }

    /** Every picture, most votes first; a picture's url is its name. */
    private String rating() {
        List<File> sorted = new ArrayList<>(pictures);
        sorted.sort((a, b) -> score(b) - score(a));
        StringBuilder json = new StringBuilder("{\"response\":\"rating\",\"rating\":[");
        for (File picture : sorted) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"url\":\"").append(picture.getName()).append("\",\"v\":").append(score(picture)).append('}');
        }
        return json.append("]}").toString();
    }

    private int score(File picture) {
        return votes.getOrDefault(picture.getName(), 0);
    }

    private File picture(String name) {
        for (File picture : pictures) {
            if (picture.getName().equals(name)) return picture;
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8780;
        new GameServer(new File(args[0]), port);
        System.out.println("Game server on http://localhost:" + port + " serving " + args[0]);
    }
}
