/* Stand-in for the host platform: the permission control switches of a main entity. */
package kd.bos.metadata.perm;

import java.io.Serializable;

/**
 * Only controlFunction has a getter here; the platform class has all getters.
 */
public class PermissionControl implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean allowFrontAccess;
    private boolean anonymousUserControl;
    private boolean controlFunction;
    private boolean forbidDataPerm;

    public void setAllowFrontAccess(boolean allowFrontAccess) { this.allowFrontAccess = allowFrontAccess; }
    public void setAnonymousUserControl(boolean anonymousUserControl) { this.anonymousUserControl = anonymousUserControl; }
    public boolean isControlFunction() { return controlFunction; }
    public void setControlFunction(boolean controlFunction) { this.controlFunction = controlFunction; }
    public void setForbidDataPerm(boolean forbidDataPerm) { this.forbidDataPerm = forbidDataPerm; }
}
