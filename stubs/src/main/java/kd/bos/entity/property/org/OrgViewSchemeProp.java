/* Stand-in for the host platform: the organization view scheme of an org field. */
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgViewSchemeProp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
