/*
 * Immutable-style result of a single-rule operation. The static factories set the success flag,
 * message and optional rule ID, and the controller branches on isSuccess to choose between a
 * success wrapper and an error code.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("提示信息")
    private String message;

    @ApiParam("规则ID")
    private String ruleId;

    /**
     * The constructor is private, so instances come only from the factories. fail and the
     * one-argument success always leave ruleId null, and no setters exist to change it later.
     */
    private RuleResult(boolean success, String message, String ruleId) {
        this.success = success;
        this.message = message;
        this.ruleId = ruleId;
    }

    public static RuleResult success(String message, String ruleId) {
        return new RuleResult(true, message, ruleId);
    }

    public static RuleResult success(String message) {
        return new RuleResult(true, message, null);
    }

    public static RuleResult fail(String message) {
        return new RuleResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getRuleId() {
        return ruleId;
    }
}
