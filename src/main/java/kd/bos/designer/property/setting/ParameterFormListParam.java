/*
 * Carries the request body for listing the parameter forms one parameter property may name;
 * listParameterForms passes the property name on unchanged.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查询参数表单请求参数
 */
@ApiModel
public class ParameterFormListParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Any other name gives an empty list rather than an error.
     */
    @NotBlank
    @ApiParam(value = "参数属性名：UserOption、ListUserOption、BillTypePara、BillParameter", required = true, example = "UserOption")
    private String propertyName;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
