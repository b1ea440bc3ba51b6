/*
 * Serializable API model that reports whether an action may run and, if not, why. The factories
 * pair available=true with a null reason, and available=false with the given reason.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ActionAvailability implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否可用")
    private boolean available;

    @ApiParam("不可用原因，可用时为null")
    private String reason;

    public static ActionAvailability available() {
        ActionAvailability result = new ActionAvailability();
        result.available = true;
        return result;
    }

    /**
     * The reason is stored as given, so a null argument gives an unavailable result with no
     * reason.
     */
    public static ActionAvailability unavailable(String reason) {
        ActionAvailability result = new ActionAvailability();
        result.available = false;
        result.reason = reason;
        return result;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Setters do not keep that pairing; setAvailable(true) leaves any earlier reason in place.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
