/*
 * Reports the outcome of a business cloud operation, adding the cloud's id, number and name to the
 * inherited success flag, error code and message. Instances are built through the static
 * factories.
 */
package kd.bos.designer.app;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 业务云操作结果
 */
@ApiModel
public class CloudResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    @ApiParam("业务云ID")
    private String cloudId;

    @ApiParam("业务云编码")
    private String cloudNumber;

    @ApiParam("业务云名称")
    private String cloudName;

    /**
     * Leaves cloudName null; only the three-argument overload also fills the name.
     */
    public static CloudResult success(String cloudId, String cloudNumber) {
        CloudResult result = new CloudResult();
        result.setSuccess(true);
        result.cloudId = cloudId;
        result.cloudNumber = cloudNumber;
        return result;
    }

    public static CloudResult success(String cloudId, String cloudNumber, String cloudName) {
        CloudResult result = new CloudResult();
        result.setSuccess(true);
        result.cloudId = cloudId;
        result.cloudNumber = cloudNumber;
        result.cloudName = cloudName;
        return result;
    }

    /**
     * Sets no id, number or name, so those getters return null on a failed result, and reading
     * them means something only after checking the success flag.
     */
    public static CloudResult fail(String errorCode, String message) {
        CloudResult result = new CloudResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
