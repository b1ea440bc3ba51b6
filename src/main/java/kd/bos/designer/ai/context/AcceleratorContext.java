/*
 * Builds the shared Accelerator services once per process and hands them out through getters. It
 * also keeps a per-project registry of StreamBuffer objects for streamed generation. Construction
 * reads AcceleratorConfig, creates the DeepSeek client and the project DAO, ensures the DAO's
 * tables, then wires the services that take the DAO and each other as arguments. A producer calls
 * createStreamBuffer for a project and feeds the returned buffer; readers poll it through
 * getStreamBuffer until it is removed or expires.
 */
package kd.bos.designer.ai.context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.designer.ai.config.AcceleratorConfig;
import kd.bos.designer.ai.copilot.context.CopilotContext;
import kd.bos.designer.ai.copilot.service.SchemaContextBuilder;
import kd.bos.designer.ai.dao.AiProjectDAO;
import kd.bos.designer.ai.service.BillModelingService;
import kd.bos.designer.ai.service.DeepSeekClient;
import kd.bos.designer.ai.service.DocumentParseService;
import kd.bos.designer.ai.service.MetadataExecutionService;
import kd.bos.designer.ai.service.ModelingPlanService;
import kd.bos.designer.ai.service.ModifySessionService;
import kd.bos.designer.ai.service.RequirementAnalysisService;

/**
 * Accelerator 统一上下文单例。
 * 管理所有共享服务实例（AI 客户端、DAO、解析、分析、执行等）。
 */
public final class AcceleratorContext {

    private static final Logger LOG = Logger.getLogger(AcceleratorContext.class.getName());

    /**
     * Volatile for the double-checked locking in get; reset clears it under the same class lock.
     */
    private static volatile AcceleratorContext INSTANCE;

    // 核心服务
    private final DeepSeekClient aiClient;
    private final AiProjectDAO projectDAO;
    private final DocumentParseService docService;
    private final RequirementAnalysisService analysisService;
    private final ModelingPlanService planService;
    private final MetadataExecutionService executionService;
    // Copilot 服务
    private final BillModelingService billModelingService;
    private final ModifySessionService modifySessionService;

    private final ObjectMapper objectMapper;

    // 流式缓冲区注册表 (projectId → StreamBuffer)
    private final ConcurrentHashMap<String, StreamBuffer> streamBuffers = new ConcurrentHashMap<>();
    /**
     * 10 * 60 * 1000 = 600000 ms; the product fits in int before it is widened to long.
     */
    private static final long BUFFER_TTL_MS = 10 * 60 * 1000; // 10 分钟过期

    /**
     * 私有构造函数，按 Config → DAO → 服务层顺序初始化。
     */
    private AcceleratorContext() {
        LOG.info("[AcceleratorContext] Initializing services...");

        AcceleratorConfig config = AcceleratorConfig.getInstance();

        // 1. AI 客户端
        aiClient = new DeepSeekClient(config.getDeepSeekApiKey(), config.getDeepSeekApiUrl());

        // 2. DAO 层
        projectDAO = new AiProjectDAO();
        // 尝试创建表（如果表不存在则自动创建）
        projectDAO.ensureTables();

        // 3. 服务层
        docService = new DocumentParseService();
        // Each service receives objects built above it, and Java rejects reading a final field
        // before it is assigned, so the arguments fix this order.
        analysisService = new RequirementAnalysisService(aiClient, projectDAO, docService);
        planService = new ModelingPlanService(projectDAO);
        executionService = new MetadataExecutionService(projectDAO);

        // 4. Copilot 服务层
        billModelingService = new BillModelingService(projectDAO, executionService);
        modifySessionService = new ModifySessionService(projectDAO);

        this.objectMapper = new ObjectMapper();

        LOG.info("[AcceleratorContext] Services ready.");
    }

    /** 获取单例实例（线程安全，双重检查锁定） */
    public static AcceleratorContext get() {
        if (INSTANCE == null) {
            synchronized (AcceleratorContext.class) {
                if (INSTANCE == null) {
                    try {
                        // Any exception from construction, including one from ensureTables, leaves
                        // INSTANCE null and is rethrown wrapped, so the next get call retries the
                        // whole construction.
                        INSTANCE = new AcceleratorContext();
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "[AcceleratorContext] Initialization failed", e);
                        throw new RuntimeException("AcceleratorContext init failed: " + e.getMessage(), e);
                    }
                }
            }
        }
        return INSTANCE;
    }

    /** 重置单例 */
    public static synchronized void reset() {
        // Only drops the reference: callers that already hold the old context keep using its
        // services and stream buffers. The next get builds a fresh set, including a new
        // ensureTables call.
        INSTANCE = null;
        LOG.info("[AcceleratorContext] Instance reset.");
    }

    // ==================== getters ====================

    public DeepSeekClient getAiClient() { return aiClient; }
    public AiProjectDAO getProjectDAO() { return projectDAO; }
    public DocumentParseService getDocService() { return docService; }
    public RequirementAnalysisService getAnalysisService() { return analysisService; }
    public ModelingPlanService getPlanService() { return planService; }
    public MetadataExecutionService getExecutionService() { return executionService; }
    // Copilot
    public BillModelingService getBillModelingService() { return billModelingService; }
    public ModifySessionService getModifySessionService() { return modifySessionService; }
    public SchemaContextBuilder getCopilotSchemaBuilder() {
        // Delegates to the Copilot singleton; if its construction throws, this returns null
        // instead of propagating, so callers must handle null.
        try {
            return CopilotContext.get().getSchemaBuilder();
        } catch (Exception e) {
            return null;
        }
    }
    public ObjectMapper getObjectMapper() { return objectMapper; }

    // ==================== 流式缓冲区管理 ====================

    /** 创建新的流式缓冲区 */
    public StreamBuffer createStreamBuffer(long projectId) {
        // Expired entries are removed only here, so no buffer is swept while no new stream is
        // being created.
        cleanExpiredBuffers(); // 每次创建时顺便清理过期的
        StreamBuffer buf = new StreamBuffer();
        // Keys are the decimal text of the id. A second call for the same project replaces the
        // earlier buffer, which stays usable by whoever still holds it.
        streamBuffers.put(String.valueOf(projectId), buf);
        return buf;
    }

    /** 获取指定项目的流式缓冲区 */
    public StreamBuffer getStreamBuffer(long projectId) {
        // Returns null when no buffer was created for the project, or when it was removed or swept
        // as expired.
        return streamBuffers.get(String.valueOf(projectId));
    }

    /** 移除指定项目的流式缓冲区 */
    public void removeStreamBuffer(long projectId) {
        streamBuffers.remove(String.valueOf(projectId));
    }

    /** 清理过期的缓冲区（超过 10 分钟；已完成的也保留以供取结果） */
    private void cleanExpiredBuffers() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, StreamBuffer>> it = streamBuffers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StreamBuffer> entry = it.next();
            // Age is measured from creation, not from the last write. A buffer made at t=0 is
            // dropped by a create at t=600001 ms but kept at exactly 600000, even if it is still
            // streaming.
            if (now - entry.getValue().getCreatedAt() > BUFFER_TTL_MS) {
                it.remove();
            }
        }
    }
}
