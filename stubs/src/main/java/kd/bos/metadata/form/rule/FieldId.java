/* Stand-in for the host platform: a reference to a field by id, used by rules and operations. */
package kd.bos.metadata.form.rule;

import java.io.Serializable;

public class FieldId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public FieldId() {
    }

    public FieldId(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
