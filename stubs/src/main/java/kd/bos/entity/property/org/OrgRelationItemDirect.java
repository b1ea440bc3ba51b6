/* Stand-in for the host platform: the direction of an organization delegation relation. */
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgRelationItemDirect implements Serializable {

    private static final long serialVersionUID = 1L;

    private String display;
    private String index;

    public void setDisplay(String display) { this.display = display; }
    public void setIndex(String index) { this.index = index; }
}
