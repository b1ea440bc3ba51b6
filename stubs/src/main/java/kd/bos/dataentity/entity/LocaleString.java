/*
 * Stand-in for the host platform: a text with one value per language (locale id -> text). The
 * one-argument constructor and setLocaleValue write the current request language; getLocaleValue
 * and toString read it, falling back to zh_CN and then to any value.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, Object> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> ls.put(k, v == null ? null : String.valueOf(v)));
        }
        return ls;
    }

    private static String currentLang() {
        Lang lang = Lang.get();
        return lang == null ? "zh_CN" : lang.name();
    }

    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get("zh_CN");
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
