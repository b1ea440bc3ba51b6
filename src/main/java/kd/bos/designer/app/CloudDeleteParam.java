/*
 * Identifies the business cloud to delete, either by id or by number.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 删除业务云参数
 * <p>
 * - 优先使用 bizCloudId 定位业务云
 * - bizCloudId 为空时使用 bizCloudNumber
 */
@ApiModel
public class CloudDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields may be null, and nothing in this class checks that at least one is set; the
     * precedence between them only takes effect where the param is read.
     */
    @ApiParam(value = "业务云ID，与bizCloudNumber二选一，优先使用bizCloudId", example = "BCL123456")
    private String bizCloudId;

    @ApiParam(value = "业务云编码，与bizCloudId二选一", example = "test_cloud")
    private String bizCloudNumber;


    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizCloudNumber() {
        return bizCloudNumber;
    }

    public void setBizCloudNumber(String bizCloudNumber) {
        this.bizCloudNumber = bizCloudNumber;
    }
}
