/*
 * Talks to the DeepSeek chat completions endpoint (the OpenAI-style protocol) at the URL and with
 * the key it is given; the model comes from AcceleratorConfig. chat sends one request and returns
 * the reply text. streamChat asks for server-sent events, hands each content delta to onToken in
 * order, blocks until the "[DONE]" event or the end of the stream and then calls onComplete. A
 * failed call goes to onError, or is thrown when no onError is given.
 */
package kd.bos.designer.ai.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.config.AcceleratorConfig;

/**
 * DeepSeek 对话客户端：同步调用与流式（SSE）调用。
 */
public class DeepSeekClient {

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    private static final String DATA_PREFIX = "data:";

    private final String apiKey;
    private final String apiUrl;
    private final String model;
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30)).build();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * apiKey may be null; the request is then sent without an Authorization header.
     */
    public DeepSeekClient(String apiKey, String apiUrl) {
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
        this.model  = AcceleratorConfig.getInstance().getDeepSeekModel();
    }

    /**
     * 同步对话，返回回复文本。
     *
     * @param history 之前的对话，每项含 role 与 content，可为 null
     */
    public String chat(String systemPrompt, String userMessage, List<Map<String, String>> history,
                       int maxTokens, double temperature) throws IOException, InterruptedException {
        HttpResponse<String> resp = httpClient.send(
            request(systemPrompt, userMessage, history, maxTokens, temperature, false),
            HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) throw new IOException(httpError(resp.statusCode(), resp.body()));
        return objectMapper.readTree(resp.body())
            .path("choices").path(0).path("message").path("content").asText("");
    }

    /**
     * 流式对话：逐个 token 回调，流结束后调用 onComplete；出错时调用 onError（为 null 时抛出）。
     * 本方法阻塞直到流结束。onComplete 与 onError 可为 null。
     */
    public void streamChat(String systemPrompt, String userMessage, List<Map<String, String>> history,
                           int maxTokens, double temperature, Consumer<String> onToken,
                           Runnable onComplete, Consumer<String> onError) throws IOException {
        String error;
        try {
            HttpResponse<Stream<String>> resp = httpClient.send(
                request(systemPrompt, userMessage, history, maxTokens, temperature, true),
                HttpResponse.BodyHandlers.ofLines());
            try (Stream<String> lines = resp.body()) {
                if (resp.statusCode() != 200) {
                    error = httpError(resp.statusCode(), lines.collect(Collectors.joining("\n")));
                } else {
                    readEvents(lines.iterator(), onToken);
                    if (onComplete != null) onComplete.run();
                    return;
                }
            }
        } catch (IOException e) {
            error = String.format(ResManager.loadKDString("AI 服务调用失败：%1$s",
                "DeepSeekClient_1", BOS_DESIGNER_AI), e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = ResManager.loadKDString("AI 服务调用被中断。", "DeepSeekClient_2", BOS_DESIGNER_AI);
        }
        if (onError == null) throw new IOException(error);
        onError.accept(error);
    }

    /**
     * Reads "data:" lines until "[DONE]"; other lines (blank separators, comments) are skipped.
     */
    private void readEvents(Iterator<String> lines, Consumer<String> onToken) throws IOException {
        while (lines.hasNext()) {
            String line = lines.next();
            if (!line.startsWith(DATA_PREFIX)) continue;
            String data = line.substring(DATA_PREFIX.length()).trim();
            if ("[DONE]".equals(data)) return;
            String token = objectMapper.readTree(data)
                .path("choices").path(0).path("delta").path("content").asText("");
            if (!token.isEmpty() && onToken != null) onToken.accept(token);
        }
    }

    private HttpRequest request(String systemPrompt, String userMessage, List<Map<String, String>> history,
                                int maxTokens, double temperature, boolean stream) throws IOException {
        ObjectNode body = objectMapper.createObjectNode();
        body.put("model", model);
        ArrayNode messages = body.putArray("messages");
        if (systemPrompt != null) messages.addObject().put("role", "system").put("content", systemPrompt);
        if (history != null) {
            for (Map<String, String> msg : history) {
                messages.addObject().put("role", msg.get("role")).put("content", msg.get("content"));
            }
        }
        messages.addObject().put("role", "user").put("content", userMessage);
        body.put("max_tokens", maxTokens);
        body.put("temperature", temperature);
        body.put("stream", stream);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(apiUrl))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)));
        if (apiKey != null) builder.header("Authorization", "Bearer " + apiKey);
        return builder.build();
    }

    private static String httpError(int status, String body) {
        return String.format(ResManager.loadKDString("AI 服务返回错误：HTTP %1$d %2$s",
            "DeepSeekClient_0", BOS_DESIGNER_AI), status, body);
    }
}
