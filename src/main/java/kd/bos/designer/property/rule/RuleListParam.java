/*
 * Request body for listRules. formNumber must be non-blank, and ruleType is an optional filter
 * that the controller passes unchanged to MetaRuleService.listRules.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleListParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test_bill")
    private String formNumber;

    /**
     * No validation is applied here. Per its docs, null returns rules of every type, and any other
     * value is interpreted by the service.
     */
    @ApiParam(value = "规则类型过滤：formRule / bizRule，null 返回全部", example = "formRule")
    private String ruleType;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }
}
