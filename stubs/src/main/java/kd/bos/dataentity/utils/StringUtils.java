/* Stand-in for the host platform: the string helpers the project calls. */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** For a value of any type: true when it is not null and its text is not blank. */
    public static boolean isNotBlank(Object o) {
        return o != null && !isBlank(o.toString());
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** For a value of any type: blank when null or its text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }
}
