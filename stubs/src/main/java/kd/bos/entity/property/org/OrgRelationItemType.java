/* Stand-in for the host platform: the type of an organization delegation relation. */
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgRelationItemType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fromtype;
    private String fromtypename;
    private String name;
    private String number;
    private String totype;
    private String totypename;

    public void setFromtype(String fromtype) { this.fromtype = fromtype; }
    public void setFromtypename(String fromtypename) { this.fromtypename = fromtypename; }
    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public void setTotype(String totype) { this.totype = totype; }
    public void setTotypename(String totypename) { this.totypename = totypename; }
}
