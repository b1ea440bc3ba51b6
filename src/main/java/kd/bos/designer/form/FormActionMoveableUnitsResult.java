/*
 * The function groups of an app a form can be moved to (its leaf groups), or an error code and
 * message.
 */
package kd.bos.designer.form;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 可移动的功能分组结果
 *
 */
@ApiModel
public class FormActionMoveableUnitsResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("应用ID")
    private String bizAppId;

    /**
     * On success this is the list handed to the factory, kept as is; the service passes an empty
     * list, not null, when the app has no leaf group. It stays null on a failed result.
     */
    @ApiParam("可移动到的功能分组")
    private List<UnitItem> units;

    /**
     * 功能分组项
     */
    @ApiModel
    public static class UnitItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * All four fields are final and set once in the constructor, so an item cannot change
         * after it is built.
         */
        @ApiParam("功能分组ID")
        private final String id;

        @ApiParam("编码")
        private final String number;

        @ApiParam("名称")
        private final String name;

        /**
         * Copied from the group as is; the parent is not itself in the list, since a group with a
         * child is never a leaf.
         */
        @ApiParam("上级功能分组ID")
        private final String parentId;

        /**
         * Takes the values in the order id, number, name, parentId; name may be null when the
         * group has no name.
         */
        public UnitItem(String id, String number, String name, String parentId) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.parentId = parentId;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getParentId() {
            return parentId;
        }
    }

    /**
     * Keeps the list reference, so changes made to it afterwards show in the answer.
     */
    public static FormActionMoveableUnitsResult success(String bizAppId, List<UnitItem> units) {
        FormActionMoveableUnitsResult result = new FormActionMoveableUnitsResult();
        result.success = true;
        result.bizAppId = bizAppId;
        result.units = units;
        return result;
    }

    /**
     * bizAppId and units stay null.
     */
    public static FormActionMoveableUnitsResult fail(String errorCode, String message) {
        FormActionMoveableUnitsResult result = new FormActionMoveableUnitsResult();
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

    public String getBizAppId() {
        return bizAppId;
    }

    public List<UnitItem> getUnits() {
        return units;
    }
}
