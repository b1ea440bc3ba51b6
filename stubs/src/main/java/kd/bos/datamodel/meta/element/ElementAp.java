/* Stand-in for the host platform: what every data-model design element has (id, key, name, parent id). */
package kd.bos.datamodel.meta.element;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ElementAp {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
}
