/* Stand-in for the host platform: a split table of an entity. */
package kd.bos.metadata.entity;

import java.io.Serializable;

public class SplitTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String id;
    private String isv;
    private String suffix;

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIsv() { return isv; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
}
