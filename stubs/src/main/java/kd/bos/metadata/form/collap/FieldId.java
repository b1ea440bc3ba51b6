/* Stand-in for the host platform: one field of a collapsible panel's field list. */
package kd.bos.metadata.form.collap;

import java.io.Serializable;

public class FieldId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private String name;
    private int seq;

    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public void setName(String name) { this.name = name; }
    public void setSeq(int seq) { this.seq = seq; }
}
