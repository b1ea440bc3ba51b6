/*
 * Request body for removing one function group. It names the owning application by either its ID
 * or its code, names the group by unitId, and passes these values to the service through plain
 * getters and setters.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AppUnitDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

    /**
     * Marked required only through the API model metadata, and the field itself has no
     * javax.validation constraint.
     */
    @ApiParam(value = "功能分组ID（必填）", required = true)
    private String unitId;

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

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
