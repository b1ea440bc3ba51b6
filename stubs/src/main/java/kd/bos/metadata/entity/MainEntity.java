/* Stand-in for the host platform: the main entity of a form (operations, controls, permissions). */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;

public class MainEntity extends Entity<Object, Object> {

    private static final long serialVersionUID = 1L;

    private BusinessControl businessControl;
    private List<NetCtrlOperation> networkControl = new ArrayList<>();
    private List<Operation> operations = new ArrayList<>();
    private PermissionControl permissionControl;
    private PermissionDimension permissionDimension;
    private List<PermissionItem> permissionItems = new ArrayList<>();
    private String pkId;
    private String userOption;

    public BusinessControl getBusinessControl() { return businessControl; }
    public void setBusinessControl(BusinessControl businessControl) { this.businessControl = businessControl; }
    public List<NetCtrlOperation> getNetworkControl() { return networkControl; }
    public List<Operation> getOperations() { return operations; }
    public PermissionControl getPermissionControl() { return permissionControl; }
    public void setPermissionControl(PermissionControl permissionControl) { this.permissionControl = permissionControl; }
    public PermissionDimension getPermissionDimension() { return permissionDimension; }
    public void setPermissionDimension(PermissionDimension permissionDimension) { this.permissionDimension = permissionDimension; }
    public List<PermissionItem> getPermissionItems() { return permissionItems; }
    public String getPkId() { return pkId; }
    public String getUserOption() { return userOption; }
    public void setUserOption(String userOption) { this.userOption = userOption; }
}
