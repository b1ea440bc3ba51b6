/*
 * Common status of the app, cloud and list results: whether the operation succeeded and, when it
 * did not, the error code and message. Subclasses fill these through their success and fail
 * factories.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用类操作结果基类
 *
 */
@ApiModel
public class BaseAppResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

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
}
