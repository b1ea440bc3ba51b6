/*
 * Optional filter for the function listing: an exact group ID and a case-insensitive keyword. A
 * null parameter object or blank fields mean no filtering.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FunctionListParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "分组ID过滤，为空返回全部分组。可选值：Common（通用函数）、Math（数学函数）、String（字符串函数）、DateTime（时间函数）、Set（集合函数）、JudgeNull（为空判断函数）、NullJudge（空值函数）、MultiSelectBaseData（多选基础资料函数）、Bill（单据函数）等", example = "Math")
    private String groupId;

    /**
     * Matched as a lower-cased substring against the function ID, name, definition and locale
     * description. A match in any one field keeps the function.
     */
    @ApiParam(value = "搜索关键字，按函数名称、函数标识、函数定义或函数描述模糊匹配，为空返回全部", example = "ROUND")
    private String keyword;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
}
