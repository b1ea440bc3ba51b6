/*
 * Identifies the application to delete, by id or by number, in a serializable bean for the open
 * API layer. Both getters return exactly what was set, and choosing bizAppId over bizAppNumber
 * when both are present is left to the consumer.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 删除应用参数
 *
 */
@ApiModel
public class AppDeleteParam implements Serializable {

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
}
