/*
 * Validates a caller-supplied locale code against three supported values, and runs a supplier
 * under a temporarily switched request-context language. validateLocale returns null when the code
 * is blank or supported, so a caller can check it first and stop on a non-null failure.
 * executeWithLocale does not validate; it falls back to the current language when the code is
 * blank or unparsable, or when no request context exists.
 */
package kd.bos.designer.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;

public final class LocaleContextUtil {

    private static final Log logger = LogFactory.getLog(LocaleContextUtil.class);
    private static final String RES_MODULE = "bos-designer-ai";
    private static final Set<String> SUPPORTED_LOCALES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("zh_CN", "zh_TW", "en_US")));

    private LocaleContextUtil() {
    }

    /**
     * A null result means proceed. Only a non-blank unsupported code such as "fr_FR" produces a
     * PARAM_INVALID failure, and its localized message embeds that code through %1$s.
     */
    public static <T> CustomApiResult<T> validateLocale(String locale) {
        if (StringUtils.isBlank(locale)) {
            return null;
        }
        if (!SUPPORTED_LOCALES.contains(locale)) {
            return CustomApiResult.fail("PARAM_INVALID",
                    String.format(ResManager.loadKDString(
                            "不支持的语种: %1$s，支持: zh_CN, zh_TW, en_US", "LocaleContextUtil_0",
                            RES_MODULE), locale));
        }
        return null;
    }

    // Runs the action with the request context switched to the given language, restoring the original afterwards.
    public static <T> T executeWithLocale(String locale, Supplier<T> action) {
        if (StringUtils.isBlank(locale)) {
            return action.get();
        }
        Lang target;
        // Lang.valueOf throws for any name that is not an enum constant. That is caught and
        // logged, so a bad code runs the action in the current language instead of failing.
        try {
            target = Lang.valueOf(locale);
        } catch (IllegalArgumentException e) {
            logger.warn("无法解析语种枚举: {}, 降级为当前语种执行", locale);
            return action.get();
        }
        RequestContext ctx = RequestContext.get();
        if (ctx == null) {
            return action.get();
        }
        // The original language is captured before switching, and the finally block restores it
        // even when the action throws, so the shared request context is never left in the target
        // language.
        Lang original = ctx.getLang();
        try {
            ctx.setLang(target);
            return action.get();
        } finally {
            ctx.setLang(original);
        }
    }
}
