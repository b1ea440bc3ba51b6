/*
 * Collects the input for adding a group under an application. The app is named by id or number,
 * and the group by name, number and description. seq, isLeaf and parentUnitId place the group in
 * the tree. Values are stored unchecked, so the required markers, the either-or rule and the
 * isLeaf default are left to the consumer.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用分组创建参数
 *
 */
@ApiModel
public class AppUnitAddParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 应用ID（二选一，优先使用bizAppId）
     */
    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    /**
     * 应用编码（二选一，优先使用bizAppId）
     */
    @ApiParam(value = "应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

    /**
     * 名称
     */
    @ApiParam(value = "名称（必填）", required = true)
    private String name;

    /**
     * 编码
     */
    @ApiParam(value = "编码（必填）", required = true)
    private String number;

    /**
     * 描述
     */
    @ApiParam(value = "描述（必填）", required = true)
    private String description;

    /**
     * 序号
     */
    @ApiParam(value = "序号（必填）")
    private Integer seq;

    /**
     * 是否叶子节点: true/false，默认true
     */
    @ApiParam(value = "是否叶子节点: true/false，默认true")
    private String isLeaf;

    /**
     * 上级分组ID
     */
    @ApiParam(value = "上级分组ID")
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

    /**
     * seq is an Integer, so an omitted value is null rather than 0. Unboxing it to int without a
     * null check throws NullPointerException.
     */
    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getIsLeaf() {
        return isLeaf;
    }

    /**
     * isLeaf is text, not a boolean, and null stands for the documented default of true.
     * Boolean.parseBoolean reads null as false, and any text other than a case-insensitive "true"
     * as false too, so a consumer must handle null explicitly to keep that default.
     */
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
