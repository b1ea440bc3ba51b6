/*
 * Turns requirement text into a RequirementArtifact by streaming prompts to a DeepSeekClient,
 * pulling JSON out of the reply, saving each result as a new artifact version through AiProjectDAO
 * and reporting progress through a ChunkPusher. analyzeDocument splits the document into chunks,
 * analyzes them in order while passing along a summary of the entities found so far, and then
 * merges the per-chunk artifacts. continueChat sends the whole stored artifact plus a user message
 * and saves the returned artifact. patchWithAi sends one entity or field and splices the edited
 * node back into the stored artifact. All paths share one ObjectMapper and extractJson, and each
 * run ends with pushDone or pushError.
 */
package kd.bos.designer.ai.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.dao.AiProjectDAO;
import kd.bos.designer.ai.model.dto.PendingSummary;
import kd.bos.designer.ai.model.dto.RequirementArtifact;
import kd.bos.designer.ai.model.dto.RequirementEntity;
import kd.bos.designer.ai.model.dto.RequirementField;
import kd.bos.designer.ai.model.dto.RequirementRelation;
import kd.bos.designer.ai.model.enums.RequirementStatus;

/**
 * 需求分析服务：核心编排逻辑。
 * 支持三个入口：
 * 1. analyzeDocument — 上传文档后自动分段分析
 * 2. continueChat — 用户在前端继续补充/修改需求
 * 3. patchWithAi — 对单个实体/字段节点进行 AI 修改
 */
public class RequirementAnalysisService {

    /**
     * Shared logger. Every failure path logs here before it reports to the pusher.
     */
    private static final Logger LOG  = Logger.getLogger(RequirementAnalysisService.class.getName());
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * Collaborators injected through the constructor. objectMapper is built there and reused for
     * every read and write of artifacts, entities and fields.
     */
    private final DeepSeekClient     aiClient;
    private final AiProjectDAO       projectDAO;
    private final DocumentParseService docService;
    private final ObjectMapper        objectMapper;

    /**
     * Generation limits for analyzeDocument chunks and continueChat. patchWithAi passes its own
     * smaller limits, 2048 tokens at temperature 0.2.
     */
    private static final int    MAX_TOKENS  = 8192;
    private static final double TEMPERATURE = 0.3;

    /**
     * Classpath-style resource paths handed to PromptLoader.
     */
    private static final String PROMPT_SYSTEM        = "prompts/requirement-system-prompt.md";
    private static final String PROMPT_PATCH_ENTITY  = "prompts/requirement-patch-entity-prompt.md";
    private static final String PROMPT_PATCH_FIELD   = "prompts/requirement-patch-field-prompt.md";

    /**
     * Each accessor calls PromptLoader.load every time a prompt is needed. Whether the text is
     * cached depends on PromptLoader.
     */
    private static String systemPrompt()       { return PromptLoader.load(PROMPT_SYSTEM); }
    private static String patchEntityPrompt()  { return PromptLoader.load(PROMPT_PATCH_ENTITY); }
    private static String patchFieldPrompt()   { return PromptLoader.load(PROMPT_PATCH_FIELD); }

    public RequirementAnalysisService(DeepSeekClient aiClient, AiProjectDAO projectDAO,
                                      DocumentParseService docService) {
        this.aiClient   = aiClient;
        this.projectDAO = projectDAO;
        this.docService = docService;
        // The mapper is configured once and used for all parsing of AI output.
        this.objectMapper = new ObjectMapper();
        // Unknown enum names in AI output become null instead of failing the whole parse. This is
        // why status and type are null-checked later, with a fallback to "REVIEW_PENDING" or "?".
        this.objectMapper.configure(
            com.fasterxml.jackson.databind.DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }

    // ── 入口一：上传文档自动分析 ──────────────────────────────────────────────

    /**
     * 上传文档后，对全文分段调用 AI，合并产物，并通过 pusher 推送状态、进度、token 及最终结果。
     */
    public void analyzeDocument(long projectId, String docText, String filename,
                                ChunkPusher pusher) {
        try {
            // The chunk count drives both the loop and the per-chunk share of the progress bar.
            List<String> chunks = docService.splitIntoChunks(docText);
            int totalChunks = chunks.size();

            // ── 阶段1: 文档解析（0→10%）──────────────────────────────────────
            pusher.pushStatus(ResManager.loadKDString("正在解析文档结构...", "RequirementAnalysisService_0", BOS_DESIGNER_AI));
            pusher.pushProgress(10, 100);

            // ── 阶段2: AI 分析（10→85%，按段落均分进度） ─────────────────────
            List<RequirementArtifact> artifacts = new ArrayList<>();
            // Starts empty, so the first chunk is sent with the standalone prompt template.
            String priorContext = "";
            // Collects the raw streamed text of every chunk, prose included. It becomes the AI
            // chat message, not the stored artifact.
            StringBuilder analysisContent = new StringBuilder(); // 累积AI分析内容

            // The AI phase owns 10% to 85% of the bar and splits it evenly between chunks.
            int aiRangeStart = 10;
            int aiRangeEnd   = 85;

            for (int i = 0; i < chunks.size(); i++) {
                // 每段开始时推送细粒度进度
                int segStart = aiRangeStart + (aiRangeEnd - aiRangeStart) * i / Math.max(totalChunks, 1);
                int segEnd   = aiRangeStart + (aiRangeEnd - aiRangeStart) * (i+1) / Math.max(totalChunks, 1);

                pusher.pushStatus(String.format(ResManager.loadKDString("AI 正在分析需求内容...（%1$d / %2$d）", "RequirementAnalysisService_1", BOS_DESIGNER_AI), i + 1, totalChunks));
                pusher.pushProgress(segStart, 100);

                // Each chunk also streams tokens and fine-grained progress inside its slice via
                // the pusher.
                RequirementArtifact artifact = analyzeChunk(chunks.get(i), filename, i, totalChunks,
                                                             priorContext, pusher, segStart, segEnd,
                                                             analysisContent);
                // A null artifact means the chunk returned no JSON. It is dropped, and
                // priorContext keeps the previous summary.
                if (artifact != null) {
                    artifacts.add(artifact);
                    // The summary is rebuilt from all artifacts collected so far and labeled with
                    // i+1 finished chunks.
                    priorContext = buildPriorContextSummary(artifacts, i + 1, totalChunks);
                }
            }

            // ── 阶段3: 合并产物（85→90%）────────────────────────────────────
            pusher.pushStatus(ResManager.loadKDString("正在整合建模产物...", "RequirementAnalysisService_2", BOS_DESIGNER_AI));
            pusher.pushProgress(90, 100);

            // With no artifacts the run reports an error. A single artifact is used as-is and
            // keeps its own status. Two or more go through mergeArtifacts, which forces
            // REVIEW_PENDING.
            RequirementArtifact merged = artifacts.isEmpty() ? null :
                                         artifacts.size() == 1 ? artifacts.get(0) : mergeArtifacts(artifacts);

            if (merged != null) {
                merged.setSourceDoc(filename);
                merged.setParsedAt(Instant.now().toString());
                // The version the DAO will assign (current + 1) is set before serializing, so the
                // stored artifact carries it; it is then passed to updateProjectMeta and saveMessage.
                merged.setVersion(projectDAO.getCurrentVersion(projectId) + 1);
                String json = objectMapper.writeValueAsString(merged);
                int newVersion = projectDAO.saveArtifactVersion(projectId, json);

                // A missing status (for example an unknown enum name read as null) is recorded as
                // REVIEW_PENDING.
                String statusStr = merged.getStatus() != null ? merged.getStatus().name() : "REVIEW_PENDING";
                projectDAO.updateProjectMeta(projectId, filename, merged.getRequirementId(),
                                             newVersion, statusStr);

                // 追加 AI 分析消息到对话
                int entityCount = merged.getEntities() != null ? merged.getEntities().size() : 0;
                int fieldCount  = countFields(merged);
                int pendingCount = countPending(merged);
                // The chat message stores the accumulated streamed text of all chunks together
                // with the counts, so the conversation shows the AI output and not the merged
                // JSON.
                projectDAO.saveMessage(projectId, "ai", analysisContent.toString(),
                                       filename, newVersion, entityCount, fieldCount, pendingCount);

                // ── 阶段4: 完成（100%）──────────────────────────────────────
                pusher.pushProgress(100, 100);
                pusher.pushDone(json, entityCount, fieldCount, pendingCount);
            } else {
                pusher.pushError(ResManager.loadKDString("文档分析未返回有效结果。", "RequirementAnalysisService_3", BOS_DESIGNER_AI));
            }
        } catch (Exception e) {
            // Any exception from splitting, serialization or the DAO ends the run with a single
            // pushError carrying the exception message.
            LOG.log(Level.SEVERE, "analyzeDocument error", e);
            pusher.pushError(String.format(ResManager.loadKDString("分析失败：%1$s。", "RequirementAnalysisService_4", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ── 入口二：对话补充/修改 ─────────────────────────────────────────────────

    public void continueChat(long projectId, String userMessage, ChunkPusher pusher) {
        try {
            // A project with no artifact yet is sent as an empty JSON object, so the AI builds the
            // artifact from scratch.
            String currentArtifact = projectDAO.getCurrentArtifactJson(projectId);
            if (currentArtifact == null) currentArtifact = "{}";

            String contextualMessage = String.format(ResManager.loadKDString(
                "当前产物JSON：\n%1$s\n\n用户补充/修改：%2$s\n\n请输出完整的更新后的 RequirementArtifact JSON。",
                "RequirementAnalysisService_14", BOS_DESIGNER_AI), currentArtifact, userMessage);

            // 初始进度推送
            pusher.pushStatus(ResManager.loadKDString("AI 正在分析需求内容...", "RequirementAnalysisService_5", BOS_DESIGNER_AI));
            pusher.pushProgress(10, 100);

            StringBuilder fullResponse = new StringBuilder();
            // streamChat takes three callbacks. Tokens are echoed to the pusher and buffered, the
            // completion callback parses and saves, and an error message is forwarded unchanged.
            aiClient.streamChat(
                systemPrompt(), contextualMessage, null, MAX_TOKENS, TEMPERATURE,
                token -> {
                    fullResponse.append(token);
                    pusher.pushToken(token);
                },
                () -> {
                    try {
                        String responseText = fullResponse.toString();
                        // The raw reply is saved before parsing, so the conversation keeps it even
                        // when no JSON can be extracted.
                        projectDAO.saveMessage(projectId, "ai", responseText);
                        String json = extractJson(responseText);
                        if (json != null) {
                            RequirementArtifact artifact = objectMapper.readValue(json,
                                                               RequirementArtifact.class);
                            // The reply is re-serialized from the parsed object rather than saved
                            // as received. Unknown properties and enum names are therefore
                            // normalized by the mapper, and the version is the one about to be saved.
                            artifact.setVersion(projectDAO.getCurrentVersion(projectId) + 1);
                            String savedJson = objectMapper.writeValueAsString(artifact);
                            projectDAO.saveArtifactVersion(projectId, savedJson);
                            String statusStr = artifact.getStatus() != null
                                ? artifact.getStatus().name() : "REVIEW_PENDING";
                            // Only the status is updated here. The project metadata that
                            // analyzeDocument writes is left as it was.
                            projectDAO.updateProjectStatus(projectId, statusStr);
                            pusher.pushProgress(100, 100);
                            pusher.pushDone(savedJson,
                                artifact.getEntities() != null ? artifact.getEntities().size() : 0,
                                countFields(artifact), countPending(artifact));
                        } else {
                            // When no JSON is found the raw reply is pushed as the done payload
                            // with zero counts, so pushDone can receive plain text here.
                            pusher.pushProgress(100, 100);
                            pusher.pushDone(responseText, 0, 0, 0);
                        }
                    } catch (Exception e) {
                        // Errors inside the completion callback are caught here because they occur
                        // outside the outer try.
                        LOG.log(Level.SEVERE, "continueChat save error", e);
                        pusher.pushError(String.format(ResManager.loadKDString("保存失败：%1$s。", "RequirementAnalysisService_6", BOS_DESIGNER_AI), e.getMessage()));
                    }
                },
                errMsg -> pusher.pushError(errMsg)
            );
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "continueChat error", e);
            pusher.pushError(String.format(ResManager.loadKDString("对话失败：%1$s。", "RequirementAnalysisService_7", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ── 入口三：节点级 AI 修改 ────────────────────────────────────────────────

    public void patchWithAi(long projectId, String nodeId, String nodeType,
                            String parentEntityId, String userRequest, ChunkPusher pusher) {
        try {
            // Node edits need an existing artifact. Unlike continueChat, a missing artifact is an
            // error, not "{}".
            String artifactJson = projectDAO.getCurrentArtifactJson(projectId);
            if (artifactJson == null) {
                pusher.pushError(String.format(ResManager.loadKDString("找不到项目产物：%1$s。", "RequirementAnalysisService_8", BOS_DESIGNER_AI), String.valueOf(projectId)));
                return;
            }
            RequirementArtifact artifact = objectMapper.readValue(artifactJson,
                                               RequirementArtifact.class);

            // Returns null for an unknown node id, for an unmatched parent, or for a nodeType
            // other than "entity" or "field". All of these end in the not-found error.
            String nodeJson = extractNodeJson(artifact, nodeId, nodeType, parentEntityId);
            if (nodeJson == null) {
                pusher.pushError(String.format(ResManager.loadKDString("找不到节点：%1$s。", "RequirementAnalysisService_9", BOS_DESIGNER_AI), nodeId));
                return;
            }

            // Any type other than "entity" selects the field prompt. Only "field" can reach this
            // line, because extractNodeJson rejects other types.
            String systemPrompt = "entity".equals(nodeType)
                                  ? patchEntityPrompt() : patchFieldPrompt();
            String userMsg = String.format(ResManager.loadKDString(
                "当前节点 JSON：\n%1$s\n\n修改要求：%2$s", "RequirementAnalysisService_15", BOS_DESIGNER_AI), nodeJson, userRequest);

            pusher.pushStatus(String.format(ResManager.loadKDString("DeepSeek 正在修改节点 %1$s...", "RequirementAnalysisService_13", BOS_DESIGNER_AI), nodeId));

            StringBuilder fullResponse = new StringBuilder();
            // A smaller token budget and lower temperature than full analysis, because the reply
            // is a single node.
            aiClient.streamChat(
                systemPrompt, userMsg, null, 2048, 0.2,
                token -> { fullResponse.append(token); pusher.pushToken(token); },
                () -> {
                    try {
                        String resultJson = extractJson(fullResponse.toString());
                        if (resultJson == null) {
                            pusher.pushError(ResManager.loadKDString("AI 返回内容无法解析为 JSON。", "RequirementAnalysisService_10", BOS_DESIGNER_AI));
                            return;
                        }
                        // The artifact parsed before streaming is captured by the callback and
                        // modified in place, then saved as a new version. The project status is
                        // not updated on this path.
                        RequirementArtifact updated = mergeNodePatch(
                            artifact, nodeId, nodeType, parentEntityId, resultJson);
                        updated.setVersion(projectDAO.getCurrentVersion(projectId) + 1);
                        String savedJson = objectMapper.writeValueAsString(updated);
                        projectDAO.saveArtifactVersion(projectId, savedJson);
                        pusher.pushDone(savedJson,
                            updated.getEntities() != null ? updated.getEntities().size() : 0,
                            countFields(updated), countPending(updated));
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "patchWithAi merge error", e);
                        pusher.pushError(String.format(ResManager.loadKDString("合并修改失败：%1$s。", "RequirementAnalysisService_11", BOS_DESIGNER_AI), e.getMessage()));
                    }
                },
                errMsg -> pusher.pushError(errMsg)
            );
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "patchWithAi error", e);
            pusher.pushError(String.format(ResManager.loadKDString("AI 修改失败：%1$s。", "RequirementAnalysisService_12", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ── 分段分析（带进度 + 跨段上下文）──────────────────────────────────────

    /** 无进度版本 */
    private RequirementArtifact analyzeChunk(String chunkText, String filename,
                                              int chunkIdx, int totalChunks,
                                              String priorContextSummary, ChunkPusher pusher) {
        // Delegates with segStart equal to segEnd and a null accumulator. The segEnd > segStart
        // check then disables in-chunk progress pushes, and nothing is accumulated.
        return analyzeChunk(chunkText, filename, chunkIdx, totalChunks,
                            priorContextSummary, pusher, 0, 0, null);
    }

    /** 带进度 + 内容累积版本 */
    private RequirementArtifact analyzeChunk(String chunkText, String filename,
                                              int chunkIdx, int totalChunks,
                                              String priorContextSummary, ChunkPusher pusher,
                                              int segStart, int segEnd,
                                              StringBuilder contentAccumulator) {
        String userMessage;
        // An empty summary selects the standalone template. This happens on the first chunk, or
        // when earlier chunks found no entities.
        if (priorContextSummary == null || priorContextSummary.isEmpty()) {
            userMessage = String.format(ResManager.loadKDString("请分析以下需求文档第 1/%1$d 段，文件名：%2$s\n\n---文档内容开始---\n%3$s\n---文档内容结束---\n\n请输出标准的 RequirementArtifact JSON。", "RequirementAnalysisService_16", BOS_DESIGNER_AI),
                totalChunks, filename, chunkText);
        } else {
            // The continuation template prepends the entity summary and asks only for new or
            // extended entities, with unique ids and parentEntityId set on detail-line entities.
            userMessage = String.format(ResManager.loadKDString("%1$s\n\n现在请继续分析需求文档第 %2$d/%3$d 段（文件名：%4$s）。\n请在下方文档段中识别**新出现的实体和字段**，并补充已有实体缺失的字段。\n规则：\n1. 本段输出只需包含**本段新增或有补充**的实体。\n2. 新实体的 id 须与已有 id 不重复。\n3. 若本段描述的是分录/明细行，必须设置 parentEntityId 指向对应主实体的 id。\n\n---文档内容开始---\n%5$s\n---文档内容结束---\n\n请输出本段对应的 RequirementArtifact JSON。", "RequirementAnalysisService_17", BOS_DESIGNER_AI),
                priorContextSummary, chunkIdx + 1, totalChunks, filename, chunkText);
        }

        try {
            StringBuilder fullResponse = new StringBuilder();
            // token 计数，用于细粒度进度（每 100 个 token 推送一次进度）
            int[] tokenCounter = {0};
            int[] currentPct   = {segStart};
            // The slice is split into about 8 steps. For the 10–35 slice, 25/8 gives a step of 3.
            int   stepSize     = Math.max(1, (segEnd - segStart) / 8); // 每段分8小步
            int   pushEvery    = 100; // 每100个token推送一次进度

            // The completion and error callbacks are null here. The buffered reply is parsed right
            // after streamChat returns.
            aiClient.streamChat(
                systemPrompt(), userMessage, null, MAX_TOKENS, TEMPERATURE,
                token -> {
                    fullResponse.append(token);
                    // 累积内容用于对话展示
                    if (contentAccumulator != null) {
                        contentAccumulator.append(token);
                    }
                    if (pusher != null) pusher.pushToken(token); // 推送 token
                    // 每100个token推送一次进度
                    if (pusher != null && segEnd > segStart) {
                        tokenCounter[0]++;
                        // Every 100th token moves progress one step, capped at segEnd-1 so the
                        // chunk never reaches the next chunk's start. In the 10–35 slice progress
                        // goes 13, 16 … 34 and then stops pushing, because the next value is not
                        // greater.
                        if (tokenCounter[0] % pushEvery == 0) {
                            int next = Math.min(currentPct[0] + stepSize, segEnd - 1);
                            if (next > currentPct[0]) {
                                currentPct[0] = next;
                                pusher.pushProgress(currentPct[0], 100);
                            }
                        }
                    }
                },
                null, null
            );

            // A reply without a brace pair is logged, and the chunk is dropped.
            String json = extractJson(fullResponse.toString());
            if (json == null) {
                LOG.warning("analyzeChunk[" + chunkIdx + "]: no JSON extracted");
                return null;
            }
            return objectMapper.readValue(json, RequirementArtifact.class);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "analyzeChunk[" + chunkIdx + "] failed", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ── 产物合并 ──────────────────────────────────────────────────────────────

    private RequirementArtifact mergeArtifacts(List<RequirementArtifact> artifacts) {
        // The first artifact is the base. It is modified in place and returned, so its top-level
        // fields (requirementId and others) win over those of later chunks.
        RequirementArtifact base = artifacts.get(0);
        // The LinkedHashMap keeps entities in first-seen order while keying them
        // case-insensitively through resolveEntityKey.
        Map<String, RequirementEntity> entityMap  = new LinkedHashMap<>();
        // A relation's identity is from|type|to. Two relations that differ only in other
        // attributes count as duplicates.
        Set<String>                    relationKeys = new LinkedHashSet<>();
        List<Object>                   allPendingItems = new ArrayList<>();
        int totalPending = 0;

        if (base.getEntities() != null) {
            for (RequirementEntity e : base.getEntities()) {
                // Within the base, a later entity with the same key replaces an earlier one. For
                // later artifacts, a repeated key merges its fields instead.
                entityMap.put(resolveEntityKey(e), e);
            }
        }
        if (base.getRelations() != null) {
            for (RequirementRelation r : base.getRelations()) {
                relationKeys.add(r.getFromEntityId() + "|" + r.getType() + "|" + r.getToEntityId());
            }
        }
        if (base.getPendingSummary() != null && base.getPendingSummary().getItems() != null) {
            allPendingItems.addAll(base.getPendingSummary().getItems());
            totalPending += base.getPendingSummary().getTotalPending();
        }

        for (int i = 1; i < artifacts.size(); i++) {
            RequirementArtifact a = artifacts.get(i);
            if (a.getEntities() != null) {
                for (RequirementEntity incoming : a.getEntities()) {
                    String key = resolveEntityKey(incoming);
                    if (entityMap.containsKey(key)) {
                        // Fields of a repeated entity are added to the first-seen entity. That
                        // entity's other attributes are left unchanged.
                        mergeEntityFields(entityMap.get(key), incoming);
                    } else {
                        entityMap.put(key, incoming);
                    }
                }
            }
            if (a.getRelations() != null) {
                if (base.getRelations() == null) base.setRelations(new ArrayList<>());
                for (RequirementRelation r : a.getRelations()) {
                    String rk = r.getFromEntityId() + "|" + r.getType() + "|" + r.getToEntityId();
                    // Set.add returns false for a key already seen, so only the first relation per
                    // key is kept.
                    if (relationKeys.add(rk)) base.getRelations().add(r);
                }
            }
            if (a.getRules() != null) {
                if (base.getRules() == null) base.setRules(new ArrayList<>());
                // Rules and plugins are concatenated without deduplication.
                base.getRules().addAll(a.getRules());
            }
            if (a.getPlugins() != null) {
                if (base.getPlugins() == null) base.setPlugins(new ArrayList<>());
                base.getPlugins().addAll(a.getPlugins());
            }
            // Pending items are concatenated and their totals summed. Totals of 2 and 3 give 5,
            // whatever the combined item count is.
            if (a.getPendingSummary() != null && a.getPendingSummary().getItems() != null) {
                allPendingItems.addAll(a.getPendingSummary().getItems());
                totalPending += a.getPendingSummary().getTotalPending();
            }
        }

        // The merged entity list replaces the base list, so base entities overwritten by a
        // duplicate key are dropped.
        base.setEntities(new ArrayList<>(entityMap.values()));
        PendingSummary summary = new PendingSummary();
        summary.setTotalPending(totalPending);
        summary.setItems(allPendingItems);
        base.setPendingSummary(summary);
        // A merged artifact always needs review, whatever statuses the chunks reported.
        base.setStatus(RequirementStatus.REVIEW_PENDING);
        return base;
    }

    /**
     * Uses a non-blank entityKey, lowercased, so "Order" and "order" collide. Otherwise it falls
     * back to the id. Blank means empty after trimming, but the key itself is not trimmed.
     */
    private String resolveEntityKey(RequirementEntity e) {
        return (e.getEntityKey() != null && !e.getEntityKey().trim().isEmpty())
               ? e.getEntityKey().toLowerCase() : e.getId();
    }

    /**
     * Keeps every existing field and adds incoming fields whose key is new. A field already
     * present is never replaced.
     */
    private void mergeEntityFields(RequirementEntity base, RequirementEntity incoming) {
        if (incoming.getFields() == null || incoming.getFields().isEmpty()) return;
        if (base.getFields() == null) {
            // The incoming list is copied so that later additions do not alter the incoming
            // entity.
            base.setFields(new ArrayList<>(incoming.getFields()));
            return;
        }
        // Unlike resolveEntityKey, only a null fieldKey falls back to the id. An empty fieldKey is
        // used as the key itself.
        Set<String> existingKeys = base.getFields().stream()
            .map(f -> f.getFieldKey() != null ? f.getFieldKey().toLowerCase() : f.getId())
            .collect(Collectors.toSet());
        for (RequirementField f : incoming.getFields()) {
            String fk = f.getFieldKey() != null ? f.getFieldKey().toLowerCase() : f.getId();
            if (existingKeys.add(fk)) base.getFields().add(f);
        }
    }

    // ── 跨段上下文摘要 ────────────────────────────────────────────────────────

    private String buildPriorContextSummary(List<RequirementArtifact> artifacts,
                                             int doneChunks, int totalChunks) {
        // putIfAbsent keeps the first-seen entity per key, matching the order the merge will later
        // produce.
        Map<String, RequirementEntity> entityMap = new LinkedHashMap<>();
        for (RequirementArtifact a : artifacts) {
            if (a.getEntities() == null) continue;
            for (RequirementEntity e : a.getEntities()) {
                entityMap.putIfAbsent(resolveEntityKey(e), e);
            }
        }
        // An empty string makes the next chunk use the standalone prompt, not the continuation
        // prompt.
        if (entityMap.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("## 跨段上下文：前 %1$d/%2$d 段已识别以下实体\n\n", "RequirementAnalysisService_18", BOS_DESIGNER_AI), doneChunks, totalChunks));
        for (RequirementEntity e : entityMap.values()) {
            // Each line gives one entity's identifiers, with "?" for missing values, so later
            // chunks can reuse ids and set parentEntityId.
            sb.append(String.format("- id=%s | entityKey=%s | displayName=%s | type=%s\n",
                e.getId(),
                e.getEntityKey() != null ? e.getEntityKey() : "?",
                e.getDisplayName() != null ? e.getDisplayName() : "?",
                e.getType() != null ? e.getType().name() : "?"
            ));
        }
        return sb.toString();
    }

    // ── 工具方法 ──────────────────────────────────────────────────────────────

    private String extractNodeJson(RequirementArtifact artifact, String nodeId,
                                    String nodeType, String parentEntityId) {
        try {
            if ("entity".equals(nodeType) && artifact.getEntities() != null) {
                for (RequirementEntity e : artifact.getEntities()) {
                    // Returns the first entity whose id equals nodeId.
                    if (nodeId.equals(e.getId())) return objectMapper.writeValueAsString(e);
                }
            } else if ("field".equals(nodeType) && artifact.getEntities() != null) {
                for (RequirementEntity entity : artifact.getEntities()) {
                    // A null parentEntityId searches the fields of every entity and returns the
                    // first field with a matching id.
                    boolean parentMatch = (parentEntityId == null || parentEntityId.equals(entity.getId()));
                    if (!parentMatch || entity.getFields() == null) continue;
                    for (RequirementField f : entity.getFields()) {
                        if (nodeId.equals(f.getId())) return objectMapper.writeValueAsString(f);
                    }
                }
            }
        } catch (Exception e) {
            // A serialization failure is logged and reported to the caller as not found, through
            // the null return.
            LOG.log(Level.SEVERE, "extractNodeJson failed", e);
        }
        return null;
    }

    private RequirementArtifact mergeNodePatch(RequirementArtifact artifact, String nodeId,
                                               String nodeType, String parentEntityId,
                                               String patchJson) {
        try {
            if ("entity".equals(nodeType)) {
                RequirementEntity patched = objectMapper.readValue(patchJson, RequirementEntity.class);
                // The id is forced back to nodeId, so the AI cannot rename the node and the tree
                // references stay intact.
                patched.setId(nodeId);
                if (artifact.getEntities() != null) {
                    List<RequirementEntity> entities = artifact.getEntities();
                    for (int i = 0; i < entities.size(); i++) {
                        // The loop does not stop at the first hit. Every entity with this id is
                        // replaced by the same patched object.
                        if (nodeId.equals(entities.get(i).getId())) entities.set(i, patched);
                    }
                }
            } else if ("field".equals(nodeType)) {
                RequirementField patched = objectMapper.readValue(patchJson, RequirementField.class);
                patched.setId(nodeId);
                if (artifact.getEntities() != null) {
                    for (RequirementEntity entity : artifact.getEntities()) {
                        // Parent filtering matches extractNodeJson. With a null parent, every
                        // field with the id in any entity is replaced.
                        boolean parentMatch = (parentEntityId == null || parentEntityId.equals(entity.getId()));
                        if (!parentMatch || entity.getFields() == null) continue;
                        List<RequirementField> fields = entity.getFields();
                        for (int i = 0; i < fields.size(); i++) {
                            if (nodeId.equals(fields.get(i).getId())) fields.set(i, patched);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A patch that fails to parse is logged and rethrown, so patchWithAi reports an
            // error and saves no new version.
            LOG.log(Level.SEVERE, "mergeNodePatch failed", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        return artifact;
    }

    private String extractJson(String text) {
        if (text == null) return null;
        // Every code-fence marker is removed, and the text from the first '{' to the last '}' is
        // kept. For example, "Here:\n```json\n{\"a\":1}\n```" yields {"a":1}. The result is not
        // validated, so malformed JSON fails later in readValue.
        text = text.replaceAll("```json\\s*", "").replaceAll("```\\s*", "").trim();
        int start = text.indexOf('{');
        int end   = text.lastIndexOf('}');
        if (start >= 0 && end > start) return text.substring(start, end + 1);
        return null;
    }

    /**
     * Total field count over all entities. Entities with no field list count as 0.
     */
    private int countFields(RequirementArtifact artifact) {
        if (artifact.getEntities() == null) return 0;
        return artifact.getEntities().stream()
            .mapToInt(e -> e.getFields() == null ? 0 : e.getFields().size()).sum();
    }

    /**
     * Reports the totalPending the artifact declares, not the number of pending items.
     */
    private int countPending(RequirementArtifact artifact) {
        return artifact.getPendingSummary() == null ? 0
               : artifact.getPendingSummary().getTotalPending();
    }

    // ── 回调接口 ──────────────────────────────────────────────────────────────

    public interface ChunkPusher {
        /** 推送步骤文字，如"正在解析文档结构..." */
        void pushStatus(String message);
        /**
         * 推送进度百分比。
         * @param percent 当前进度 0~100
         * @param total   固定传 100
         */
        void pushProgress(double percent, int total);
        /** 推送 AI 流式输出 token */
        void pushToken(String token);
        /**
         * Final callback. The artifact JSON comes with entity, field and pending counts, except in
         * continueChat without JSON, where raw text and zeros are sent.
         */
        void pushDone(String artifactJson, int entityCount, int fieldCount, int pendingCount);
        /**
         * Terminal failure callback. It is reached from outer catches, from completion-callback
         * catches and from stream errors forwarded by the client.
         */
        void pushError(String message);
    }
}
