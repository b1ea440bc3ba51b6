/*
 * One function group of an app as the list and get answers show it. The list answer nests the
 * groups into a tree through children; a group whose parent is blank or unknown is a root.
 */
package kd.bos.designer.app;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 功能分组信息
 *
 */
@ApiModel
public class AppUnitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("功能分组ID")
    private String id;

    /**
     * A primitive int, so a group whose sequence was never set reads as 0, not null.
     */
    @ApiParam("序号")
    private int seq;

    @ApiParam("编码")
    private String number;

    @ApiParam("名称")
    private String name;

    @ApiParam("描述")
    private String description;

    @ApiParam("应用ID")
    private String bizAppId;

    @ApiParam("上级功能分组ID")
    private String parentId;

    @ApiParam("分组类型")
    private String unitType;

    /**
     * Kept as a String rather than a boolean; the class neither checks its text nor compares it
     * with children, so the two can disagree.
     */
    @ApiParam("是否叶子节点")
    private String isLeaf;

    /**
     * Null until setChildren is called, so a group with no children may hold null rather than an
     * empty list.
     */
    @ApiParam("下级功能分组")
    private List<AppUnitInfo> children;

    public String getId() {
        return id;
    }

    /**
     * Every setter stores its argument unchanged; no field is checked for blank, length or format
     * here.
     */
    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Any value is accepted here, blank included; nothing in this class checks that the id names a
     * group of the same app.
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(String isLeaf) {
        this.isLeaf = isLeaf;
    }

    public List<AppUnitInfo> getChildren() {
        return children;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show through
     * getChildren.
     */
    public void setChildren(List<AppUnitInfo> children) {
        this.children = children;
    }
}
