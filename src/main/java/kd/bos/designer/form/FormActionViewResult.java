/*
 * The view hierarchy of a form: the form itself, the forms it inherits from (up its inherit
 * path) and the forms that extend it, each with its kind, or an error code and message.
 */
package kd.bos.designer.form;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表单视图结果
 *
 */
@ApiModel
public class FormActionViewResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the two factory methods below set this flag: success() sets it true and fail() sets it
     * false. An instance made through the implicit public constructor keeps the default false with
     * every other field null.
     */
    @ApiParam("是否成功")
    private boolean success;

    /**
     * Only fail() fills errorCode and message, so on a successful result both stay null and
     * callers should check isSuccess() before reading them.
     */
    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    /**
     * Only success() sets formId and nodes, so a failed result leaves both null, and getNodes()
     * then returns null rather than an empty list.
     */
    @ApiParam("表单ID")
    private String formId;

    /**
     * success() stores the list reference it is given without copying it, so later changes the
     * caller makes to that list show up in this result.
     */
    @ApiParam("视图节点：relation 为 self、parent（继承的上级）或 extension（扩展）")
    private List<ViewNode> nodes;

    /**
     * 视图节点
     */
    @ApiModel
    public static class ViewNode implements Serializable {

        private static final long serialVersionUID = 1L;

        @ApiParam("关系")
        private final String relation;

        @ApiParam("表单ID")
        private final String formId;

        @ApiParam("表单编码")
        private final String number;

        @ApiParam("表单名称")
        private final String name;

        @ApiParam("表单类型")
        private final String type;

        @ApiParam("模型类型")
        private final String modelType;

        @ApiParam("所属应用ID")
        private final String bizAppId;

        @ApiParam("开发商标识")
        private final String isv;

        /**
         * All fields are final and have no setters, so a node cannot change once built. Every
         * argument is a String, so arguments passed out of order (for example formId before
         * relation) still compile and fill the wrong fields.
         */
        public ViewNode(String relation, String formId, String number, String name, String type, String modelType,
                String bizAppId, String isv) {
            this.relation = relation;
            this.formId = formId;
            this.number = number;
            this.name = name;
            this.type = type;
            this.modelType = modelType;
            this.bizAppId = bizAppId;
            this.isv = isv;
        }

        public String getRelation() {
            return relation;
        }

        public String getFormId() {
            return formId;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getModelType() {
            return modelType;
        }

        public String getBizAppId() {
            return bizAppId;
        }

        public String getIsv() {
            return isv;
        }
    }

    public static FormActionViewResult success(String formId, List<ViewNode> nodes) {
        FormActionViewResult result = new FormActionViewResult();
        result.success = true;
        result.formId = formId;
        result.nodes = nodes;
        return result;
    }

    /**
     * formId and nodes keep their null defaults here, so a failed result never carries a partial
     * hierarchy.
     */
    public static FormActionViewResult fail(String errorCode, String message) {
        FormActionViewResult result = new FormActionViewResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getFormId() {
        return formId;
    }

    public List<ViewNode> getNodes() {
        return nodes;
    }
}
