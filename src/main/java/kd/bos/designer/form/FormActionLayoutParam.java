/*
 * Holds the request body for laying out a form's card as a new page in a target application and
 * function group: the source form, target app and group IDs, page number and name, device type and
 * page type. Every field is a plain string with a getter and setter and is marked @NotBlank, so a
 * validator rejects a null, empty or whitespace-only value.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FormActionLayoutParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "源表单ID（被布局的卡片对应的 formId）", required = true)
    private String formId;

    @NotBlank
    @ApiParam(value = "目标应用ID", required = true)
    private String bizAppId;

    @NotBlank
    @ApiParam(value = "目标功能分组ID", required = true)
    private String bizUnitId;

    /**
     * Only non-blankness is declared here; the character, length and suffix rules in the
     * description are not checked by this class.
     */
    @NotBlank
    @ApiParam(value = "布局页面编码（规则同 UI 校验：字母/数字/下划线，长度≤25，不以下划线开头/结尾，不以 _devportal/_mob 结尾）", required = true)
    private String number;

    @NotBlank
    @ApiParam(value = "布局页面名称", required = true)
    private String name;

    @NotBlank
    @ApiParam(value = "设备类型：PC | Mobile（对应 UI 的 PC端 / 移动端单选）", required = true)
    private String deviceType;

    /**
     * The value is stored as given; nothing in this class forces it to Empty when deviceType is
     * Mobile.
     */
    @NotBlank
    @ApiParam(value = "页面类型：Empty（空白） | Inherit（继承）。选择 Mobile 时会被强制为 Empty（与 UI 行为一致）", required = true)
    private String pageType;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getBizUnitId() { return bizUnitId; }
    public void setBizUnitId(String bizUnitId) { this.bizUnitId = bizUnitId; }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

    public String getPageType() { return pageType; }
    public void setPageType(String pageType) { this.pageType = pageType; }
}
