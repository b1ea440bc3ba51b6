/*
 * One function group of the function listing: the group's id, name and display order, and the
 * functions of the group that passed the listing's filters, in seq order.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FunctionGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("分组ID（如 Common、Math、String、DateTime）")
    private String groupId;

    @ApiParam("分组名称（多语言）")
    private String groupName;

    @ApiParam("显示顺序")
    private int seq;

    @ApiParam("分组下的函数列表")
    private List<FunctionInfo> functions;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public List<FunctionInfo> getFunctions() { return functions; }
    public void setFunctions(List<FunctionInfo> functions) { this.functions = functions; }
}
