/* Stand-in for the host platform: an organization in a delegation relation. */
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgRelationItemOrg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String type;

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public void setType(String type) { this.type = type; }
}
