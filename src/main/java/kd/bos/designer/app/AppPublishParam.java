/*
 * Names the application to enable or disable, by id or by number, together with the action to
 * perform, as a serializable open API bean.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用启用/禁用参数
 *
 */
@ApiModel
public class AppPublishParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 应用ID（二选一，优先使用bizAppId）
     */
    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    /**
     * 应用编码（二选一，优先使用bizAppId）
     */
    @ApiParam(value = "应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

    /**
     * 操作: enable启用, disable禁用
     */
    @ApiParam(value = "操作: enable启用, disable禁用", example = "enable")
    private String action;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getAction() {
        return action;
    }

    /**
     * The action is free text. Only "enable" and "disable" are documented, and since nothing is
     * checked here, any other value or null reaches the consumer unchanged.
     */
    public void setAction(String action) {
        this.action = action;
    }
}
