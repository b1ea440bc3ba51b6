/* Stand-in for the host platform: a random 8-character id. */
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {

    private Uuid8() {
    }

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
