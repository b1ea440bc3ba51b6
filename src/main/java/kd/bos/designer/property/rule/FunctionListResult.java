/*
 * Response of the function listing. success() creates it with the non-empty groups and the number
 * of functions they hold; fail() creates it with an error message.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FunctionListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("函数分组列表（按分组组织，每个分组下包含函数列表）")
    private List<FunctionGroupInfo> groups;

    @ApiParam("函数总数")
    private int totalCount;

    /**
     * The message stays null on success. totalCount is taken as the caller counted it and should
     * equal the number of functions across the given groups.
     */
    public static FunctionListResult success(List<FunctionGroupInfo> groups, int totalCount) {
        FunctionListResult r = new FunctionListResult();
        r.success = true;
        r.groups = groups;
        r.totalCount = totalCount;
        return r;
    }

    /**
     * Leaves groups null and totalCount at zero, so clients must check success before reading
     * groups.
     */
    public static FunctionListResult fail(String message) {
        FunctionListResult r = new FunctionListResult();
        r.success = false;
        r.message = message;
        return r;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<FunctionGroupInfo> getGroups() { return groups; }
    public void setGroups(List<FunctionGroupInfo> groups) { this.groups = groups; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
}
