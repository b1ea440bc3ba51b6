/*
 * Stand-in for the host platform: a form's layout metadata. Its controls are one flat list linked
 * by parentId; createIndex rebuilds each container's child list from it, ordered by index (list
 * order among equal indexes), and a copy read back from storage comes indexed. The root is the
 * first FormAp in the list.
 */
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private String bizappNumber;
    private List<ControlAp<?>> items = new ArrayList<>();
    private transient EntityMetadata entityMetadata;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getBizappNumber() { return bizappNumber; }
    public void setBizappNumber(String bizappNumber) { this.bizappNumber = bizappNumber; }
    public List<ControlAp<?>> getItems() { return items; }
    public EntityMetadata getEntityMetadata() { return entityMetadata; }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public FormAp getRootAp() {
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                return (FormAp) item;
            }
        }
        return null;
    }

    public ControlAp<?> getItemByKey(String key) {
        for (ControlAp<?> item : items) {
            if (key != null && key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    public void createIndex() {
        createIndex(true);
    }

    public void createIndex(boolean rebuild) {
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                List<ControlAp<?>> children = ((ContainerAp<?>) item).getItems();
                children.clear();
                for (ControlAp<?> child : items) {
                    if (child != item && item.getId() != null && item.getId().equals(child.getParentId())) {
                        children.add(child);
                    }
                }
                children.sort(Comparator.comparingInt(ControlAp::getIndex));
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        createIndex(true);
    }
}
