/*
 * Request body for adding several rules in one call: one form number that all rules share, plus
 * the list of rule parameters. Bean validation annotations require a non-blank form number and a
 * non-empty list.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BatchRuleAddParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码（所有规则共用）", required = true, example = "test_bill")
    private String formNumber;

    @NotEmpty
    @ApiParam(value = "待添加的规则参数列表（上限100条）", required = true)
    private List<RuleAddParam> rules;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public List<RuleAddParam> getRules() {
        return rules;
    }

    public void setRules(List<RuleAddParam> rules) {
        this.rules = rules;
    }
}
