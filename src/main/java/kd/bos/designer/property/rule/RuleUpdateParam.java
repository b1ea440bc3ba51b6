/*
 * Request body for updateRule. It identifies the rule by form number, rule type and rule ID, all
 * @NotBlank, and carries the new content in optional fields. Unlike RuleAddParam it has no itemId
 * or mountPoint, so the rule's location is not changed through this object. preDescription is also
 * optional here rather than required.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test_bill")
    private String formNumber;

    @NotBlank
    @ApiParam(value = "规则类型：formRule(界面规则) 或 bizRule(业务规则)", required = true, example = "formRule")
    private String ruleType;

    /**
     * The rule ID must be non-blank for validation to pass. Whether it names an existing rule is
     * checked only by the service, which reports a failure as UPDATE_RULE_FAIL.
     */
    @NotBlank
    @ApiParam(value = "要修改的规则ID", required = true)
    private String ruleId;

    /**
     * None of the content fields from here on are validated. Any of them may be null, and how null
     * is treated is decided by MetaRuleService.updateRule, not by this class.
     */
    @ApiParam("规则描述")
    private String description;

    @ApiParam("条件设置描述")
    private String preDescription;

    @ApiParam("前置条件表达式")
    private String preCondition;

    @ApiParam("触发字段")
    private String triggerField;

    /**
     * This is boxed, so an omitted value stays null instead of becoming false. The service can
     * therefore tell "not sent" apart from an explicit false.
     */
    @ApiParam("是否启用")
    private Boolean enabled;

    /**
     * These are untyped action maps, as in RuleAddParam. Their shape is not checked here, and null
     * and empty lists both pass validation. falseActions works the same way.
     */
    @ApiParam("条件成立时执行的动作列表")
    private List<Map<String, Object>> trueActions;

    @ApiParam("条件不成立时执行的动作列表")
    private List<Map<String, Object>> falseActions;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreDescription() {
        return preDescription;
    }

    public void setPreDescription(String preDescription) {
        this.preDescription = preDescription;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getTriggerField() {
        return triggerField;
    }

    public void setTriggerField(String triggerField) {
        this.triggerField = triggerField;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public List<Map<String, Object>> getTrueActions() {
        return trueActions;
    }

    public void setTrueActions(List<Map<String, Object>> trueActions) {
        this.trueActions = trueActions;
    }

    public List<Map<String, Object>> getFalseActions() {
        return falseActions;
    }

    public void setFalseActions(List<Map<String, Object>> falseActions) {
        this.falseActions = falseActions;
    }
}
