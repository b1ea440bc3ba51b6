/*
 * Drives a three-step natural-language editing flow on one form, with all session state kept in
 * the SessionContext obtained from CopilotContext.get(). startSession resolves a form number to an
 * id, creates the session, attaches schema context text and returns a model tree. processMessage
 * sends the user's text to the LLM service and, when it gets operations back, previews them and
 * stores them on the session as pending. confirmModify applies the pending operations chosen by
 * group and, on success, keeps only the other groups pending. Calls must follow this order on the
 * same sessionId, and failures in secondary steps such as tree building, schema text, persistence
 * and tree refresh are logged and replaced by fallbacks.
 */
package kd.bos.designer.ai.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.context.CopilotContext;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.PreviewGroup;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.copilot.service.CopilotLLMService;
import kd.bos.designer.ai.dao.AiProjectDAO;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 元数据修改会话服务 — 处理自然语言修改元数据的 3 步 API：
 *
 * <ol>
 *   <li>{@link #startSession(String, long)} — 通过表单编号选择目标表单，返回 sessionId + modelTree</li>
 *   <li>{@link #processMessage(String, String)} — 自然语言 → LLM 推理 → MetaOp 预览</li>
 *   <li>{@link #confirmModify(String, String, String)} — 确认/拒绝变更 → 应用 MetaOps</li>
 * </ol>
 *
 * <p>复用 {@link kd.bos.designer.ai.copilot.service.CopilotLLMService} 与 CopilotContext 提供的引擎：
 *
 * <ul>
 *   <li>start → CopilotContext.createSession + buildModelTree（无 LLM 推理）</li>
 *   <li>message → CopilotLLMService.processUserInput + engine.preview（LLM + MetaOps）</li>
 *   <li>confirm → engine.apply（MetaOps 落地）</li>
 * </ul>
 */
public class ModifySessionService {

    private static final Logger LOG = Logger.getLogger(ModifySessionService.class.getName());

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * Used here only to persist the new session record in startSession.
     */
    private final AiProjectDAO projectDAO;
    private final ObjectMapper objectMapper;

    public ModifySessionService(AiProjectDAO projectDAO) {
        this.projectDAO = projectDAO;
        this.objectMapper = new ObjectMapper();
    }

    // ================================================================
    // Step 1 — 开启会话：通过 formNumber 加载目标表单元数据
    // ================================================================

    /**
     * 开启一个元数据修改会话。
     *
     * @param formNumber 目标表单编号
     * @param projectId  项目 ID
     * @return {@code {sessionId, formId, formName, modelTree}}
     * @throws Exception 表单编号为空
     */
    public Map<String, Object> startSession(String formNumber, long projectId) throws Exception {
        // Null, empty and whitespace-only form numbers are rejected before trimming.
        if (formNumber == null || formNumber.trim().isEmpty()) {
            throw new IllegalArgumentException("Form number must not be empty");
        }

        // From here on the trimmed value is used for lookup, session creation and persistence
        // alike.
        formNumber = formNumber.trim();

        // 编号→ID 解析
        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        // An unresolved number is treated as the form id itself, so callers may pass either; e.g.
        // if "abc" resolves to nothing, formId becomes "abc".
        if (formId == null || formId.isEmpty()) {
            // 回退：若 getIdByNumber 返回空，将编号视为 ID
            formId = formNumber;
        }

        // 通过 CopilotContext 创建会话
        CopilotContext copilotCtx = CopilotContext.get();
        // The session is created before the tree is built, so it exists and is returned even if
        // the later steps fail.
        SessionContext session = copilotCtx.createSession(formId, formNumber);
        String sessionId = session.getSessionId();

        // 构建 modelTree
        Map<String, Object> modelTree = null;
        // If the tree cannot be built, a small map holding formId and an error message is returned
        // in its place, so modelTree is never null.
        try {
            modelTree = copilotCtx.getSchemaBuilder().buildModelTree(formId);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[ModifySessionService] buildModelTree failed, formId=" + formId, e);
            modelTree = new LinkedHashMap<>();
            modelTree.put("formId", formId);
            modelTree.put("error", "Unable to read metadata tree: " + e.getMessage());
        }

        // 获取表单名称（从 modelTree 提取）
        String formName = getFormName(modelTree, formNumber);

        // 构建 schemaContext 文本（供后续 LLM 推理使用）
        String schemaContext;
        // An empty schema context is used if building it fails, so session setup still completes.
        try {
            schemaContext = copilotCtx.getSchemaBuilder().buildSchemaContextText(formId);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[ModifySessionService] buildSchemaContextText failed", e);
            schemaContext = "";
        }
        // Stored on the session before persistence because processMessage later hands this session
        // to the LLM service.
        session.setSchemaContext(schemaContext);

        // 持久化会话，失败仅记录日志
        try {
            // A persistence failure does not abort the start; the session remains reachable
            // through CopilotContext by its id.
            projectDAO.saveModifySession(sessionId, formId, formNumber, projectId, schemaContext);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "[ModifySessionService] saveModifySession failed", e);
        }

        // 构造响应
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sessionId", sessionId);
        result.put("formId", formId);
        result.put("formName", formName);
        result.put("modelTree", modelTree);

        return result;
    }

    // ================================================================
    // Step 2 — 处理自然语言消息：LLM 推理 → MetaOps 预览
    // ================================================================

    /**
     * 处理自然语言修改消息。
     *
     * <p>协议流：
     * <ol>
     *   <li>从 CopilotContext 加载会话</li>
     *   <li>CopilotLLMService.processUserInput → LLMResult（help 或 MetaOps）</li>
     *   <li>若 isHelp → 返回 {@code {type:"chat", content}}</li>
     *   <li>若含 MetaOps → engine.preview → 返回 {@code {type:"modifyPreview", groups[]}}</li>
     * </ol>
     *
     * @param sessionId 会话 ID
     * @param content   用户自然语言输入
     * @return 见上述协议流
     * @throws Exception 会话不存在 / LLM 调用失败 / MetaOps 解析失败
     */
    public Map<String, Object> processMessage(String sessionId, String content) throws Exception {
        CopilotContext copilotCtx = CopilotContext.get();
        // Sessions are looked up only through CopilotContext; the record saved through projectDAO
        // is not read here.
        SessionContext session = copilotCtx.getSession(sessionId);
        if (session == null) {
            throw new IllegalStateException(
                    "Session does not exist or has expired, please restart the modify session. sessionId=" + sessionId);
        }

        CopilotLLMService llmService = copilotCtx.getLlmService();

        // LLM 推理
        CopilotLLMService.LLMResult llmResult = llmService.processUserInput(content, session);

        Map<String, Object> result = new LinkedHashMap<>();

        // A help reply is returned as plain chat and leaves any pending operations from an earlier
        // preview untouched.
        if (llmResult.isHelp()) {
            // type=chat 响应：LLM 返回帮助文本
            result.put("type", "chat");
            result.put("sessionId", sessionId);
            result.put("content", llmResult.getHelpText());
            return result;
        }

        // 有 MetaOps → 预览
        List<MetaOp> ops = llmResult.getOps();
        // A reply that is neither help nor carries operations also becomes chat, with a localized
        // hint asking the user to rephrase.
        if (ops == null || ops.isEmpty()) {
            // LLM 没有返回有效 MetaOps，但也不是帮助 → 归类为 chat
            result.put("type", "chat");
            result.put("sessionId", sessionId);
            result.put("content", ResManager.loadKDString("未能识别出有效的修改操作，请重新描述您的需求。", "ModifySessionService_0", BOS_DESIGNER_AI));
            return result;
        }

        // engine.preview
        MetaOpsResult.PreviewResult previewResult = copilotCtx.getEngine().preview(ops, session);

        // 将 PreviewGroup 转换为前端 DTO 格式：每个 group 包含 {groupId, title, summary, diff, risks, ops}
        List<Map<String, Object>> groupMaps = convertGroups(previewResult.getGroups());

        // 保存预览上下文到会话（confirm 阶段需要）；预览未通过时不留待确认操作
        session.setPendingOps(previewResult.isValid() ? ops : null);
        session.setPendingGroups(previewResult.getGroups());

        result.put("type", "modifyPreview");
        result.put("sessionId", sessionId);
        result.put("groups", groupMaps);
        // The errors key is present only when the preview reported errors, so its absence means
        // none.
        if (previewResult.getErrors() != null && !previewResult.getErrors().isEmpty()) {
            result.put("errors", previewResult.getErrors());
        }

        return result;
    }

    // ================================================================
    // Step 3 — 确认/拒绝修改
    // ================================================================

    /**
     * 确认或拒绝修改组。
     *
     * <ul>
     *   <li>{@code decision="confirm"}（忽略大小写）→ 对应 groupId 的 MetaOps 被应用</li>
     *   <li>其他取值 → 跳过，返回已跳过消息</li>
     * </ul>
     *
     * @param sessionId 会话 ID
     * @param groupId   修改组 ID（由 processMessage 返回的 groups 中取出）
     * @param decision  "confirm" 或 "reject"
     * @return {@code {type:"modifyApplied", sessionId, groupId, decision, success, message}}
     * @throws Exception SessionContext 不存在 / MetaOps 执行失败
     */
    public Map<String, Object> confirmModify(String sessionId, String groupId, String decision) throws Exception {
        CopilotContext copilotCtx = CopilotContext.get();
        SessionContext session = copilotCtx.getSession(sessionId);
        if (session == null) {
            throw new IllegalStateException(
                    "Session does not exist or has expired. sessionId=" + sessionId);
        }

        // The request values are echoed in every response, whether the group is applied, skipped
        // or nothing is pending.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", "modifyApplied");
        result.put("sessionId", sessionId);
        result.put("groupId", groupId);
        result.put("decision", decision);

        // The comparison ignores case and is false for null, so "CONFIRM" applies while "reject",
        // any other text or null skips.
        boolean confirmed = "confirm".equalsIgnoreCase(decision);

        // A rejection reports success without touching the pending operations.
        if (!confirmed) {
            result.put("success", true);
            result.put("message", ResManager.loadKDString("已跳过该组变更。", "ModifySessionService_1", BOS_DESIGNER_AI));
            return result;
        }

        // 确认 → 应用 MetaOps
        // groupId 为空或该组无操作时，apply 全部 pending MetaOps
        List<MetaOp> ops;
        // A null or empty groupId applies everything pending from the last preview.
        if (groupId == null || groupId.isEmpty()) {
            ops = session.getPendingOps();
        } else {
            // An unknown or empty group also falls back to all pending operations; e.g. groupId
            // "g9" with no operations applies the whole preview.
            ops = session.getOpsByGroupId(groupId);
            if ((ops == null || ops.isEmpty())) {
                ops = session.getPendingOps();
            }
        }
        // Nothing pending, e.g. confirm before any message or after a successful apply, gives
        // success=false instead of an exception.
        if (ops == null || ops.isEmpty()) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("没有待确认的操作，请先发送修改指令。", "ModifySessionService_2", BOS_DESIGNER_AI));
            return result;
        }

        MetaOpsResult.ApplyResult applyResult = copilotCtx.getEngine().apply(ops, session);

        result.put("success", applyResult.isSuccess());
        // The failure text formats the engine's error into placeholder %1$s of the localized
        // template.
        result.put("message", applyResult.isSuccess()
                ? ResManager.loadKDString("修改已成功应用。", "ModifySessionService_3", BOS_DESIGNER_AI)
                : String.format(ResManager.loadKDString("修改执行失败：%1$s。", "ModifySessionService_4", BOS_DESIGNER_AI),
                applyResult.getError()));
        // The applied operations leave the pending ones only after a successful apply; after a
        // failure they stay, so the same confirm can be sent again.
        if (applyResult.isSuccess()) {
            // 清理已应用的 pending state：已应用的组移出待确认组，待确认操作为其余各组的操作
            List<MetaOp> applied = ops;
            List<PreviewGroup> left = new ArrayList<>(session.getPendingGroups());
            left.removeIf(g -> g.getOps() == null || applied.containsAll(g.getOps()));
            session.setPendingGroups(left);
            List<MetaOp> stillPending = new ArrayList<>();
            left.forEach(g -> stillPending.addAll(g.getOps()));
            session.setPendingOps(stillPending);

            // 重新获取最新 modelTree（应用后表单结构已变化）
            try {
                // The tree is rebuilt from the session's form id; if this fails, updatedTree is
                // simply left out of the response.
                Map<String, Object> updatedTree = copilotCtx.getSchemaBuilder()
                        .buildModelTree(session.getFormId());
                result.put("updatedTree", updatedTree);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "[ModifySessionService] Failed to refresh modelTree", e);
            }
        }

        return result;
    }

    // ================================================================
    // 内部辅助
    // ================================================================

    /**
     * 从 modelTree 中提取表单名称。
     * 若名称缺失或解析失败，回退使用 formNumber。
     */
    private String getFormName(Map<String, Object> modelTree, String fallback) {
        // The form number is the fallback when the name is missing, empty or not a String, and the
        // catch turns any error from the map lookup into the same fallback.
        try {
            Object name = modelTree.get("name");
            return name instanceof String && !((String) name).isEmpty() ? (String) name : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * 将 PreviewGroup 列表转换为前端 DTO 格式。
     * 每个 group 包含 {@code {groupId, title, summary, diff, risks, ops}}。
     */
    private List<Map<String, Object>> convertGroups(List<PreviewGroup> groups) {
        // A null group list gives an empty list, so the response always has a groups array.
        if (groups == null) return Collections.emptyList();
        List<Map<String, Object>> result = new ArrayList<>(groups.size());
        for (PreviewGroup g : groups) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("groupId", g.getGroupId());
            map.put("title", g.getGroupLabel()); // PreviewGroup 的 label 字段即组标题
            map.put("summary", g.getSummary());
            map.put("diff", g.getDiff());
            map.put("risks", g.getRisks());

            // 将 MetaOp 列表转为前端可读的 op 摘要
            List<Map<String, Object>> opSummaries = new ArrayList<>();
            if (g.getOps() != null) {
                for (MetaOp op : g.getOps()) {
                    Map<String, Object> opMap = new LinkedHashMap<>();
                    // An operation with no type is shown as "unknown" rather than dropped.
                    opMap.put("action", op.getOp() != null ? op.getOp().name() : "unknown");
                    if (op.getTarget() != null) {
                        // target and props appear only when present, while path is always written,
                        // even as null.
                        opMap.put("target", op.getTarget().getValue());
                    }
                    opMap.put("path", op.getPath());
                    if (op.getExtra() != null) {
                        opMap.put("props", op.getExtra());
                    }
                    opSummaries.add(opMap);
                }
            }
            map.put("ops", opSummaries);
            result.add(map);
        }
        return result;
    }
}
