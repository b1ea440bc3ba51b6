/*
 * Holds the DeepSeek chat settings (API key, model name and endpoint URL) as one lazily created,
 * process-wide instance. The constructor calls reload, which sets the model and URL to the class
 * defaults and logs them. Both context singletons read the three values through the getters when
 * they build their DeepSeek clients.
 */
package kd.bos.designer.ai.config;

import java.util.logging.Logger;

/**
 * DeepSeek API 配置。
 */
public class AcceleratorConfig {

    private static final Logger LOG = Logger.getLogger(AcceleratorConfig.class.getName());
    private static final String ENV_DEEPSEEK_API_KEY = "DEEPSEEK_API_KEY";

    private static final String DEFAULT_DEEPSEEK_MODEL = "deepseek-chat";
    private static final String DEFAULT_API_URL = "https://api.deepseek.com/chat/completions";

    /**
     * Volatile so that the double-checked creation in getInstance hands a fully constructed object
     * to threads that skip the lock.
     */
    private static volatile AcceleratorConfig instance;

    private String deepSeekApiKey;
    private String deepSeekModel;
    private String deepSeekApiUrl;

    private AcceleratorConfig() {
        reload();
    }

    public static AcceleratorConfig getInstance() {
        if (instance == null) {
            synchronized (AcceleratorConfig.class) {
                if (instance == null) {
                    instance = new AcceleratorConfig();
                }
            }
        }
        return instance;
    }

    public void reload() {
        deepSeekModel = DEFAULT_DEEPSEEK_MODEL;
        deepSeekApiUrl = DEFAULT_API_URL;
        // The key is logged only as a mask or as NULL, so its value never reaches the log.
        LOG.info("[AcceleratorConfig] apiKey=" + (deepSeekApiKey != null ? "***" : "NULL") + ", model=" + deepSeekModel + ", url=" + deepSeekApiUrl);
    }

    /**
     * 尝试通过 Cosmic 系统参数服务查询指定参数。
     * 如果系统参数类不存在或查询失败，返回 null。
     */
    private String tryGetCosmicSystemParam(String key) {
        try {
            Class<?> clz = Class.forName("kd.bos.servicehelper.sys.SystemPropertyServiceHelper");
            Object val = clz.getMethod("getProperty", String.class).invoke(null, key);
            return val != null ? val.toString() : null;
        } catch (Exception e) {
            // 非 Cosmic 环境或类不存在，静默跳过
            return null;
        }
    }

    public String getDeepSeekApiKey() { return deepSeekApiKey; }
    public String getDeepSeekModel() { return deepSeekModel; }
    public String getDeepSeekApiUrl() { return deepSeekApiUrl; }
}
