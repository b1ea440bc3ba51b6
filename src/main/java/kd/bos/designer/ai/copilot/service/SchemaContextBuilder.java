/*
 * Reads entity and form metadata for a form id through MetadataDao and reduces it to compact
 * structures for an AI assistant. The outputs are a nested map of entity items, an indented text
 * outline of entities and fields, a flat JSON snapshot of entity and form items, and nested maps
 * of desktop, list and mobile control layouts. Entity items are linked into trees by matching each
 * item's parentId against the ids of other items. Layouts are walked recursively from a root
 * control through its containers. Public methods report failures as an error entry or message
 * instead of throwing, and layout methods return null when the requested layout does not exist.
 */
package kd.bos.designer.ai.copilot.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.MobileUserGuideFormAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.MobileListFormAp;

/**
 * 基于 MetadataDao 构建精简 JSON 结构树供 AI 使用。
 */
public class SchemaContextBuilder {

    private static final Logger LOG = Logger.getLogger(SchemaContextBuilder.class.getName());
    /**
     * Resource project name passed with every localized string lookup in this class.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * Used only by toJson to serialize the snapshot.
     */
    private final ObjectMapper objectMapper;

    public SchemaContextBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Build a lightweight tree structure of the model.
     * Returns a map with formId, name, and entities (tree of id, key, name, children).
     */
    public Map<String, Object> buildModelTree(String formId) {
        // The result is always a map. A failure adds an error entry, and a failure raised after
        // formId and name were put leaves those entries next to the error.
        Map<String, Object> tree = new LinkedHashMap<>();
        try {
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            // Form metadata is optional and only supplies the display name; a missing form or name
            // yields an empty string.
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (entityMeta == null) {
                tree.put("error", "Entity metadata not found: " + formId);
                return tree;
            }
            String formName = "";
            if (formMeta != null && formMeta.getName() != null) {
                formName = formMeta.getName().toString();
            }
            tree.put("formId", formId);
            tree.put("name", formName);
            List<Map<String, Object>> entities = new ArrayList<>();
            if (entityMeta.getItems() != null) {
                List<? extends EntityItem> entityItems = entityMeta.getItems();
                // Maps each parent id to its child nodes. The node maps are shared between
                // flatItems and these lists, so attaching children to a node in pass 2 also nests
                // them wherever that node already sits as a child.
                Map<String, List<Map<String, Object>>> childrenByParent = new LinkedHashMap<>();
                List<Map<String, Object>> flatItems = new ArrayList<>(entityItems.size());

                // Pass 1: build flattened item list + parent->children index
                for (EntityItem item : entityItems) {
                    Map<String, Object> node = itemToMap(item);
                    flatItems.add(node);
                    String parentId = item.getParentId();
                    // Items with a null or empty parentId are never indexed as a child, so they
                    // can only appear as the top-level entry.
                    if (parentId != null && !parentId.isEmpty()) {
                        if (!childrenByParent.containsKey(parentId)) {
                            childrenByParent.put(parentId, new ArrayList<>());
                        }
                        childrenByParent.get(parentId).add(node);
                    }
                }

                // Pass 2: attach children in O(1) per parent via index map
                for (Map<String, Object> node : flatItems) {
                    String nodeId = (String) node.get("id");
                    // Example: items A(id 1), B(id 2, parent 1) and C(id 3, parent 2) give A
                    // children [B] and B children [C], so A alone holds the whole chain.
                    if (childrenByParent.containsKey(nodeId)) {
                        node.put("children", childrenByParent.get(nodeId));
                    }
                }

                // Only the first item is added as the top-level entry
                if (!flatItems.isEmpty()) {
                    entities.add(flatItems.get(0));
                }
            }
            tree.put("entities", entities);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[SchemaContextBuilder] buildModelTree failed", e);
            tree.put("error", e.getMessage());
        }
        return tree;
    }

    /**
     * 构建嵌套文本格式的数据模型结构，展示父子层级关系。
     * MainEntity 字段缩进一级，分录子字段再缩进一级。
     */
    public String buildSchemaContextText(String formId) {
        try {
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            // A missing entity returns a plain message instead of throwing.
            if (entityMeta == null) return "No metadata found for: " + formId;

            List<EntityItem<?>> items = entityMeta.getItems();
            if (items == null || items.isEmpty()) {
                // An empty item list returns a fixed localized text instead of walking items.
                return ResManager.loadKDString("## \u5f53\u524d\u6a21\u578b\u7ed3\u6784\n\n\uff08\u65e0\u5b9e\u4f53\u4fe1\u606f\uff09\n", "SchemaContextBuilder_0", BOS_DESIGNER_AI);
            }

            // 构建 parentId -> children 映射
            Map<String, EntityItem> idMap = new LinkedHashMap<>(items.size());
            Map<String, List<EntityItem>> childrenMap = new LinkedHashMap<>();
            List<EntityItem> roots = new ArrayList<>();

            for (EntityItem item : items) {
                // All ids are indexed first so the next loop can tell whether a parent exists
                // regardless of item order.
                idMap.put(item.getId(), item);
            }
            for (EntityItem item : items) {
                String pid = item.getParentId();
                // An item whose parent is null, empty or not among these items becomes a root, so
                // orphaned items are still rendered at depth 0.
                if (pid == null || pid.isEmpty() || !idMap.containsKey(pid)) {
                    roots.add(item);
                } else {
                    childrenMap.computeIfAbsent(pid, k -> new ArrayList<>()).add(item);
                }
            }

            // Output starts with a localized header text, followed by each root's block in item
            // order.
            StringBuilder sb = new StringBuilder(
                    ResManager.loadKDString("## \u5f53\u524d\u6a21\u578b\u7ed3\u6784\n\n", "SchemaContextBuilder_1", BOS_DESIGNER_AI));

            // 递归渲染
            for (EntityItem root : roots) {
                appendItem(sb, root, childrenMap, 0);
            }

            return sb.toString();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[SchemaContextBuilder] buildSchemaContextText failed", e);
            return "Error building schema context: " + e.getMessage();
        }
    }

    /**
     * Renders one item and, for entities, its descendants. Depth sets the indent at two spaces per
     * level, so depth 2 gives four spaces. An item that is neither a Field nor an Entity writes
     * nothing, and its children are not visited.
     */
    private void appendItem(StringBuilder sb, EntityItem item, Map<String, List<EntityItem>> childrenMap, int depth) {
        StringBuilder indentSb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indentSb.append("  ");
        }
        String indent = indentSb.toString();

        if (item instanceof Field) {
            Field<?> f = (Field<?>) item;
            // A field line carries its key, its name between the delimiter characters, and its
            // simple class name as the type. Fields never recurse, so items parented to a field
            // are not printed.
            sb.append(indent).append(ResManager.loadKDString("\u5b57\u6bb5: ", "SchemaContextBuilder_2", BOS_DESIGNER_AI)).append(f.getKey()).append("\uff08").append(f.getName() != null ? f.getName().toString() : "").append("\uff09")
              .append(ResManager.loadKDString(" \u7c7b\u578b=", "SchemaContextBuilder_3", BOS_DESIGNER_AI)).append(f.getClass().getSimpleName());

            // 引用字段：显示引用实体key
            if (f instanceof BasedataField) {
                String baseId = ((BasedataField) f).getBaseEntityId();
                if (baseId != null && !baseId.isEmpty()) {
                    // Read failures for the referenced entity are swallowed, so one bad reference
                    // does not lose the rest of the outline.
                    try {
                        // The referenced entity's metadata is read to find its first MainEntity,
                        // whose key is appended. The loop stops at that first MainEntity even when
                        // its key is empty.
                        EntityMetadata baseMeta = (EntityMetadata) MetadataDao.readMeta(baseId, MetaCategory.Entity);
                        if (baseMeta != null && baseMeta.getItems() != null) {
                            for (Object bi : baseMeta.getItems()) {
                                if (bi instanceof MainEntity) {
                                    String baseKey = ((MainEntity) bi).getKey();
                                    if (baseKey != null && !baseKey.isEmpty()) {
                                        sb.append(String.format(ResManager.loadKDString(" [\u5f15\u7528=%1$s]", "SchemaContextBuilder_4", BOS_DESIGNER_AI), baseKey));
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 忽略引用实体读取异常
                    }
                }
            }

            // Required fields get a localized marker appended after the type.
            if (f.isMustInput()) {
                sb.append(ResManager.loadKDString(" [\u5fc5\u586b]", "SchemaContextBuilder_5", BOS_DESIGNER_AI));
            }
            sb.append("\n");
        } else if (item instanceof Entity) {
            Entity<?, ?> e = (Entity<?, ?>) item;
            String entityType = e.getClass().getSimpleName();
            String tableName = e.getTableName();

            // Top-level entities (depth 0) use one header label and nested entities use another.
            String header = (depth == 0)
                    ? ResManager.loadKDString("### \u5b9e\u4f53: ", "SchemaContextBuilder_6", BOS_DESIGNER_AI)
                    : ResManager.loadKDString("### \u5206\u5f55\u5b9e\u4f53: ", "SchemaContextBuilder_7", BOS_DESIGNER_AI);
            sb.append(indent).append(header).append(e.getKey()).append("\uff08")
                    .append(e.getName() != null ? e.getName().toString() : "").append("\uff09")
                    .append(" [").append(entityType).append("]");

            // 显示表名
            if (tableName != null && !tableName.isEmpty()) {
                sb.append(ResManager.loadKDString(" \u8868: ", "SchemaContextBuilder_8", BOS_DESIGNER_AI)).append(tableName);
            }
            sb.append("\n");

            // 先输出字段，再输出分录
            List<EntityItem> children = childrenMap.getOrDefault(item.getId(), new ArrayList<>());
            // Entities without children get an empty list and print only their header. Children
            // are split so fields print before nested entities regardless of their order in the
            // metadata. Anything that is not a Field lands in the entity group.
            List<EntityItem> fieldChildren = new ArrayList<>();
            List<EntityItem> entityChildren = new ArrayList<>();
            for (EntityItem child : children) {
                if (child instanceof Field) {
                    fieldChildren.add(child);
                } else {
                    entityChildren.add(child);
                }
            }

            // 先输出字段
            for (EntityItem child : fieldChildren) {
                appendItem(sb, child, childrenMap, depth + 1);
            }

            // 后输出分录及其子字段
            if (!entityChildren.isEmpty()) {
                // A blank line separates the field block from the nested entity blocks, but only
                // when nested entities exist.
                sb.append("\n");
            }
            for (EntityItem child : entityChildren) {
                appendItem(sb, child, childrenMap, depth + 1);
            }

            // Each entity block ends with a blank line, so nested entities add extra blank lines
            // after their parent's content.
            sb.append("\n");
        }
    }

    /**
     * Serialize EntityMetadata + FormMetadata to a pretty-printed JSON snapshot string.
     */
    public String toJson(EntityMetadata entityMeta, FormMetadata formMeta) {
        // Only entityItems and formItems are written. Each key is present only when its metadata
        // and item list are non-null, and an empty item list still writes an empty array. These
        // keys and the key, parentId and nodeType properties are what ReverseOpsGenerator.generate
        // diffs.
        try {
            Map<String, Object> snapshot = new LinkedHashMap<>();
            if (entityMeta != null && entityMeta.getItems() != null) {
                List<? extends EntityItem> entityItems = entityMeta.getItems();
                List<Map<String, Object>> items = new ArrayList<>(entityItems.size());
                for (EntityItem item : entityItems) {
                    items.add(itemToMap(item));
                }
                snapshot.put("entityItems", items);
            }
            if (formMeta != null && formMeta.getItems() != null) {
                List<? extends ControlAp<?>> formMetaItems = formMeta.getItems();
                List<Map<String, Object>> formItems = new ArrayList<>(formMetaItems.size());
                for (ControlAp<?> item : formMetaItems) {
                    formItems.add(formItemToMap(item));
                }
                snapshot.put("formItems", formItems);
            }
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(snapshot);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[SchemaContextBuilder] toJson failed", e);
            // A serialization failure returns an empty JSON object, which generate treats as
            // having no entityItems and answers with no ops.
            return "{}";
        }
    }

    private Map<String, Object> formItemToMap(ControlAp<?> item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", item.getId());
        map.put("key", item.getKey());
        map.put("name", item.getName() != null ? item.getName().toString() : "");
        map.put("parentId", item.getParentId());
        map.put("type", item.getClass().getSimpleName());
        // Every form item is tagged widget, whatever its control type.
        map.put("nodeType", "widget");
        return map;
    }

    /**
     * Produces one flat entry; parentId is stored as a value and is not resolved into children.
     * Fields add nodeType field, mustInput, columnName and fieldType. Entities add nodeType entity
     * and tableName. Other item kinds get no nodeType, which generate then reads as field.
     */
    private Map<String, Object> itemToMap(EntityItem item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", item.getId());
        map.put("key", item.getKey());
        map.put("name", item.getName() != null ? item.getName().toString() : "");
        map.put("parentId", item.getParentId());
        map.put("type", item.getClass().getSimpleName());
        // Field-specific properties
        if (item instanceof Field) {
            Field<?> f = (Field<?>) item;
            map.put("nodeType", "field");
            map.put("mustInput", f.isMustInput());
            map.put("columnName", f.getFieldName());
            map.put("fieldType", f.getClass().getSimpleName());
        } else if (item instanceof Entity) {
            Entity<?, ?> e = (Entity<?, ?>) item;
            map.put("nodeType", "entity");
            map.put("tableName", e.getTableName());
        }
        return map;
    }

    /**
     * 构建表单布局树结构，展示面板、分录、字段的匹配关系。
     * 从 MetaCategory.Form 读取 FormMetadata，遍历 ControlAp 树。
     */
    public Map<String, Object> buildFormLayoutTree(String formId) {
        try {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null) {
                // Collections.singletonMap is immutable, unlike the mutable error map returned
                // from the catch branch.
                return Collections.singletonMap("error", "FormMetadata not found: " + formId);
            }
            // The index is built before the root control is read and walked.
            formMeta.createIndex(true);
            return buildControlNode((ControlAp<?>) formMeta.getRootAp());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[SchemaContextBuilder] buildFormLayoutTree failed", e);
            Map<String, Object> errorMap = new LinkedHashMap<>();
            errorMap.put("error", e.getMessage());
            return errorMap;
        }
    }

    /**
     * 构建列表布局树（复用 MetaOpsUtils.getListMeta）。
     */
    public Map<String, Object> buildListLayoutTree(String formId) {
        try {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
            // No list metadata or no root yields null rather than an error map, so callers must
            // check for null as well as for an error entry.
            if (listMeta == null || listMeta.getRootAp() == null) return null;
            listMeta.createIndex(true);
            return buildControlNode((ControlAp<?>) listMeta.getRootAp());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[SchemaContextBuilder] buildListLayoutTree failed", e);
            Map<String, Object> errorMap = new LinkedHashMap<>();
            errorMap.put("error", e.getMessage());
            return errorMap;
        }
    }

    /**
     * 构建移动端单据布局树。
     */
    public Map<String, Object> buildMobFormLayoutTree(String formId) {
        return buildMobLayoutTree(formId, true);
    }

    /**
     * 构建移动端列表布局树。
     */
    public Map<String, Object> buildMobListLayoutTree(String formId) {
        return buildMobLayoutTree(formId, false);
    }

    /**
     * Chooses the layout by the class of the form's first item. A mobile form, mobile bill or
     * user-guide root is served only when isMobForm is true, and a mobile list root only when it
     * is false. A desktop BillFormAp root delegates to its embedded mobile form or mobile list
     * metadata. Any other root kind, or a request of the wrong kind, returns null.
     */
    private Map<String, Object> buildMobLayoutTree(String formId, boolean isMobForm) {
        try {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null || formMeta.getItems() == null || formMeta.getItems().isEmpty()) return null;

            Object rootAp = formMeta.getItems().get(0);
            // These mobile checks run before the BillFormAp test, so a root that matches both
            // takes the mobile path.
            if (rootAp instanceof MobileBillFormAp
                    || rootAp instanceof MobileFormAp
                    || rootAp instanceof MobileUserGuideFormAp) {
                if (!isMobForm) return null;
                formMeta.createIndex(true);
                return buildControlNode((ControlAp<?>) formMeta.getRootAp());
            } else if (rootAp instanceof MobileListFormAp) {
                if (isMobForm) return null;
                formMeta.createIndex(true);
                return buildControlNode((ControlAp<?>) formMeta.getRootAp());
            } else if (rootAp instanceof BillFormAp) {
                BillFormAp bill = (BillFormAp) rootAp;
                FormMetadata sub = isMobForm ? bill.getMobMeta() : bill.getMobListMeta();
                if (sub == null || sub.getRootAp() == null) return null;
                sub.createIndex(true);
                EntityMetadata entityMeta = formMeta.getEntityMetadata();
                // When the parent form has entity metadata, it is bound to the embedded metadata
                // before the walk.
                if (entityMeta != null) sub.bindEntityMetadata(entityMeta);
                return buildControlNode((ControlAp<?>) sub.getRootAp());
            }
            return null;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[SchemaContextBuilder] buildMobLayoutTree failed (isMobForm=" + isMobForm + ")", e);
            Map<String, Object> errorMap = new LinkedHashMap<>();
            errorMap.put("error", e.getMessage());
            return errorMap;
        }
    }

    /**
     * 构建 ControlAp 节点 Map：{key, name, type, ..., children: [...]}。
     */
    private Map<String, Object> buildControlNode(ControlAp<?> ap) {
        // A null ap returns null, which callers pass on for a missing root. Recursion follows only
        // ContainerAp items that are ControlAp instances.
        if (ap == null) return null;
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("key", ap.getKey());
        node.put("name", ap.getName() != null ? ap.getName().toString() : "");
        node.put("type", ap.getClass().getSimpleName());
        node.put("id", ap.getId());
        node.put("parentId", ap.getParentId());
        node.put("index", ap.getIndex());
        node.put("visible", ap.getVisible());
        node.put("lock", ap.getLock());
        node.put("invisible", ap.isInvisible());
        node.put("hidden", ap.isHidden());

        // 类型特定属性
        if (ap instanceof FieldAp) {
            // FieldAp adds its bound field id and BarItemAp adds its operation key; a control
            // matching both gets both.
            node.put("fieldId", ((FieldAp) ap).getFieldId());
        }
        if (ap instanceof BarItemAp) {
            node.put("operationKey", ((BarItemAp) ap).getOperationKey());
        }

        if (ap instanceof ContainerAp) {
            ContainerAp<?> container = (ContainerAp<?>) ap;
            List<Map<String, Object>> children = new ArrayList<>();
            if (container.getItems() != null) {
                for (Object item : container.getItems()) {
                    if (item instanceof ControlAp) {
                        Map<String, Object> childNode = buildControlNode((ControlAp<?>) item);
                        if (childNode != null) children.add(childNode);
                    }
                }
            }
            // The children key is omitted for empty containers, so an empty container looks like a
            // leaf control apart from its type.
            if (!children.isEmpty()) {
                node.put("children", children);
            }
        }
        return node;
    }
}
