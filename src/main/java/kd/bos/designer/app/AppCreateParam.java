/*
 * Carries the input for creating an application as a serializable bean, whose @ApiModel and
 * @ApiParam annotations describe each field to the open API layer. Every field is a String,
 * including the numeric-looking codes such as visible and openType, so callers pass "1" or "0" as
 * text and null marks an omitted value. The class only stores and returns values. The either-or
 * rule for the business cloud, the required markers and the defaults stated in the annotations are
 * not checked here, so whatever consumes the bean must apply them.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 创建应用参数
 *
 */
@ApiModel
public class AppCreateParam implements Serializable {

    /**
     * Fixed at 1L so serialized instances stay readable; changing it makes previously serialized
     * forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 业务云ID（二选一，优先使用bizCloudId）
     */
    @ApiParam(value = "业务云ID，与bizCloudNumber二选一，优先使用bizCloudId", example = "BCL123456")
    private String bizCloudId;

    /**
     * 业务云编码（二选一，优先使用bizCloudId）
     */
    @ApiParam(value = "业务云编码，与bizCloudId二选一", example = "kdec_cloud")
    private String bizCloudNumber;

    /**
     * 应用名称
     */
    @ApiParam(value = "应用名称（必填）", required = true, example = "测试应用")
    private String name;

    /**
     * 应用编码
     */
    @ApiParam(value = "应用编码（必填）", required = true, example = "test_app")
    private String number;

    /**
     * 应用描述
     */
    @ApiParam(value = "应用描述", example = "这是一个测试应用")
    private String description;

    /**
     * 可见性: 1可见, 0不可见
     */
    @ApiParam(value = "可见性: 1可见, 0不可见, 默认1", example = "1")
    private String visible;

    /**
     * 打开方式: 0新页签, 1新窗口, 2模态框
     */
    @ApiParam(value = "打开方式: 0新页签, 1新窗口, 2模态框", example = "0")
    private String openType;

    /**
     * 外部链接地址(openType=1时)
     */
    @ApiParam(value = "外部链接地址(openType=1时)", example = "https://example.com")
    private String homeURL;

    /**
     * 首页表单编码(openType=0时)
     */
    @ApiParam(value = "首页表单编码(openType=0时)", example = "kdec_main_form")
    private String mainFormNumber;

    /**
     * 应用图标URL
     */
    @ApiParam(value = "应用图标URL", example = "https://example.com/icon.png")
    private String iconUrl;

    /**
     * 应用版本号，不指定则自动取平台版本
     */
    @ApiParam(value = "应用版本号，不指定则自动取平台版本", example = "8.0.1.0")
    private String version;

    /**
     * 数据库分库编码
     * <p>
     * 通过 /ai-meta/app/listDbInstances 查询可用分库列表。
     * </p>
     */
    @ApiParam(value = "数据库分库编码（通过 /ai-meta/app/listDbInstances 查询可用分库）", example = "secd")
    private String dbroute;

    /**
     * Both bizCloudId and bizCloudNumber can hold values at once. Per the annotation the id takes
     * precedence, so a consumer should read this getter first and fall back to the number only
     * when it returns null.
     */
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

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getOpenType() {
        return openType;
    }

    /**
     * The open type decides which target field applies: homeURL for "1" and mainFormNumber for
     * "0". Neither setter clears the other field, so a request may carry both.
     */
    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    public String getMainFormNumber() {
        return mainFormNumber;
    }

    public void setMainFormNumber(String mainFormNumber) {
        this.mainFormNumber = mainFormNumber;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A null version stays null here; the fallback to the platform version described in the
     * annotation happens wherever this bean is consumed.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getDbroute() {
        return dbroute;
    }

    public void setDbroute(String dbroute) {
        this.dbroute = dbroute;
    }
}
