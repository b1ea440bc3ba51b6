/*
 * Finds the metadata element that a MetaOp targets and returns its id, key and parent id, or a
 * not-found result with a reason. find first sorts the op into one of three routes. Add and
 * createModel ops only resolve a parent container. Entity-tree targets are matched by key or id in
 * the entity items, with an optional parent-scope filter. All other targets are matched by key
 * among the controls of the metadata the applier edits for them (the form, its mobile design or
 * its list metadata). Every lookup is a linear scan in list order, so the first qualifying item
 * wins. Nothing is modified, and the class keeps no state besides its logger.
 */
package kd.bos.designer.ai.copilot.engine;

import java.util.List;
import java.util.logging.Logger;

import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListGridViewAp;

/**
 * MetaOps 定位引擎
 *
 * 职责：
 * - 精确匹配：通过 id/key 定位唯一元素
 * - 父作用域校验：防止同名不同父误命中
 * - 返回定位结果（elementId, key, parentId）
 */
public class MetaOpsFinder {

    private static final Logger LOG = Logger.getLogger(MetaOpsFinder.class.getName());

    /**
     * 定位目标元素
     *
     * @param metaOp MetaOp 操作
     * @param entityMeta 实体元数据
     * @param formMeta 表单元数据
     * @return 定位结果
     */
    public MetaOpsResult.FindResult find(MetaOp metaOp, EntityMetadata entityMeta, FormMetadata formMeta) {
        MetaTarget target = metaOp.getTarget();
        if (target == null) {
            return MetaOpsResult.FindResult.notFound("MetaOp missing target");
        }

        // add/createModel 操作：只需找到父容器
        if (metaOp.getOp() == MetaOp.OpType.add || metaOp.getOp() == MetaOp.OpType.createModel) {
            // Add and createModel ignore tree type and form metadata; they never return not found,
            // even when entity metadata is missing.
            return findParentForAdd(metaOp, entityMeta);
        }

        // 其他操作：精确定位目标元素
        if (target.getTreeType() == MetaTarget.TreeType.entity) {
            return findInEntity(target, entityMeta);
        } else {
            // Any tree type other than entity, including null, is looked up in the form metadata.
            return findInForm(target, formMeta);
        }
    }

    /**
     * 在实体树中精确定位
     */
    private MetaOpsResult.FindResult findInEntity(MetaTarget target, EntityMetadata entityMeta) {
        if (entityMeta == null || entityMeta.getItems() == null) {
            return MetaOpsResult.FindResult.notFound("Entity metadata is null");
        }

        // A locateBy other than key or id never matches, so the scan ends in not found; when it is
        // key or id, value must be non-null because equals is called on it.
        MetaTarget.LocateBy locateBy = target.getLocateBy();
        String value = target.getValue();
        String parentScope = target.getParentScope();

        // Holds the first matching item that has no parent, used only when a parentScope was given
        // and no parented item matched it.
        EntityItem fallbackMatch = null;

        for (EntityItem item : entityMeta.getItems()) {
            boolean keyMatch = false;
            if (locateBy == MetaTarget.LocateBy.key) {
                keyMatch = value.equals(item.getKey());
            } else if (locateBy == MetaTarget.LocateBy.id) {
                keyMatch = value.equals(item.getId());
            }

            if (!keyMatch) {
                continue;
            }

            // 父作用域校验
            if (parentScope != null) {
                String itemParentId = item.getParentId();
                if (itemParentId != null && !itemParentId.isEmpty()) {
                    // 通过 parentId 查找父节点的 key
                    String parentKey = findParentKey(itemParentId, entityMeta);
                    // parentScope is compared with the parent's key, not its id: for parentScope
                    // "entryentity", an item with parentId "p1" matches only if the item whose id
                    // is "p1" has key "entryentity".
                    if (parentScope.equals(parentKey)) {
                        return MetaOpsResult.FindResult.ok(item.getId(), item.getKey(), itemParentId);
                    }
                } else {
                    // item 没有父节点，记为备选匹配
                    if (fallbackMatch == null) {
                        // Only the first parentless match is kept; later parentless duplicates are
                        // ignored.
                        fallbackMatch = item;
                    }
                }
                // A matching item whose parent has a different key is dropped entirely and never
                // becomes the fallback; without a parentScope, the first key or id match is
                // returned directly.
                continue; // parentScope 不匹配，跳过
            }

            // 无 parentScope 约束，直接返回
            return MetaOpsResult.FindResult.ok(item.getId(), item.getKey(), resolveParentId(item, entityMeta));
        }

        // 如果 parentScope 约束下未找到，使用无父节点的备选匹配
        if (fallbackMatch != null) {
            // The fallback's parent id goes through resolveParentId, so it may become the first
            // item's id.
            return MetaOpsResult.FindResult.ok(fallbackMatch.getId(), fallbackMatch.getKey(), resolveParentId(fallbackMatch, entityMeta));
        }

        return MetaOpsResult.FindResult.notFound("Entity element not found: " + value);
    }

    /**
     * 解析元素的父节点 ID
     */
    private String resolveParentId(EntityItem item, EntityMetadata entityMeta) {
        // 优先使用 item 自带的 parentId
        if (item.getParentId() != null) {
            // An empty-string parentId still counts as present and is returned unchanged.
            return item.getParentId();
        }
        // 如果是 MainEntity，返回 null（根节点没有父节点）
        if (item instanceof MainEntity) {
            // A MainEntity without a parent id reports no parent.
            return null;
        }
        // 否则以第一个元素（主实体）作为父节点
        if (entityMeta.getItems() != null && !entityMeta.getItems().isEmpty()) {
            // Any other parentless item is assigned the id of the first item in the list as its
            // parent.
            return entityMeta.getItems().get(0).getId();
        }
        return null;
    }

    /**
     * 在表单中按 key 精确定位
     */
    private MetaOpsResult.FindResult findInForm(MetaTarget target, FormMetadata formMeta) {
        if (formMeta == null) {
            return MetaOpsResult.FindResult.notFound("Form metadata is null");
        }

        // The element is looked up where the applier works on it: the mobile design of a mob*
        // tree, and the list metadata for list columns, list buttons, filter columns and the list
        // itself.
        FormMetadata scope = scopeOf(target, formMeta);
        if (scope == null) {
            return MetaOpsResult.FindResult.notFound("No " + target.getTreeType() + " metadata for " + target.getElementType());
        }
        // listconfig and listgridview carry no key: the list's BillListAp or ListGridViewAp is the
        // target.
        MetaTarget.ElementType type = target.getElementType();
        if (type == MetaTarget.ElementType.listconfig || type == MetaTarget.ElementType.listgridview) {
            for (ControlAp<?> item : scope.getItems()) {
                if (type == MetaTarget.ElementType.listconfig ? item instanceof BillListAp : item instanceof ListGridViewAp) {
                    return MetaOpsResult.FindResult.ok(item.getId(), item.getKey(), item.getParentId());
                }
            }
            return MetaOpsResult.FindResult.notFound("List element not found: " + type);
        }

        // Form lookup always matches by key, whatever locateBy and parentScope say.
        String value = target.getValue();

        // 按 key 匹配表单元素
        List<?> items = scope.getItems();
        if (items != null) {
            for (Object item : items) {
                // Any control matches by its key, the first in list order.
                String itemKey = getItemKey(item);
                if (value.equals(itemKey)) {
                    String itemId = getItemId(item);
                    String parentId = getItemParentId(item);
                    return MetaOpsResult.FindResult.ok(itemId, itemKey, parentId);
                }
            }
        }

        return MetaOpsResult.FindResult.notFound("Form element not found: " + value);
    }

    /**
     * 为 add 操作查找父容器
     */
    private MetaOpsResult.FindResult findParentForAdd(MetaOp metaOp, EntityMetadata entityMeta) {
        MetaTarget target = metaOp.getTarget();
        // Only the parent scope matters for add; the target's value and locateBy are not used.
        String parentScope = target.getParentScope();

        if (parentScope != null && entityMeta != null && entityMeta.getItems() != null) {
            // 查找父分录
            for (EntityItem item : entityMeta.getItems()) {
                // Only Entity instances qualify, so a field whose key equals parentScope is
                // skipped.
                if (parentScope.equals(item.getKey()) && (item instanceof Entity)) {
                    // The found container's own parentId is reported as the parent.
                    return MetaOpsResult.FindResult.ok(item.getId(), item.getKey(), item.getParentId());
                }
            }
        }

        // 默认返回主实体
        if (entityMeta != null && entityMeta.getItems() != null && !entityMeta.getItems().isEmpty()) {
            EntityItem root = entityMeta.getItems().get(0);
            // With no scope match, the first entity item is returned as the container with no
            // parent id.
            return MetaOpsResult.FindResult.ok(root.getId(), root.getKey(), null);
        }

        // With no entity items at all, the result is still ok, but its id, key and parent are all
        // null.
        return MetaOpsResult.FindResult.ok(null, null, null);
    }

    /**
     * Returns the key of the item whose id equals parentId, or null if none exists; a null result
     * never equals a non-null parentScope.
     */
    private String findParentKey(String parentId, EntityMetadata entityMeta) {
        if (parentId == null) return null;
        for (EntityItem item : entityMeta.getItems()) {
            if (parentId.equals(item.getId())) {
                return item.getKey();
            }
        }
        return null;
    }

    /**
     * The metadata the applier edits for this target: the mobile form or mobile list of a PC bill
     * for mob* trees, then its list metadata for list-side element types; null when it has none.
     */
    private static FormMetadata scopeOf(MetaTarget target, FormMetadata formMeta) {
        FormMetadata scope = formMeta;
        if ((target.getTreeType() == MetaTarget.TreeType.mobform || target.getTreeType() == MetaTarget.TreeType.moblist)
                && formMeta.getRootAp() instanceof BillFormAp) {
            BillFormAp bill = (BillFormAp) formMeta.getRootAp();
            scope = target.getTreeType() == MetaTarget.TreeType.mobform ? bill.getMobMeta() : bill.getMobListMeta();
        }
        MetaTarget.ElementType type = target.getElementType();
        if (scope != null && (type == MetaTarget.ElementType.listcolumn || type == MetaTarget.ElementType.listbutton
                || type == MetaTarget.ElementType.commonfiltercolumn || type == MetaTarget.ElementType.schemefiltercolumn
                || type == MetaTarget.ElementType.listconfig || type == MetaTarget.ElementType.listgridview)) {
            scope = MetaOpsUtils.getListMeta(scope);
        }
        return scope;
    }

    /**
     * These three helpers read key, id or parent id from any form control and return null for
     * anything else.
     */
    private static String getItemKey(Object item) {
        return item instanceof ControlAp ? ((ControlAp<?>) item).getKey() : null;
    }

    private static String getItemId(Object item) {
        return item instanceof ControlAp ? ((ControlAp<?>) item).getId() : null;
    }

    private static String getItemParentId(Object item) {
        return item instanceof ControlAp ? ((ControlAp<?>) item).getParentId() : null;
    }
}
