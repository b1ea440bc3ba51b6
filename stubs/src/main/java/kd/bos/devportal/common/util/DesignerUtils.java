/*
 * Stand-in for the host platform: designer constants. ISV_LIST holds the developers whose
 * elements extensions may lock; the stand-in locks no platform element, so none.
 */
package kd.bos.devportal.common.util;

import java.util.Collections;
import java.util.List;

public final class DesignerUtils {

    public static final List<String> ISV_LIST = Collections.emptyList();

    private DesignerUtils() {
    }
}
