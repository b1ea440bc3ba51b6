/*
 * One template a new form can start from: its form number (the parent a new form inherits),
 * its name in the current language and its model type.
 */
package kd.bos.designer.form;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单模板信息
 *
 */
@ApiModel
public class FormTemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("模板编码")
    private final String number;

    @ApiParam("模板名称")
    private final String name;

    @ApiParam("模型类型")
    private final String modelType;

    public FormTemplateInfo(String number, String name, String modelType) {
        this.number = number;
        this.name = name;
        this.modelType = modelType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getModelType() {
        return modelType;
    }
}
