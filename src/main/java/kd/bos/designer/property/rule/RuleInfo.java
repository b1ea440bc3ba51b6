/*
 * Response model describing one existing rule: its ID, type, descriptions, condition, trigger
 * field, owning item and sequence number. It is plain bean state with no logic and no validation
 * annotations, filled in through setters by whoever builds it.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("规则ID")
    private String ruleId;

    @ApiParam("规则类型：formRule / bizRule")
    private String ruleType;

    @ApiParam("规则描述")
    private String description;

    @ApiParam("条件设置描述")
    private String preDescription;

    /**
     * This is a primitive boolean, unlike the boxed Boolean in the request params. An instance
     * whose setter is never called reports false, not null.
     */
    @ApiParam("是否启用")
    private boolean enabled;

    @ApiParam("触发字段")
    private String triggerField;

    /**
     * This holds the ID of the control or entity the rule is attached to, the same kind of value
     * RuleAddParam accepts as itemId.
     */
    @ApiParam("所属控件/实体ID")
    private String itemId;

    @ApiParam("前置条件表达式")
    private String preCondition;

    /**
     * This is a primitive int, so an unset sequence reads as 0. A value of 0 therefore cannot be
     * told apart from "not assigned".
     */
    @ApiParam("规则序号")
    private int seq;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTriggerField() {
        return triggerField;
    }

    public void setTriggerField(String triggerField) {
        this.triggerField = triggerField;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
