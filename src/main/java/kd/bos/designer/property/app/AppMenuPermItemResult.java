/*
 * Outcome of listing the permission items a menu can be bound to: the items (id, number, name) on
 * success, or an error code and message.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;
import java.util.List;

import kd.bos.designer.app.BaseAppResult;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 权限项查询结果
 */
@ApiModel
public class AppMenuPermItemResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    @ApiParam("权限项列表")
    private List<PermItem> permItems;

    /**
     * Stores the list as given; errorCode and message stay null.
     */
    public static AppMenuPermItemResult success(List<PermItem> permItems) {
        AppMenuPermItemResult result = new AppMenuPermItemResult();
        result.setSuccess(true);
        result.permItems = permItems;
        return result;
    }

    /**
     * permItems stays null on failure.
     */
    public static AppMenuPermItemResult fail(String errorCode, String message) {
        AppMenuPermItemResult result = new AppMenuPermItemResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    /**
     * Null when the call failed; on success the rows come in order of number.
     */
    public List<PermItem> getPermItems() { return permItems; }

    /**
     * 权限项
     */
    @ApiModel
    public static class PermItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Id, number and name are copied from the matching columns of one perm_permitem row by
         * listPermItems.
         */
        @ApiParam("权限项ID")
        private final String itemId;

        @ApiParam("权限项编码")
        private final String number;

        @ApiParam("权限项名称")
        private final String name;

        /**
         * All three values are final and set only here, so an item cannot change after it is
         * built.
         */
        public PermItem(String itemId, String number, String name) {
            this.itemId = itemId;
            this.number = number;
            this.name = name;
        }

        public String getItemId() { return itemId; }

        public String getNumber() { return number; }

        public String getName() { return name; }
    }
}
