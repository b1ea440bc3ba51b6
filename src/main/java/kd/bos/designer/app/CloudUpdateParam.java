/*
 * Carries the input for updateCloud in CloudService. bizCloudId or bizCloudNumber locates the
 * cloud, and the id is used whenever it is non-blank. Each remaining field left null keeps its
 * stored value. Name is the only field that, when present, must not be blank; the others are
 * written as given. There is no number field, so a cloud's number cannot be changed through this
 * type.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 业务云更新参数实体。
 * <p>
 * 定义修改业务云所需的输入字段，用于PATCH语义（null表示不修改）。
 *
 */
@ApiModel
public class CloudUpdateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Taken as is without checking that it exists; a wrong id surfaces as CLOUD_NOT_FOUND when the
     * record is loaded.
     */
    @ApiParam(value = "业务云ID，与bizCloudNumber二选一（必填其一），优先使用bizCloudId", example = "BCL123456")
    private String bizCloudId;

    /**
     * Consulted only when bizCloudId is blank, through a lookup on the number field.
     */
    @ApiParam(value = "业务云编码，与bizCloudId二选一", example = "test_cloud")
    private String bizCloudNumber;

    @ApiParam(value = "业务云名称（null表示不修改）", example = "测试云")
    private String name;

    @ApiParam(value = "业务云描述（null表示不修改）", example = "这是一个测试业务云")
    private String description;

    /**
     * Integer rather than int, so that null can mean no change.
     */
    @ApiParam(value = "业务云序号（null表示不修改）", example = "10")
    private Integer sequence;

    @ApiParam(value = "业务云图标URL（null表示不修改）", example = "images/pc/cardbackground/cloud_pingtai.png")
    private String image;

    @ApiParam(value = "业务云类型（null表示不修改）", example = "")
    private String type;

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizCloudNumber() {
        return bizCloudNumber;
    }

    public void setBizCloudNumber(String bizCloudNumber) {
        this.bizCloudNumber = bizCloudNumber;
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

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
