/*
 * Holds the DeepSeek chat settings (API key, model name and endpoint URL) as one lazily created,
 * process-wide instance. The constructor calls reload, which sets the model to the class default,
 * reads the key and the URL from the system parameter or else the environment variable of the same
 * name (the URL defaulting to the class default) and logs them. Both context singletons read the
 * three values through the getters when they build their DeepSeek clients.
 */
package kd.bos.designer.ai.config;

import java.util.logging.Logger;

/**
 * DeepSeek API 配置。
 */
public class AcceleratorConfig {

    private static final Logger LOG = Logger.getLogger(AcceleratorConfig.class.getName());
    private static final String ENV_DEEPSEEK_API_KEY = "DEEPSEEK_API_KEY";
    private static final String ENV_DEEPSEEK_API_URL = "DEEPSEEK_API_URL";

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
        deepSeekApiKey = getParam(ENV_DEEPSEEK_API_KEY, null);
        deepSeekApiUrl = getParam(ENV_DEEPSEEK_API_URL, DEFAULT_API_URL);
        // The key is logged only as a mask or as NULL, so its value never reaches the log.
        LOG.info("[AcceleratorConfig] apiKey=" + (deepSeekApiKey != null ? "***" : "NULL") + ", model=" + deepSeekModel + ", url=" + deepSeekApiUrl);
    }

    /**
     * 先查系统参数，再查同名环境变量，都为空时返回默认值。
     */
    private String getParam(String key, String defaultValue) {
        String val = tryGetCosmicSystemParam(key);
        if (val == null || val.isEmpty()) val = System.getenv(key);
        return val == null || val.isEmpty() ? defaultValue : val;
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
