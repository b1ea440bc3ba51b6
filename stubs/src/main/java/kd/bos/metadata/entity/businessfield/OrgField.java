/* Stand-in for the host platform: the org field of an entity. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgField extends BasedataField {

    private static final long serialVersionUID = 1L;

    private String orgFuncs;
    private List<OrgRelationItem> orgRelation = new ArrayList<>();
    private OrgViewSchemeProp orgViewScheme;

    public String getOrgFuncs() { return orgFuncs; }
    public void setOrgFuncs(String orgFuncs) { this.orgFuncs = orgFuncs; }
    public List<OrgRelationItem> getOrgRelation() { return orgRelation; }
    public void setOrgRelation(List<OrgRelationItem> orgRelation) { this.orgRelation = orgRelation; }
    public OrgViewSchemeProp getOrgViewScheme() { return orgViewScheme; }
    public void setOrgViewScheme(OrgViewSchemeProp orgViewScheme) { this.orgViewScheme = orgViewScheme; }
}
