/*
 * Carries the form number whose entity id getEntityId looks up.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查询基础资料实体 ID 请求参数
 */
@ApiModel
public class BasedataEntityIdParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * On validation, NotBlank rejects a form number that is null, empty or only whitespace, so the
     * entity id lookup is asked only for a number with visible text.
     */
    @NotBlank
    @ApiParam(value = "表单编码", required = true, example = "bd_material")
    private String formNumber;

    /**
     * Returns the number exactly as set; it is not trimmed.
     */
    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }
}
