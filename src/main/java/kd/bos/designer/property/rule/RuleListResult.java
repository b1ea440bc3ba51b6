/*
 * Response of the rule listing. success() carries the rules found on the form, form rules before
 * business rules, and their count; fail() carries an error message and no list.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RuleListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("规则列表")
    private List<RuleInfo> rules;

    @ApiParam("规则总数")
    private int total;

    /**
     * The list is stored as given; total is its size, or zero for a null list.
     */
    public static RuleListResult success(List<RuleInfo> rules) {
        RuleListResult r = new RuleListResult();
        r.success = true;
        r.rules = rules;
        r.total = rules != null ? rules.size() : 0;
        return r;
    }

    /**
     * Leaves rules null and total at zero, so clients must check success before reading rules.
     */
    public static RuleListResult fail(String message) {
        RuleListResult r = new RuleListResult();
        r.success = false;
        r.message = message;
        return r;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<RuleInfo> getRules() { return rules; }
    public void setRules(List<RuleInfo> rules) { this.rules = rules; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
}
