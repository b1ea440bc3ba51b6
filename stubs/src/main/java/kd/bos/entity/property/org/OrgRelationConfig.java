/* Stand-in for the host platform: an organization delegation relation of a bill entity. */
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgRelationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private OrgRelationItemType type;
    private OrgRelationItemOrg principal;
    private OrgRelationItemOrg trustee;
    private OrgRelationItemDirect direct;

    public void setType(OrgRelationItemType type) { this.type = type; }
    public void setPrincipal(OrgRelationItemOrg principal) { this.principal = principal; }
    public void setDirect(OrgRelationItemDirect direct) { this.direct = direct; }
    public void setTrustee(OrgRelationItemOrg trustee) { this.trustee = trustee; }
}
