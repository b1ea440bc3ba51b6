/* Stand-in for the host platform: an element of an entity metadata (entity or field). */
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int index;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setIndex(int index) { this.index = index; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public Map<String, Object> createTreeNode() {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", id);
        node.put("Key", key);
        node.put("Type", getClass().getSimpleName());
        return node;
    }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
}
