/*
 * Checks DeepSeekClient against an LlmStandIn server that answers from reply files in a temporary
 * folder. start writes the replies, points DEEPSEEK_API_URL at the server and reloads
 * AcceleratorConfig so the client gets that URL. The tests cover plain chat, streamed chat and
 * what happens once no reply is left.
 */
package kd.bos.designer.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kd.bos.designer.ai.config.AcceleratorConfig;
import llmstandin.LlmStandIn;

class DeepSeekClientTest {

    @TempDir
    Path replies;

    private HttpServer llm;

    @AfterEach
    void stop() {
        llm.stop(0);
        System.clearProperty("DEEPSEEK_API_URL");
        AcceleratorConfig.getInstance().reload();
    }

    private DeepSeekClient start(String... texts) throws IOException {
        for (int i = 0; i < texts.length; i++) Files.writeString(replies.resolve("r" + i + ".txt"), texts[i]);
        llm = LlmStandIn.start(0, replies);
        System.setProperty("DEEPSEEK_API_URL", "http://127.0.0.1:" + llm.getAddress().getPort() + "/chat/completions");
        AcceleratorConfig config = AcceleratorConfig.getInstance();
        config.reload();
        return new DeepSeekClient(config.getDeepSeekApiKey(), config.getDeepSeekApiUrl());
    }

    @Test
    void chatReturnsTheRepliesInTurn() throws Exception {
        DeepSeekClient client = start("{\"type\":\"help\",\"content\":\"字段\"}", "second");
        // A null history is accepted. Each call takes the next reply in turn.
        assertEquals("{\"type\":\"help\",\"content\":\"字段\"}", client.chat("sys", "hi", null, 100, 0.2));
        assertEquals("second", client.chat("sys", "again",
                List.of(Map.of("role", "user", "content", "hi")), 100, 0.2));
    }

    @Test
    void streamChatHandsTokensInOrderThenCompletes() throws Exception {
        List<String> tokens = new ArrayList<>();
        String[] atComplete = new String[1];
        start("分析 {\"a\": 1}\nend").streamChat("sys", "hi", null, 100, 0.3, tokens::add,
                () -> atComplete[0] = String.join("", tokens), err -> atComplete[0] = "error " + err);
        // More than one token shows the reply was streamed in pieces, not sent whole.
        assertTrue(tokens.size() > 1, tokens.toString());
        assertEquals("分析 {\"a\": 1}\nend", atComplete[0]);
    }

    @Test
    void noReplyLeftIsAnError() throws Exception {
        // No reply files, so every call meets HTTP 503.
        DeepSeekClient client = start();
        assertTrue(assertThrows(IOException.class, () -> client.chat("s", "u", null, 10, 0.2))
                .getMessage().contains("HTTP 503"));
        String[] got = new String[1];
        // Given an error callback, streamChat passes the failure to it instead of throwing.
        client.streamChat("s", "u", null, 10, 0.2, t -> got[0] = "token", () -> got[0] = "done", e -> got[0] = e);
        assertTrue(got[0].contains("HTTP 503"), got[0]);
        // With no error callback, the same failure is thrown as an IOException.
        assertThrows(IOException.class, () -> client.streamChat("s", "u", null, 10, 0.2, t -> { }, null, null));
    }
}
