/*
 * Reports the outcome of a property write as a success flag, a message, and an optional map of
 * per-property errors. Three factories build the usual cases, and the setters allow each field to
 * be changed afterwards.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 属性设置结果 DTO
 */
@ApiModel
public class PropertyResult implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("单个属性级别的错误，key=属性名，value=错误原因")
    private Map<String, String> fieldErrors = Collections.emptyMap();

    public static PropertyResult success(String message) {
        PropertyResult r = new PropertyResult();
        r.success = true;
        r.message = message;
        return r;
    }

    public static PropertyResult fail(String message) {
        PropertyResult r = new PropertyResult();
        r.success = false;
        r.message = message;
        return r;
    }

    /**
     * Marks the result as failed while keeping per-property reasons. A null map becomes empty, so
     * partial("x", null) gives isSuccess false and an empty getFieldErrors.
     */
    public static PropertyResult partial(String message, Map<String, String> fieldErrors) {
        PropertyResult r = new PropertyResult();
        r.success = false;
        r.message = message;
        r.fieldErrors = fieldErrors != null ? fieldErrors : Collections.emptyMap();
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getFieldErrors() {
        // Guards against null a second time, so callers never need a null check even if the field
        // holds null.
        return fieldErrors != null ? fieldErrors : Collections.emptyMap();
    }

    public void setFieldErrors(Map<String, String> fieldErrors) {
        // Null is stored as an empty map, matching the field's initial value.
        this.fieldErrors = fieldErrors != null ? fieldErrors : Collections.emptyMap();
    }
}
