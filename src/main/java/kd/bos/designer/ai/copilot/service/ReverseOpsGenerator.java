/*
 * Computes undo operations from two JSON snapshots of a model, one taken before a change and one
 * after. generate parses both snapshots and indexes their entityItems and formItems arrays by each
 * element's key through buildKeyMap, then compares the key sets. Keys found only in the after
 * snapshot become remove ops. Keys found only in the before snapshot become add ops that carry the
 * full before element. Entity items present in both but unequal become modify ops that restore the
 * before element. The snapshot shape it reads (entityItems, formItems, key, nodeType, parentId)
 * matches what SchemaContextBuilder.toJson writes.
 */
package kd.bos.designer.ai.copilot.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaTarget;

/**
 * Generates reverse (undo) operations from state diff.
 */
public class ReverseOpsGenerator {

    private static final Logger LOG = Logger.getLogger(ReverseOpsGenerator.class.getName());

    /**
     * Shared mapper that parses the snapshot strings and converts JsonNode elements into the Map
     * values of add and modify ops.
     */
    private final ObjectMapper objectMapper;

    public ReverseOpsGenerator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Generate reverse ops by diffing stateBefore and stateAfter.
     */
    public List<MetaOp> generate(String stateBefore, String stateAfter) {
        // Ops are appended in a fixed sequence: removes for added entity items, adds for removed
        // ones, modifies, then widget removes and adds. Within each group the order follows the
        // snapshot arrays. Any parse or conversion failure is logged at the end, and the ops
        // collected up to that point are returned.
        List<MetaOp> reverseOps = new ArrayList<>();
        try {
            JsonNode before = objectMapper.readTree(stateBefore);
            JsonNode after = objectMapper.readTree(stateAfter);

            // Diff entityItems
            JsonNode beforeItems = before.path("entityItems");
            JsonNode afterItems = after.path("entityItems");

            // Both snapshots must carry an entityItems array. If either lacks it, the method
            // returns an empty list and never examines formItems, even when they differ.
            if (!beforeItems.isArray() || !afterItems.isArray()) {
                return reverseOps;
            }

            // Example: before keys [a, b] and after keys [b, c] yield remove c, then add a, then
            // modify b only if the two b elements differ.
            Map<String, JsonNode> beforeMap = buildKeyMap(beforeItems);
            Map<String, JsonNode> afterMap = buildKeyMap(afterItems);

            // Items that were added (in after but not before) → reverse: remove
            for (Map.Entry<String, JsonNode> entry : afterMap.entrySet()) {
                if (!beforeMap.containsKey(entry.getKey())) {
                    MetaOp removeOp = new MetaOp();
                    // A fresh random idempotency key is drawn for every op, so two calls on the
                    // same snapshots produce ops with different keys.
                    removeOp.setIdempotencyKey(UUID.randomUUID().toString());
                    removeOp.setOp(MetaOp.OpType.remove);
                    MetaTarget target = new MetaTarget();
                    target.setTreeType(MetaTarget.TreeType.entity);
                    // asText with a default covers a missing or JSON-null nodeType. Such an item,
                    // or one with any value other than entity (for instance widget), is targeted
                    // as a field.
                    String nodeType = entry.getValue().path("nodeType").asText("field");
                    target.setElementType("entity".equals(nodeType) ? MetaTarget.ElementType.entity : MetaTarget.ElementType.field);
                    target.setLocateBy(MetaTarget.LocateBy.key);
                    target.setValue(entry.getKey());
                    removeOp.setTarget(target);
                    reverseOps.add(removeOp);
                }
            }

            // Items that were removed (in before but not after) → reverse: add
            for (Map.Entry<String, JsonNode> entry : beforeMap.entrySet()) {
                if (!afterMap.containsKey(entry.getKey())) {
                    MetaOp addOp = new MetaOp();
                    addOp.setIdempotencyKey(UUID.randomUUID().toString());
                    addOp.setOp(MetaOp.OpType.add);
                    MetaTarget target = new MetaTarget();
                    target.setTreeType(MetaTarget.TreeType.entity);
                    String nodeType = entry.getValue().path("nodeType").asText("field");
                    target.setElementType("entity".equals(nodeType) ? MetaTarget.ElementType.entity : MetaTarget.ElementType.field);
                    target.setLocateBy(MetaTarget.LocateBy.key);
                    target.setValue(entry.getKey());
                    // A missing or JSON-null parentId gives a null parent scope rather than the
                    // text null. The consumers resolve parentScope as a key, so the parent's id is
                    // turned into its key from the same snapshot.
                    String parentId = entry.getValue().path("parentId").asText(null);
                    target.setParentScope(keyOf(beforeItems, parentId));
                    addOp.setTarget(target);
                    // The whole before element becomes the op value, including id, key, name and
                    // parentId, so the add can recreate it.
                    addOp.setValue(objectMapper.convertValue(entry.getValue(), Map.class));
                    reverseOps.add(addOp);
                }
            }

            // Items that were modified → reverse: modify with before values
            for (Map.Entry<String, JsonNode> entry : beforeMap.entrySet()) {
                if (afterMap.containsKey(entry.getKey())) {
                    JsonNode beforeNode = entry.getValue();
                    JsonNode afterNode = afterMap.get(entry.getKey());
                    // JsonNode equality is a deep structural comparison, so a change in any
                    // property of the element, such as name or mustInput, produces a modify.
                    if (!beforeNode.equals(afterNode)) {
                        MetaOp updateOp = new MetaOp();
                        updateOp.setIdempotencyKey(UUID.randomUUID().toString());
                        updateOp.setOp(MetaOp.OpType.modify);
                        MetaTarget target = new MetaTarget();
                        target.setTreeType(MetaTarget.TreeType.entity);
                        target.setElementType("entity".equals(beforeNode.path("nodeType").asText("field")) ? MetaTarget.ElementType.entity : MetaTarget.ElementType.field);
                        target.setLocateBy(MetaTarget.LocateBy.key);
                        target.setValue(entry.getKey());
                        updateOp.setTarget(target);
                        // Restore ALL properties to before state via full replacement
                        updateOp.setValue(objectMapper.convertValue(beforeNode, Map.class));
                        reverseOps.add(updateOp);
                    }
                }
            }

            // Diff formItems (widgets)
            JsonNode beforeFormItems = before.path("formItems");
            JsonNode afterFormItems = after.path("formItems");
            // Widgets are diffed only when both snapshots hold a formItems array. Widgets present
            // in both snapshots never produce a modify op; only additions and removals are
            // reversed.
            if (beforeFormItems.isArray() && afterFormItems.isArray()) {
                Map<String, JsonNode> beforeFormMap = buildKeyMap(beforeFormItems);
                Map<String, JsonNode> afterFormMap = buildKeyMap(afterFormItems);

                // Added form items → reverse: remove
                for (Map.Entry<String, JsonNode> entry : afterFormMap.entrySet()) {
                    if (!beforeFormMap.containsKey(entry.getKey())) {
                        MetaOp removeOp = new MetaOp();
                        removeOp.setIdempotencyKey(UUID.randomUUID().toString());
                        removeOp.setOp(MetaOp.OpType.remove);
                        MetaTarget target = new MetaTarget();
                        // Widget targets always use the form tree and the widget element type;
                        // nodeType is not consulted for form items.
                        target.setTreeType(MetaTarget.TreeType.form);
                        target.setElementType(MetaTarget.ElementType.widget);
                        target.setLocateBy(MetaTarget.LocateBy.key);
                        target.setValue(entry.getKey());
                        removeOp.setTarget(target);
                        reverseOps.add(removeOp);
                    }
                }

                // Removed form items → reverse: add
                for (Map.Entry<String, JsonNode> entry : beforeFormMap.entrySet()) {
                    // A control whose entity item is re-added above comes back with that item
                    // (the field add lays out its own control), so it is not added twice.
                    if (!afterFormMap.containsKey(entry.getKey())
                            && !(beforeMap.containsKey(entry.getKey()) && !afterMap.containsKey(entry.getKey()))) {
                        MetaOp addOp = new MetaOp();
                        addOp.setIdempotencyKey(UUID.randomUUID().toString());
                        addOp.setOp(MetaOp.OpType.add);
                        MetaTarget target = new MetaTarget();
                        target.setTreeType(MetaTarget.TreeType.form);
                        target.setElementType(MetaTarget.ElementType.widget);
                        target.setLocateBy(MetaTarget.LocateBy.key);
                        target.setValue(entry.getKey());
                        target.setParentScope(keyOf(beforeFormItems, entry.getValue().path("parentId").asText(null)));
                        addOp.setTarget(target);
                        // The snapshot keeps the control class under "type"; the widget add reads
                        // it from "controlType".
                        Map<String, Object> value = objectMapper.convertValue(entry.getValue(), Map.class);
                        value.put("controlType", value.get("type"));
                        addOp.setValue(value);
                        reverseOps.add(addOp);
                    }
                }
            }

        } catch (Exception e) {
            // Because Exception is caught here, malformed JSON or a failed conversion never
            // reaches the caller, which sees only a shorter or empty list.
            LOG.log(Level.SEVERE, "[ReverseOpsGenerator] Failed to generate reverse ops", e);
        }
        return reverseOps;
    }

    /**
     * The key of the element with this id, or the id itself when no element has it.
     */
    private static String keyOf(JsonNode items, String id) {
        for (JsonNode item : items) {
            if (id != null && id.equals(item.path("id").asText(null))) return item.path("key").asText(id);
        }
        return id;
    }

    /**
     * Indexes elements by their key text and keeps array order. Elements with no key or a
     * JSON-null key are skipped, so they never appear in any op. When keys repeat, the later
     * element replaces the value but the entry keeps its first position. For example, keys [x, y,
     * x] give map order x, y, with x bound to the third element.
     */
    private Map<String, JsonNode> buildKeyMap(JsonNode items) {
        Map<String, JsonNode> map = new LinkedHashMap<>();
        for (JsonNode item : items) {
            String key = item.path("key").asText(null);
            if (key != null) {
                map.put(key, item);
            }
        }
        return map;
    }
}
