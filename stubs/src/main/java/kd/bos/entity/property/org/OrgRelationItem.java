/* Stand-in for the host platform: an organization delegation relation of an org field. */
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgRelationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private OrgRelationItemDirect direct;
    private OrgRelationItemOrg org;
    private OrgRelationItemType type;

    public OrgRelationItemDirect getDirect() { return direct; }
    public void setDirect(OrgRelationItemDirect direct) { this.direct = direct; }
    public OrgRelationItemOrg getOrg() { return org; }
    public void setOrg(OrgRelationItemOrg org) { this.org = org; }
    public OrgRelationItemType getType() { return type; }
    public void setType(OrgRelationItemType type) { this.type = type; }
}
