/*
 * Result envelope that the list service call returns and that is passed unchanged into the API
 * success response. The two factories fill disjoint sets of fields. The public setters and the
 * implicit no-argument constructor let a serializer rebuild or adjust an instance.
 */
package kd.bos.designer.app;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AppUnitListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("应用ID")
    private String bizAppId;

    @ApiParam("功能分组列表")
    private List<AppUnitInfo> units;

    /**
     * Leaves errorCode and message null, so a successful response carries only the flag, the
     * application ID and the list. The list is stored by reference as given and is not copied.
     */
    public static AppUnitListResult success(String bizAppId, List<AppUnitInfo> units) {
        AppUnitListResult result = new AppUnitListResult();
        result.success = true;
        result.bizAppId = bizAppId;
        result.units = units;
        return result;
    }

    /**
     * Leaves bizAppId and units null, so a caller that reads getUnits after a failure gets null
     * rather than an empty list.
     */
    public static AppUnitListResult fail(String errorCode, String message) {
        AppUnitListResult result = new AppUnitListResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public List<AppUnitInfo> getUnits() {
        return units;
    }

    public void setUnits(List<AppUnitInfo> units) {
        this.units = units;
    }
}
