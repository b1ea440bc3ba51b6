/*
 * Loads prompt text from classpath resources as UTF-8 and keeps it per path in a static
 * ConcurrentHashMap shared by all callers. load returns the cached text or reads and stores it.
 * reload drops one entry and reads again, and clearAll empties the whole cache.
 */
package kd.bos.designer.ai.service;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * 提示词文件外部化加载器。
 *
 * <p>从 classpath 读取提示词文件内容，支持按路径缓存。若文件不存在则抛出明确异常。
 *
 * <p>用法示例：
 * <pre>{@code
 *   String prompt = PromptLoader.load("prompts/requirement-system-v1.1.md");
 *   String formPrompt = PromptLoader.load("prompts/form-system-v1.1.md");
 * }</pre>
 */
public final class PromptLoader {

    private static final Logger LOG = Logger.getLogger(PromptLoader.class.getName());

    /**
     * Keyed by the exact path string with no size limit; an entry stays until reload or clearAll
     * removes it.
     */
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();

    private PromptLoader() {}

    /**
     * 从 classpath 加载指定路径的提示词文件，结果缓存。
     *
     * @param classpathPath classpath 相对路径，如 "prompts/requirement-system-v1.1.md"
     * @return 文件内容字符串，永不为 null
     * @throws RuntimeException 文件不存在或读取失败时
     */
    public static String load(String classpathPath) {
        String cached = CACHE.get(classpathPath);
        if (cached != null) return cached;
        String content = readFromClasspath(classpathPath);
        // Two threads may both read the file on a first load; putIfAbsent makes both return
        // whichever text was stored first.
        String existing = CACHE.putIfAbsent(classpathPath, content);
        return existing != null ? existing : content;
    }

    /**
     * 强制重新加载（忽略缓存）。
     *
     * @param classpathPath classpath 相对路径
     * @return 最新文件内容
     */
    public static String reload(String classpathPath) {
        CACHE.remove(classpathPath);
        return load(classpathPath);
    }

    /** 清空全部缓存 */
    public static void clearAll() {
        CACHE.clear();
    }

    /**
     * 从 classpath 读取文件内容（确保通过 UTF-8 解码）。
     */
    private static String readFromClasspath(String path) {
        try (InputStream in = PromptLoader.class.getClassLoader().getResourceAsStream(path)) {
            // A null stream means the resource is not on the classpath.
            if (in == null) {
                throw new RuntimeException(
                    "Prompt file not found: classpath:" + path
                    + "  Please ensure the file is placed in src/main/resources/" + path);
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so CRLF files come back with '\n' only and
                    // every non-empty result ends with a newline.
                    sb.append(line).append('\n');
                }
            }
            String content = sb.toString();
            LOG.info("[PromptLoader] Loaded: " + path + ", length=" + content.length());
            return content;
        } catch (RuntimeException e) {
            // Rethrown as is so the not-found message is not wrapped; checked I/O errors are
            // wrapped below instead.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to read prompt file: " + path, e);
        }
    }
}
