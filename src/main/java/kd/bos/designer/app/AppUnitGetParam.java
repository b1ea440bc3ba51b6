/*
 * Request body for reading one function group, with the same shape as the delete request: an
 * application reference by ID or code plus the group's unitId, held in a serializable bean with no
 * logic of its own.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AppUnitGetParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both application fields may be set at once. The annotation says the ID takes precedence, and
     * nothing in this class decides between them.
     */
    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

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
