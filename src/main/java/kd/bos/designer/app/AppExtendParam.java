/*
 * Describes a request to extend an existing application. bizAppId or bizAppNumber picks the source
 * app, and the remaining fields optionally override the new app's cloud, name, number and
 * description. Every field may be null. The fallbacks stated in the annotations, such as the
 * source app's cloud or the source name plus "_ext", are not applied by this class, which only
 * stores and returns values.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用扩展参数
 * 用于基于原应用扩展出一个相关联的扩展应用
 */
@ApiModel
public class AppExtendParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 被扩展的原应用ID（二选一，优先使用bizAppId）
     */
    @ApiParam(value = "被扩展的原应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    /**
     * 被扩展的原应用编码（二选一，优先使用bizAppId）
     */
    @ApiParam(value = "被扩展的原应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

    /**
     * 扩展应用所属业务云ID（可选，默认同原应用）
     */
    @ApiParam(value = "扩展应用所属业务云ID（可选，默认同原应用）", example = "BCL123456")
    private String bizCloudId;

    /**
     * 扩展应用所属业务云编码（可选，默认同原应用）
     */
    @ApiParam(value = "扩展应用所属业务云编码（可选，默认同原应用）", example = "kdec_cloud")
    private String bizCloudNumber;

    /**
     * 扩展应用名称（可选，默认"原应用名_ext"）
     */
    @ApiParam(value = "扩展应用名称（可选，默认\"原应用名_ext\"）", example = "测试应用_ext")
    private String name;

    /**
     * 扩展应用编码（可选，自动生成）
     */
    @ApiParam(value = "扩展应用编码（可选，自动生成）", example = "test_app_ext")
    private String number;

    /**
     * 扩展应用描述
     */
    @ApiParam(value = "扩展应用描述", example = "这是一个扩展应用")
    private String description;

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

    public String getBizCloudId() {
        return bizCloudId;
    }

    /**
     * bizCloudId and bizCloudNumber are independent here: setting one does not clear the other, so
     * a caller can send both, and the consumer decides which wins.
     */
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

    public String getNumber() {
        return number;
    }

    /**
     * A null number leaves code generation to the consumer, as the annotation states. A non-null
     * value is passed through untouched, with no format check.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
