/*
 * Request body for deleteRule. All three fields are @NotBlank, so validation rejects a request
 * missing the form number, rule type or rule ID before MetaRuleService.deleteRule receives it.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test_bill")
    private String formNumber;

    /**
     * Only non-blankness is checked. Whether the value is formRule or bizRule is not verified in
     * this class.
     */
    @NotBlank
    @ApiParam(value = "规则类型：formRule(界面规则) 或 bizRule(业务规则)", required = true, example = "formRule")
    private String ruleType;

    @NotBlank
    @ApiParam(value = "要删除的规则ID", required = true)
    private String ruleId;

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

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
