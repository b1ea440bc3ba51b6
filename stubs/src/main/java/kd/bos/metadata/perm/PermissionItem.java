/* Stand-in for the host platform: a permission item bound to an operation. */
package kd.bos.metadata.perm;

import java.io.Serializable;

public class PermissionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String index;
    private String itemId;

    public void setIndex(String index) { this.index = index; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
}
