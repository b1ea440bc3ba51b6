/*
 * Stand-in for the host platform: calls to a service of an app. It answers the runtime metadata
 * services (MetadataService, DebugMetadataService) from the stored EntityMetadata, found by entity
 * id or number; every app shares the one store, and "cached" and fresh reads see the same data.
 * The runtime entity is a JSON {id, number, name, entities[{key, name, type, tableName, parent,
 * fields[{key, name, type, fieldName, mustInput}]}], operations}; an operation is {id, key, name,
 * operationType}.
 */
package kd.bos.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        String call = serviceName + "." + methodName;
        EntityMetadata meta = entity((String) params[0]);
        String operKey = params.length > 1 ? (String) params[1] : null;
        switch (call) {
            case "MetadataService.loadEntityMetaFromCache":
            case "MetadataService.loadEntityMeta":
                return (T) JSON.toJSONString(entityType(meta));
            case "MetadataService.loadEntityAllOperationMeta":
                return (T) operations(meta, null);
            case "MetadataService.loadEntityOperationMeta":
            case "DebugMetadataService.getEntityOperateFromCache":
                List<Map<String, Object>> ops = operations(meta, operKey);
                if (operKey == null || operKey.trim().isEmpty()) {
                    return (T) JSON.toJSONString(ops);
                }
                return ops.isEmpty() ? null : (T) JSON.toJSONString(ops.get(0));
            // Only the four metadata calls above are answered, and any other service or method
            // throws here, whereas the platform's helper passes the call on to the named service
            // of the app.
            default:
                throw new UnsupportedOperationException("no service " + call + " in app " + appId);
        }
    }

    private static EntityMetadata entity(String idOrNumber) {
        String id = idOrNumber == null ? null : MetadataDao.getIdByNumber(idOrNumber, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id == null ? idOrNumber : id, MetaCategory.Entity);
        if (meta == null) {
            throw new IllegalArgumentException("no entity metadata for " + idOrNumber);
        }
        return meta;
    }

    private static Map<String, Object> entityType(EntityMetadata meta) {
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("id", meta.getRootEntity().getId());
        type.put("number", meta.getRootEntity().getKey());
        type.put("name", text(meta.getRootEntity().getName()));
        List<Map<String, Object>> entities = new ArrayList<>();
        for (Entity<?, ?> e : meta.getEntitys()) {
            Map<String, Object> one = item(e);
            one.put("tableName", e.getTableName());
            EntityItem<?> parent = meta.getItemById(e.getParentId());
            one.put("parent", parent == null ? null : parent.getKey());
            List<Map<String, Object>> fields = new ArrayList<>();
            for (EntityItem<?> child : e.getItems()) {
                if (child instanceof Field) {
                    Map<String, Object> field = item(child);
                    field.put("fieldName", ((Field<?>) child).getFieldName());
                    field.put("mustInput", ((Field<?>) child).isMustInput());
                    fields.add(field);
                }
            }
            one.put("fields", fields);
            entities.add(one);
        }
        type.put("entities", entities);
        type.put("operations", operations(meta, null));
        return type;
    }

    private static Map<String, Object> item(EntityItem<?> item) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", item.getKey());
        m.put("name", text(item.getName()));
        m.put("type", item.getClass().getSimpleName());
        return m;
    }

    // The root entity's operations, all of them or the one with the key (none when it has no such key).
    private static List<Map<String, Object>> operations(EntityMetadata meta, String key) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (Operation op : meta.getRootEntity().getOperations()) {
            if (key == null || key.trim().isEmpty() || key.equals(op.getKey())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", op.getId());
                m.put("key", op.getKey());
                m.put("name", text(op.getName()));
                m.put("operationType", op.getOperationType());
                ops.add(m);
            }
        }
        return ops;
    }

    private static String text(LocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }
}
