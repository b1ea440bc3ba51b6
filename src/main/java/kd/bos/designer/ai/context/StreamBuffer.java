/*
 * Carries one streamed generation between a writer thread and polling readers. Tokens go into a
 * queue for incremental reads and into a cumulative text copy, while volatile fields carry status,
 * progress and the final result. Any of the three completion setters flips done, after which
 * readers check the error, the artifact counts or doneResult.
 */
package kd.bos.designer.ai.context;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 流式生成状态缓冲区。
 *
 * 后台线程将 AI 生成的增量 token 写入 tokenQueue，
 * 读取方通过 drainTokens 取走。
 */
public class StreamBuffer {

    private final ConcurrentLinkedQueue<String> tokenQueue = new ConcurrentLinkedQueue<String>();
    private final StringBuilder fullContent = new StringBuilder();
    /**
     * Each completion setter writes its data fields before this volatile flag, so a reader that
     * sees done as true also sees those values.
     */
    private volatile boolean done = false;
    private volatile String error = null;
    private volatile String statusMessage = "";
    private volatile double progressCurrent = 0;
    private volatile int progressTotal = 0;
    private volatile String artifactJson = null;
    private volatile int entityCount = 0;
    private volatile int fieldCount = 0;
    private volatile int pendingCount = 0;
    // 通用最终结果
    private volatile Map<String, Object> doneResult = null;
    private final long createdAt = System.currentTimeMillis();

    public void appendToken(String token) {
        if (token != null) {
            tokenQueue.add(token);
            // StringBuilder is not thread-safe; getFullContent locks the same object, so it never
            // reads a half-appended token.
            synchronized (fullContent) {
                fullContent.append(token);
            }
        }
    }

    public void setStatus(String message) { this.statusMessage = message; }
    public void setProgress(double current, int total) {
        this.progressCurrent = current;
        this.progressTotal = total;
    }
    public void setDone(String artifactJson, int entityCount, int fieldCount, int pendingCount) {
        this.artifactJson = artifactJson;
        this.entityCount = entityCount;
        this.fieldCount = fieldCount;
        this.pendingCount = pendingCount;
        this.done = true;
    }
    public void setError(String error) {
        // An error also counts as done, so a reader that stops on isDone must check getError to
        // tell failure from success.
        this.error = error;
        this.done = true;
    }

    public String drainTokens() {
        StringBuilder sb = new StringBuilder();
        String t;
        // Each token is returned at most once across all drain calls; with nothing queued, the
        // result is the empty string.
        while ((t = tokenQueue.poll()) != null) {
            sb.append(t);
        }
        return sb.toString();
    }
    public String getFullContent() {
        synchronized (fullContent) { return fullContent.toString(); }
    }
    public boolean isDone() { return done; }
    public String getError() { return error; }
    public String getStatusMessage() { return statusMessage; }
    public double getProgressCurrent() { return progressCurrent; }
    public int getProgressTotal() { return progressTotal; }
    public String getArtifactJson() { return artifactJson; }
    public int getEntityCount() { return entityCount; }
    public int getFieldCount() { return fieldCount; }
    public int getPendingCount() { return pendingCount; }
    public long getCreatedAt() { return createdAt; }

    /** 设置通用最终结果 */
    public void setDoneResult(Map<String, Object> result) {
        this.doneResult = result;
        this.done = true;
    }

    /** 获取通用最终结果 */
    public Map<String, Object> getDoneResult() {
        return doneResult;
    }
}
