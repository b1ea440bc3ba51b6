/*
 * Flat, serializable description of one expression function as returned by the function listing.
 * The listing service fills it field by field from a function definition and places it in the list
 * of its group. It holds no logic beyond its accessors.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FunctionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("函数标识（唯一ID）")
    private String id;

    /**
     * The listing fills this from the name's string form, or with an empty string when the
     * function has no name.
     */
    @ApiParam("函数名称（多语言）")
    private String name;

    @ApiParam("函数定义格式（表达式中使用的格式，如 ROUND(num, scale)）")
    private String def;

    @ApiParam("返回值类型（如 number、String、boolean、Date、Object 等）")
    private String returnType;

    @ApiParam("所属分组ID")
    private String groupId;

    /**
     * Holds the locale-specific description text, or an empty string when the function has no
     * description object. It can still be null when the locale value itself is null.
     */
    @ApiParam("函数描述（包含函数描述、格式、参数说明、举例等）")
    private String description;

    /**
     * The listing sets this to true exactly when settingFormId is not blank. Direct setter calls
     * must keep the two fields in step.
     */
    @ApiParam("是否有参数配置表单（true 表示该函数有额外的参数配置界面）")
    private boolean hasSettingForm;

    @ApiParam("参数配置表单ID（为空表示无需额外参数配置）")
    private String settingFormId;

    /**
     * Copied from the function definition. The listing sorts functions by this value in ascending
     * order before grouping them.
     */
    @ApiParam("显示顺序")
    private int seq;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDef() { return def; }
    public void setDef(String def) { this.def = def; }
    public String getReturnType() { return returnType; }
    public void setReturnType(String returnType) { this.returnType = returnType; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isHasSettingForm() { return hasSettingForm; }
    public void setHasSettingForm(boolean hasSettingForm) { this.hasSettingForm = hasSettingForm; }
    public String getSettingFormId() { return settingFormId; }
    public void setSettingFormId(String settingFormId) { this.settingFormId = settingFormId; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
}
