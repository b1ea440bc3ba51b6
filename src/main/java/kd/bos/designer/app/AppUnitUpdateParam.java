/*
 * Request body for a partial update of one function group. Apart from the application reference
 * and the required unitId, every field follows the rule that null means keep the stored value. For
 * that reason the bean holds only object types, and the caller sends just the fields it wants to
 * change.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AppUnitUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

    @ApiParam(value = "功能分组ID（必填）", required = true)
    private String unitId;

    @ApiParam("名称，null表示不修改")
    private String name;

    @ApiParam("编码，null表示不修改")
    private String number;

    @ApiParam("描述，null表示不修改")
    private String description;

    /**
     * A boxed Integer rather than an int, so an absent sequence stays null and is not read as 0.
     */
    @ApiParam("序号，null表示不修改")
    private Integer seq;

    /**
     * Held as a String, expected to be "true" or "false", so that null can mean no change. This
     * class does not parse or check the text.
     */
    @ApiParam("是否叶子节点: true/false，null表示不修改")
    private String isLeaf;

    /**
     * Null leaves the current parent as it is. Any other value is passed on as the new parent
     * group's ID with no checks in this class.
     */
    @ApiParam("上级分组ID，null表示不修改")
    private String parentUnitId;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(String isLeaf) {
        this.isLeaf = isLeaf;
    }

    public String getParentUnitId() {
        return parentUnitId;
    }

    public void setParentUnitId(String parentUnitId) {
        this.parentUnitId = parentUnitId;
    }
}
