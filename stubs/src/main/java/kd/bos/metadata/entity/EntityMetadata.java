/*
 * Stand-in for the host platform: an entity's metadata. Its entities and fields are one flat list
 * linked by parentId; createIndex rebuilds each entity's child list from it (in list order), and
 * a copy read back from storage comes indexed. The root entity is the first MainEntity, whose key
 * is the number when none was set.
 */
package kd.bos.metadata.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {

    private static final long serialVersionUID = 1L;

    private List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() { return items; }

    /** The number; when none was set, the root entity's key. */
    @Override
    public String getKey() {
        return super.getKey() != null || getRootEntity() == null ? super.getKey() : getRootEntity().getKey();
    }

    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                return (MainEntity) item;
            }
        }
        return null;
    }

    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entities = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                entities.add((Entity<?, ?>) item);
            }
        }
        return entities;
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && key != null && key.equals(item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }

    public void createIndex(boolean rebuild) {
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                List<EntityItem<?>> children = ((Entity<?, ?>) item).getItems();
                children.clear();
                for (EntityItem<?> child : items) {
                    if (child != item && item.getId() != null && item.getId().equals(child.getParentId())) {
                        children.add(child);
                    }
                }
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        createIndex(true);
    }
}
