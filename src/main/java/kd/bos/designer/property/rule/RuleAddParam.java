/*
 * Request body for adding one rule to a form's metadata, bound from the request and checked by
 * Bean Validation before MetaRuleApiController.addRule passes it to MetaRuleService. Only
 * formNumber, ruleType and preDescription are required (@NotBlank). Every other field is optional,
 * plain getter/setter state that the service reads.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleAddParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "test_bill")
    private String formNumber;

    /**
     * Only non-blankness is enforced. The two documented values, formRule and bizRule, are not
     * checked in this class, so any other non-blank text passes validation.
     */
    @NotBlank
    @ApiParam(value = "规则类型：formRule(界面规则) 或 bizRule(业务规则)", required = true, example = "formRule")
    private String ruleType;

    /**
     * Neither itemId nor mountPoint is required here. A request with both left blank still passes
     * validation, and resolving the target is left to the service, which uses mountPoint when
     * itemId is empty according to the parameter docs.
     */
    @ApiParam(value = "目标控件/实体的实际 ID。修改路径必填（从 getFormSchema 获取）；建模路径可不传（由后端根据 mountPoint 解析）", example = "5OZ/3YXL34SO")
    private String itemId;

    @ApiParam(value = "挂载点实体编码（如 uhyl_aireqdecomp_po 表示单头，uhyl_aireqdecomp_po_e 表示分录）。当 itemId 为空时，后端根据此字段解析出实际 ID", example = "uhyl_aireqdecomp_po")
    private String mountPoint;

    @ApiParam(value = "规则描述", example = "当金额大于1000时锁定审批人字段")
    private String description;

    /**
     * This field is required even though preCondition is optional. A request with a description of
     * the condition but no expression still validates.
     */
    @NotBlank
    @ApiParam(value = "条件设置描述", required = true, example = "金额 > 1000")
    private String preDescription;

    @ApiParam(value = "前置条件表达式", example = "")
    private String preCondition;

    @ApiParam(value = "触发字段", example = "")
    private String triggerField;

    /**
     * The boxed Boolean keeps an omitted value as null rather than false. The documented default
     * of true is not applied anywhere in this class.
     */
    @ApiParam(value = "是否启用，默认true", example = "true")
    private Boolean enabled;

    /**
     * Actions arrive as untyped maps. The ActionType key is only documented, not checked here, and
     * a null or empty list passes validation. The same holds for falseActions.
     */
    @ApiParam("条件成立时执行的动作列表，每个元素至少包含ActionType字段")
    private List<Map<String, Object>> trueActions;

    @ApiParam("条件不成立时执行的动作列表，每个元素至少包含ActionType字段")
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

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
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
