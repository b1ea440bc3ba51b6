/* Stand-in for the host platform: the runtime type of a base data entity, with its master id type. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private int masteridType;

    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }

    public int getMasteridType() { return masteridType; }
    public void setMasteridType(int masteridType) { this.masteridType = masteridType; }
}
