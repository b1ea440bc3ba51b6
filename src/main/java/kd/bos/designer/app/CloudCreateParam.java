/*
 * Holds the request body for creating a business cloud; the annotations only describe the fields,
 * and the class stores whatever the setters receive.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 新增业务云参数
 * <p>
 * 必填字段：name（业务云名称）、number（业务云编码）、type（业务云类型）
 */
@ApiModel
public class CloudCreateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The required flags and the format rule on number are documentation only in this class; no
     * setter checks them, and null is accepted.
     */
    @ApiParam(value = "业务云名称（必填）", required = true, example = "测试云")
    private String name;

    @ApiParam(value = "业务云编码（必填），由字母、数字或下划线组成，不能以下划线开头或结尾，长度不超过20", required = true, example = "test_cloud")
    private String number;

    @ApiParam(value = "业务云描述", example = "这是一个测试业务云")
    private String description;

    /**
     * Integer rather than int, so an omitted sequence stays null and can be told apart from an
     * explicit 0.
     */
    @ApiParam(value = "业务云序号，不指定则自动取最大序号+1", example = "10")
    private Integer sequence;

    @ApiParam(value = "业务云图标URL", example = "images/pc/cardbackground/cloud_pingtai.png")
    private String image;

    /**
     * Kept as free text; this class checks neither emptiness nor any set of allowed values,
     * despite the required flag.
     */
    @ApiParam(value = "业务云类型（必填，对齐 BizCloudPlugin.beforeClick 中 type 非空校验）", required = true, example = "")
    private String type;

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
