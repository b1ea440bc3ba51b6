/*
 * Turns a user's instruction into either a list of MetaOp operations or a help text by calling the
 * chat model. processUserInput builds a system prompt from a loaded template plus the session's
 * schema text, and a user message that inlines recent conversation history. It sends both and
 * parses the reply. Parsing takes a JSON block out of the reply, returns help when its type is
 * "help", and otherwise maps each element of an ops array to a MetaOp. Any failure in the call or
 * the parsing is logged and rethrown as RuntimeException.
 */
package kd.bos.designer.ai.copilot.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.service.DeepSeekClient;
import kd.bos.designer.ai.service.PromptLoader;

/**
 * Meta-Copilot LLM 调用服务
 * <p>
 * 依赖 DeepSeekClient 进行 AI 调用，适配元数据操作的 Prompt 模板和响应解析。
 */
public class CopilotLLMService {

    private static final Logger LOG = Logger.getLogger(CopilotLLMService.class.getName());

    /**
     * Passed on every chat call as the reply limit; the low temperature keeps the output close to
     * deterministic.
     */
    private static final int MAX_TOKENS = 4096;
    private static final double TEMPERATURE = 0.2;

    /** Prompt 模板资源路径 */
    private static final String PROMPT_RESOURCE = "copilot/meta-copilot-system-prompt.md";

    private final DeepSeekClient aiClient;
    private final ObjectMapper objectMapper;

    public CopilotLLMService(DeepSeekClient aiClient, ObjectMapper objectMapper) {
        this.aiClient = aiClient;
        this.objectMapper = objectMapper;
    }

    /**
     * 重新加载 Prompt 模板（从 PromptLoader 缓存中重载）。
     */
    public static void reloadPromptTemplate() {
        // Static, so the reload affects every instance that loads this resource afterwards.
        PromptLoader.reload(PROMPT_RESOURCE);
    }

    /**
     * LLM 处理结果
     * <p>
     * 可能是元数据操作或帮助指导，二者互斥。
     */
    public static class LLMResult {
        /**
         * Exactly one of ops and helpText is non-null, as the two factories show, and isHelp tests
         * helpText.
         */
        private final List<MetaOp> ops;
        private final String helpText;

        private LLMResult(List<MetaOp> ops, String helpText) {
            this.ops = ops;
            this.helpText = helpText;
        }

        public static LLMResult ofOps(List<MetaOp> ops) {
            return new LLMResult(ops, null);
        }

        public static LLMResult ofHelp(String helpText) {
            return new LLMResult(null, helpText);
        }

        public boolean isHelp() {
            return helpText != null;
        }

        public List<MetaOp> getOps() {
            return ops;
        }

        public String getHelpText() {
            return helpText;
        }
    }

    /**
     * 处理用户输入，返回 LLM 结果（元数据操作或帮助指导）
     *
     * @param userInput 用户输入
     * @param ctx       会话上下文
     * @return LLM 结果
     */
    public LLMResult processUserInput(String userInput, SessionContext ctx) {
        String systemPrompt = buildSystemPrompt(ctx);
        String userMessage = buildUserMessage(userInput, ctx);

        try {
            // The third argument is passed as null. Any client error becomes a RuntimeException
            // that keeps the original cause.
            String response = aiClient.chat(systemPrompt, userMessage, null, MAX_TOKENS, TEMPERATURE);
            LLMResult result = parseResponse(response);
            // The answered message and its reply become history for the next message.
            ctx.addUserMessage(userInput);
            ctx.addAssistantMessage(response);
            return result;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[CopilotLLM] LLM call failed", e);
            throw new RuntimeException("AI call failed: " + e.getMessage(), e);
        }
    }

    /**
     * 解析 LLM 响应，区分帮助或元数据操作
     */
    private LLMResult parseResponse(String response) {
        try {
            String json = extractJsonBlock(response);
            JsonNode root = objectMapper.readTree(json);

            // A reply such as {"type":"help","content":"..."} becomes help. A help reply without
            // content gets the text "(no help content)".
            if (root.has("type") && "help".equals(root.get("type").asText())) {
                String content = root.has("content") ? root.get("content").asText() : "(no help content)";
                LOG.info("[CopilotLLM] LLM returned help response");
                return LLMResult.ofHelp(content);
            }

            // Any other object or array is treated as a list of operations.
            return LLMResult.ofOps(parseMetaOpsFromRoot(root));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[CopilotLLM] Failed to parse LLM response", e);
            // The raw reply is logged only when parsing fails.
            LOG.info("[CopilotLLM] Raw response: " + response);
            throw new RuntimeException("Failed to parse AI response: " + e.getMessage(), e);
        }
    }

    /**
     * 构建 user message，将对话历史内联
     */
    private String buildUserMessage(String userInput, SessionContext ctx) {
        List<Map<String, String>> history = ctx.getConversationHistory();
        // With no history, the user input is sent unchanged and without headings.
        if (history == null || history.isEmpty()) {
            return userInput;
        }
        // 只保留最近 3 轮对话（约 6 条消息）
        int startIdx = Math.max(0, history.size() - 6);
        // With 10 stored messages, startIdx is 4 and entries 4 to 9 are used; with 4 messages,
        // startIdx is 0 and all of them are used. subList is a view over the live history list.
        List<Map<String, String>> recent = history.subList(startIdx, history.size());

        StringBuilder sb = new StringBuilder();
        sb.append("## Conversation History\n\n");
        for (Map<String, String> msg : recent) {
            String role = msg.get("role");
            String content = msg.get("content");
            if ("user".equals(role)) {
                sb.append("User: ").append(content).append("\n\n");
            } else if ("assistant".equals(role)) {
                // assistant 的 MetaOps 内容简洁呈现
                String preview = content != null && content.length() > 200
                        ? content.substring(0, 200) + "..." : content;
                // Messages with any other role are skipped. Assistant content longer than 200
                // characters, for example 350, is cut to its first 200 characters followed by
                // "...".
                sb.append("Assistant(MetaOps): ").append(preview).append("\n\n");
            }
        }
        // The current instruction always comes last, after the history.
        sb.append("## Current Instruction\n\n");
        sb.append(userInput);
        return sb.toString();
    }

    private List<MetaOp> parseMetaOpsFromRoot(JsonNode root) throws Exception {
        JsonNode opsNode;

        // Accepts either an object with an "ops" field or a bare top-level array. Anything else
        // fails with the exception below.
        if (root.has("ops")) {
            opsNode = root.get("ops");
        } else if (root.isArray()) {
            opsNode = root;
        } else {
            throw new RuntimeException("ops array not found in LLM returned JSON");
        }

        List<MetaOp> ops = new ArrayList<MetaOp>();
        for (JsonNode opNode : opsNode) {
            // Jackson binds each element to MetaOp. One element that fails to bind aborts the
            // whole list, and the error surfaces through parseResponse.
            MetaOp op = objectMapper.treeToValue(opNode, MetaOp.class);
            ops.add(op);
        }
        return ops;
    }

    /**
     * 从 LLM 响应文本中提取 JSON 块
     */
    private String extractJsonBlock(String text) {
        // 尝试从 ```json ... ``` 中提取
        int start = text.indexOf("```json");
        if (start >= 0) {
            // Moves start to just after the newline that ends the fence line, so the json tag is
            // not part of the result.
            start = text.indexOf('\n', start) + 1;
            int end = text.indexOf("```", start);
            // The content is returned only when a closing fence follows it; otherwise the next
            // strategy is tried.
            if (end > start) {
                return text.substring(start, end).trim();
            }
        }

        // 尝试从 ``` ... ``` 中提取
        start = text.indexOf("```");
        // The same extraction for a fence without a language tag.
        if (start >= 0) {
            start = text.indexOf('\n', start) + 1;
            int end = text.indexOf("```", start);
            if (end > start) {
                return text.substring(start, end).trim();
            }
        }

        // 尝试找到第一个 { 或 [
        int braceStart = text.indexOf('{');
        int bracketStart = text.indexOf('[');
        // With neither a brace nor a bracket, the whole trimmed text is returned and readTree
        // decides whether it parses.
        if (braceStart < 0 && bracketStart < 0) {
            return text.trim();
        }

        int jsonStart;
        if (braceStart < 0) {
            jsonStart = bracketStart;
        } else if (bracketStart < 0) {
            jsonStart = braceStart;
        } else {
            // Starts at whichever of { or [ comes first. In "Here: [{...}]" the [ at index 6 wins.
            // Everything after that point is kept, including any trailing prose.
            jsonStart = Math.min(braceStart, bracketStart);
        }

        return text.substring(jsonStart).trim();
    }

    /**
     * 构建 system prompt
     * <p>
     * 通过 PromptLoader 加载 Prompt 模板文本，
     * 并追加当前表单 Schema 上下文，
     * 传给 DeepSeekClient 作为 system 参数。
     */
    private String buildSystemPrompt(SessionContext ctx) {
        // The template is fetched from PromptLoader on every call, and reloadPromptTemplate
        // refreshes it.
        String template = PromptLoader.load(PROMPT_RESOURCE);

        // 追加 Schema 上下文
        String schemaText = ctx.getSchemaContextText();
        // The schema text is appended after a newline only when it is non-empty; otherwise the
        // bare template is sent.
        if (schemaText != null && !schemaText.isEmpty()) {
            return template + "\n" + schemaText + "\n";
        }

        return template;
    }
}
