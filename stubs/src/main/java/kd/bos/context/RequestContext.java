/*
 * Stand-in for the host platform's request context: one per thread, filled from the settings
 * context.userId (default 1001), context.userName (admin), context.lang (zh_CN); the gateway
 * stand-in starts each request with a fresh one.
 */
package kd.bos.context;

import kd.bos.config.StandInSettings;
import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final long userId = Long.parseLong(StandInSettings.get("context.userId", "1001"));
    private final String userName = StandInSettings.get("context.userName", "admin");
    private Lang lang = Lang.valueOf(StandInSettings.get("context.lang", "zh_CN"));

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Starts a fresh context on this thread, as the host does for each request. */
    public static void reset() {
        CURRENT.remove();
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
