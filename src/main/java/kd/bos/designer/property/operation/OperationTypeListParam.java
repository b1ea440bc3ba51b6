/*
 * Request bean for listing operation types, with three optional string fields. No constraint
 * annotations are declared, so all three may arrive null, and nothing in this class enforces any
 * rule between formNumber and modelType.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OperationTypeListParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * required = false marks the field as optional in the API description only.
     */
    @ApiParam(value = "表单编码，与modelType至少传一个", required = false, example = "test111_plugins")
    private String formNumber;

    @ApiParam(value = "领域模型类型，有值时直接使用，为空时根据表单编码自动获取", required = false, example = "BillFormModel")
    private String modelType;

    @ApiParam(value = "应用编码，用于加载操作类型定义，为空时根据表单元数据自动获取", required = false, example = "bos")
    private String appNumber;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }
}
