/*
 * Stand-in for the LLM service: a loopback HTTP server for the chat completions protocol. It takes
 * the reply files of a folder (sorted by name) at its start and answers each POST with the next
 * one, as one JSON completion or, when the request says "stream": true, as server-sent events (one
 * event per word, then "data: [DONE]"). When no reply is left it answers HTTP 503. It prints the
 * last message of each request it receives. Port and folder
 * come from the arguments or the settings llm.port (default 8099) and llm.replies.
 */
package llmstandin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.config.StandInSettings;

public final class LlmStandIn {

    private LlmStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : StandInSettings.get("llm.port", "8099"));
        Path folder = Path.of(args.length > 1 ? args[1] : StandInSettings.get("llm.replies", "replies"));
        HttpServer server = start(port, folder);
        System.out.println("LLM stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/chat/completions, replies from " + folder.toAbsolutePath());
    }

    /** Starts the server on the loopback address (port 0 picks a free port) and returns it. */
    public static HttpServer start(int port, Path folder) throws IOException {
        Queue<Path> replies;
        try (Stream<Path> files = Files.list(folder)) {
            replies = files.filter(Files::isRegularFile).sorted()
                    .collect(Collectors.toCollection(ConcurrentLinkedQueue::new));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, replies);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Queue<Path> replies) throws IOException {
        JSONObject request;
        try {
            request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            request = null;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || request == null) {
            send(exchange, 400, "application/json", error("expected a POST with a JSON chat completions request"));
            return;
        }
        JSONArray messages = request.getJSONArray("messages");
        if (messages != null && !messages.isEmpty()) {
            System.out.println("LLM stand-in received: " + messages.getJSONObject(messages.size() - 1).getString("content"));
        }
        Path file = replies.poll();
        if (file == null) {
            send(exchange, 503, "application/json", error("no reply file left"));
            return;
        }
        String reply = Files.readString(file, StandardCharsets.UTF_8);
        String model = request.getString("model") == null ? "" : request.getString("model");
        if (!request.getBooleanValue("stream")) {
            send(exchange, 200, "application/json", JSON.toJSONString(Map.of("model", model,
                    "choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                            "message", Map.of("role", "assistant", "content", reply))))));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        for (String word : reply.split("(?<=\\s)")) {
            String event = JSON.toJSONString(Map.of("model", model,
                    "choices", List.of(Map.of("index", 0, "delta", Map.of("content", word)))));
            out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String error(String message) {
        return JSON.toJSONString(Map.of("error", Map.of("message", message)));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
