/*
 * Writes the given replies into the folder, serves them from an LlmStandIn server, and points
 * DEEPSEEK_API_URL and the AI contexts at it until close undoes the property. Tests open it in
 * try-with-resources.
 */
package kd.bos.designer.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import kd.bos.designer.ai.config.AcceleratorConfig;
import kd.bos.designer.ai.context.AcceleratorContext;
import kd.bos.designer.ai.copilot.context.CopilotContext;
import llmstandin.LlmStandIn;

/** The LLM stand-in on a free port answering with the given replies, the AI contexts pointed at it. */
public final class LlmReplies implements AutoCloseable {

    private final HttpServer server;

    public LlmReplies(Path folder, String... replies) throws IOException {
        // Naming from r10 keeps every name two digits long for up to ninety replies, so
        // alphabetical and numeric order agree.
        for (int i = 0; i < replies.length; i++) Files.writeString(folder.resolve("r" + (10 + i) + ".txt"), replies[i]);
        server = LlmStandIn.start(0, folder);
        // Port 0 lets the system pick a free port, so the real port is read back here.
        System.setProperty("DEEPSEEK_API_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/chat/completions");
        AcceleratorConfig.getInstance().reload();
        AcceleratorContext.reset();
        CopilotContext.reset();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("DEEPSEEK_API_URL");
        AcceleratorConfig.getInstance().reload();
    }
}
