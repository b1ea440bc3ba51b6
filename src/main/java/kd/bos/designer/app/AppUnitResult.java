/*
 * Outcome of adding, updating or deleting a function group: the group's id and number on success
 * (delete reports no number), or an error code and message on failure.
 */
package kd.bos.designer.app;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 功能分组操作结果
 *
 */
@ApiModel
public class AppUnitResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    @ApiParam("功能分组ID")
    private String unitId;

    @ApiParam("功能分组编码")
    private String number;

    public static AppUnitResult success(String unitId, String number) {
        AppUnitResult result = new AppUnitResult();
        result.setSuccess(true);
        result.unitId = unitId;
        result.number = number;
        return result;
    }

    public static AppUnitResult fail(String errorCode, String message) {
        AppUnitResult result = new AppUnitResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getNumber() {
        return number;
    }
}
