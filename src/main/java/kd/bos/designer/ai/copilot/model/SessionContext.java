/*
 * Holds the mutable state of one copilot session: the form being edited and related ids, the
 * schema context given to the model, the chat history, a sequence counter, and the operations and
 * preview groups waiting for confirmation. CopilotLLMService reads the schema text and the history
 * when it builds prompts. Pending groups are later looked up by their id. None of the methods are
 * synchronized.
 */
package kd.bos.designer.ai.copilot.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 会话上下文
 * <p>
 * 存储单次会话的全部状态：表单标识、Prompt 上下文、对话历史、
 * 待处理操作（pending ops / groups）。
 */
public class SessionContext {

    /**
     * A random UUID assigned at construction; it never changes.
     */
    private final String sessionId;
    private String formId;
    private String entityId;
    private String formName;
    private String userId;
    private String bizAppId;

    /**
     * CopilotLLMService.buildSystemPrompt reads only the text form; the JSON form is kept beside
     * it.
     */
    private String schemaContextJson;
    private String schemaContextText;

    /**
     * Each entry is a map with "role" ("user" or "assistant") and "content". The list is never
     * trimmed here, and the prompt builder reads only its last six entries.
     */
    private final List<Map<String, String>> conversationHistory = new ArrayList<>();
    /**
     * Starts at 1, so successive nextSeq calls return 1, 2, 3 in call order.
     */
    private int nextSeq = 1;

    /**
     * Never null, because both setters replace null with an empty list.
     */
    private List<MetaOp> pendingOps = Collections.emptyList();
    private List<PreviewGroup> pendingGroups = Collections.emptyList();

    public SessionContext(String formId) {
        this.sessionId = UUID.randomUUID().toString();
        this.formId = formId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSchemaContextJson() {
        return schemaContextJson;
    }

    public void setSchemaContextJson(String schemaContextJson) {
        this.schemaContextJson = schemaContextJson;
    }

    public String getSchemaContextText() {
        return schemaContextText;
    }

    public void setSchemaContextText(String schemaContextText) {
        this.schemaContextText = schemaContextText;
    }

    /**
     * Returns the live list, so changes the caller makes affect the session.
     */
    public List<Map<String, String>> getConversationHistory() {
        return conversationHistory;
    }

    public void addUserMessage(String content) {
        Map<String, String> msg = new HashMap<>();
        msg.put("role", "user");
        msg.put("content", content);
        conversationHistory.add(msg);
    }

    public void addAssistantMessage(String content) {
        Map<String, String> msg = new HashMap<>();
        msg.put("role", "assistant");
        msg.put("content", content);
        conversationHistory.add(msg);
    }

    /**
     * Post-increment: the first call returns 1 and leaves the counter at 2.
     */
    public int nextSeq() {
        return nextSeq++;
    }

    public List<MetaOp> getPendingOps() {
        return pendingOps;
    }

    public void setPendingOps(List<MetaOp> ops) {
        this.pendingOps = ops != null ? ops : Collections.emptyList();
    }

    public List<PreviewGroup> getPendingGroups() {
        return pendingGroups;
    }

    public void setPendingGroups(List<PreviewGroup> groups) {
        this.pendingGroups = groups != null ? groups : Collections.emptyList();
    }

    /**
     * 按 groupId 查找对应的操作组 ops
     */
    public List<MetaOp> getOpsByGroupId(String groupId) {
        // A linear scan that returns the first group whose id matches, so with duplicate ids the
        // later groups are never returned. A null groupId never matches and gives an empty list,
        // the same result as no match.
        for (PreviewGroup g : pendingGroups) {
            if (groupId != null && groupId.equals(g.getGroupId())) {
                return g.getOps();
            }
        }
        return Collections.emptyList();
    }

    /**
     * 设置 Schema 上下文文本
     */
    public void setSchemaContext(String schemaContext) {
        // Writes the same field as setSchemaContextText, so the two setters have the same effect.
        this.schemaContextText = schemaContext;
    }
}
