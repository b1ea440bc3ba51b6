/* Stand-in for the host platform: new ids for data rows. */
package kd.bos.servicehelper;

import java.security.SecureRandom;

public final class DBServiceHelper {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private DBServiceHelper() {
    }

    /** A new 13-character id that starts with a digit. */
    public static String genStringId() {
        StringBuilder sb = new StringBuilder().append(1 + RANDOM.nextInt(9));
        for (int i = 0; i < 12; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
