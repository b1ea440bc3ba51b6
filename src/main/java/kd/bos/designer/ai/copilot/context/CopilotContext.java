/*
 * Builds the Copilot services once per process, in dependency order, and keeps the editing
 * sessions, one per entity number. Construction reads AcceleratorConfig for its own DeepSeek
 * client, then creates the JSON mapper, schema builder, reverse-op generator, LLM, lock, snapshot
 * and discovery services. It finishes with the finder, preview, applier and verifier that
 * MetaOpsEngine combines. Sessions live in a map keyed by session id, and entityNumberIndex points
 * each entity number at its current session id.
 */
package kd.bos.designer.ai.copilot.context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.designer.ai.config.AcceleratorConfig;
import kd.bos.designer.ai.copilot.engine.MetaOpsApplier;
import kd.bos.designer.ai.copilot.engine.MetaOpsEngine;
import kd.bos.designer.ai.copilot.engine.MetaOpsFinder;
import kd.bos.designer.ai.copilot.engine.MetaOpsPreview;
import kd.bos.designer.ai.copilot.engine.MetaOpsVerifier;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.copilot.service.BasedataDiscovery;
import kd.bos.designer.ai.copilot.service.CopilotLLMService;
import kd.bos.designer.ai.copilot.service.LockManager;
import kd.bos.designer.ai.copilot.service.ReverseOpsGenerator;
import kd.bos.designer.ai.copilot.service.SchemaContextBuilder;
import kd.bos.designer.ai.copilot.service.SnapshotService;
import kd.bos.designer.ai.service.DeepSeekClient;

/**
 * CopilotContext — Copilot 子系统统一上下文单例。
 *
 * 遵循 {@code kd.bos.designer.ai.context.AcceleratorContext} 的惯例模式：
 * - 双重检查锁定 (double-check locking) 保证线程安全
 * - 构造函数私有 + 逐个初始化服务（按依赖顺序）
 * - 提供 {@code reset()} 重置单例
 *
 * 使用方式：
 * <pre>
 * CopilotContext ctx = CopilotContext.get();
 * kd.bos.designer.ai.copilot.service.SchemaContextBuilder builder = ctx.getSchemaBuilder();
 * </pre>
 */
public final class CopilotContext {

    private static final Logger LOG = Logger.getLogger(CopilotContext.class.getName());

    /**
     * Volatile for the double-checked locking in get; reset nulls it under the class lock, and the
     * next get rebuilds every service and starts with no sessions.
     */
    private static volatile CopilotContext INSTANCE;

    // ===== 核心服务（按依赖顺序初始化）=====
    private final DeepSeekClient aiClient;
    private final ObjectMapper objectMapper;
    private final SchemaContextBuilder schemaBuilder;
    private final CopilotLLMService llmService;
    private final LockManager lockManager;
    private final SnapshotService snapshotService;
    private final BasedataDiscovery basedataDiscovery;
    private final ReverseOpsGenerator reverseOpsGenerator;
    private final MetaOpsFinder finder;
    private final MetaOpsPreview preview;
    private final MetaOpsApplier applier;
    private final MetaOpsVerifier verifier;
    private final MetaOpsEngine engine;

    // ===== 会话管理 =====
    private final ConcurrentHashMap<String, SessionContext> sessions = new ConcurrentHashMap<>();
    /**
     * Maps entity number to session id; createSession keeps at most one entry per entity number
     * and overwrites the old id.
     */
    private final ConcurrentHashMap<String, String> entityNumberIndex = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，按依赖顺序初始化所有 Copilot 服务。
     */
    private CopilotContext() {
        LOG.info("[CopilotContext] Initializing services...");

        // Reads the same config as AcceleratorContext, but the DeepSeek client built from it below
        // is this context's own instance.
        AcceleratorConfig config = AcceleratorConfig.getInstance();

        // 1. AI 客户端
        aiClient = new DeepSeekClient(config.getDeepSeekApiKey(), config.getDeepSeekApiUrl());

        // 2. Jackson ObjectMapper（在 Copilot 内部独立持有）
        this.objectMapper = new ObjectMapper();

        // 3. Schema 构建器
        this.schemaBuilder = new SchemaContextBuilder(objectMapper);

        // 4. 反向操作生成器
        this.reverseOpsGenerator = new ReverseOpsGenerator(objectMapper);

        // 5. LLM 服务（依赖 aiClient）
        this.llmService = new CopilotLLMService(aiClient, objectMapper);

        // 6. 锁管理器
        this.lockManager = new LockManager();

        // 7. 快照服务（依赖 objectMapper）
        this.snapshotService = new SnapshotService(objectMapper);

        // 8. 基础资料探查
        this.basedataDiscovery = new BasedataDiscovery();

        // 9. Ops 引擎组件（依赖 schemaBuilder + objectMapper）
        this.finder = new MetaOpsFinder();
        // Preview and applier share schemaBuilder and objectMapper with the other services.
        // Reading a final field before its assignment does not compile, so these lines must follow
        // the services they take.
        this.preview = new MetaOpsPreview(schemaBuilder, finder, objectMapper);
        this.applier = new MetaOpsApplier(schemaBuilder, reverseOpsGenerator, objectMapper);
        this.verifier = new MetaOpsVerifier();
        // The engine is built last because it takes the four components created just above.
        this.engine = new MetaOpsEngine(finder, preview, applier, verifier);

        LOG.info("[CopilotContext] Services ready.");
    }

    /** 获取单例实例（线程安全，双重检查锁定） */
    public static CopilotContext get() {
        if (INSTANCE == null) {
            synchronized (CopilotContext.class) {
                if (INSTANCE == null) {
                    try {
                        // If a service constructor throws, INSTANCE stays null and the wrapped
                        // exception reaches the caller; a later get tries again.
                        INSTANCE = new CopilotContext();
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "[CopilotContext] Initialization failed", e);
                        throw new RuntimeException("CopilotContext init failed: " + e.getMessage(), e);
                    }
                }
            }
        }
        return INSTANCE;
    }

    /** 重置单例 */
    public static synchronized void reset() {
        // Sessions belong to the instance, so dropping it also forgets all sessions for future get
        // calls. Holders of the old context keep theirs.
        INSTANCE = null;
        LOG.info("[CopilotContext] Instance reset.");
    }

    // ==================== getters ====================

    /** 获取 AI 客户端 */
    public DeepSeekClient getAiClient() { return aiClient; }

    /** 获取 ObjectMapper */
    public ObjectMapper getObjectMapper() { return objectMapper; }

    /** 获取 Schema 构建器 */
    public SchemaContextBuilder getSchemaBuilder() { return schemaBuilder; }

    /** 获取 CopilotLLM 服务 */
    public CopilotLLMService getLlmService() { return llmService; }

    /** 获取锁管理器 */
    public LockManager getLockManager() { return lockManager; }

    /** 获取快照服务 */
    public SnapshotService getSnapshotService() { return snapshotService; }

    /** 获取基础资料探查服务 */
    public BasedataDiscovery getBasedataDiscovery() { return basedataDiscovery; }

    /** 获取反向操作生成器 */
    public ReverseOpsGenerator getReverseOpsGenerator() { return reverseOpsGenerator; }

    /** 获取 MetaOps 引擎 */
    public MetaOpsEngine getEngine() { return engine; }

    /** 获取 MetaOps 查找引擎 */
    public MetaOpsFinder getFinder() { return finder; }

    /** 获取 MetaOps 预览引擎 */
    public MetaOpsPreview getPreview() { return preview; }

    /** 获取 MetaOps 应用引擎 */
    public MetaOpsApplier getApplier() { return applier; }

    /** 获取 MetaOps 验证引擎 */
    public MetaOpsVerifier getVerifier() { return verifier; }

    // ==================== 会话管理 ====================

    /**
     * 为指定单据创建新会话。
     * 如果该单据已有会话，销毁旧会话。
     *
     * @param metaId 元数据 ID
     * @param entityNumber 单据标识
     * @return 新创建的 SessionContext
     */
    public SessionContext createSession(String metaId, String entityNumber) {
        SessionContext ctx = new SessionContext(metaId);
        ctx.setEntityId(entityNumber);

        // The session is registered under its own id first, then the entity index is pointed at
        // it.
        sessions.put(ctx.getSessionId(), ctx);
        // Example: a second createSession for entity A swaps its id into the index here, gets the
        // first session's id back and removes that session. From then on, getSession on the old
        // id returns null.
        String oldSessionId = entityNumberIndex.put(entityNumber, ctx.getSessionId());
        if (oldSessionId != null) {
            sessions.remove(oldSessionId);
        }

        return ctx;
    }

    /** 通过 sessionId 获取会话 */
    public SessionContext getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    /** 通过单据标识获取会话 */
    public SessionContext getSessionByEntityNumber(String entityNumber) {
        String sessionId = entityNumberIndex.get(entityNumber);
        // Two lookups, entity number to id and then id to session; either step can yield null.
        return sessionId != null ? sessions.get(sessionId) : null;
    }

    /** 销毁会话 */
    public void removeSession(String sessionId) {
        // Removes by scanning values instead of by key, so it costs a pass over both maps. The
        // index pass clears every entity number that points at this id, after which
        // getSessionByEntityNumber returns null for it. An unknown id removes nothing.
        sessions.values().removeIf(s -> s.getSessionId().equals(sessionId));
        entityNumberIndex.values().removeIf(id -> id.equals(sessionId));
    }
}
