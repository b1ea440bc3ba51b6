/* Stand-in for the host platform: the current developer (ISV), the same one ISVService gives. */
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;
import kd.bos.isv.ISVService;

public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
