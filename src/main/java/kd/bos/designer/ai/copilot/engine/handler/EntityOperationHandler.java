/*
 * Applies entity-level edits (add, remove and move) directly to a designer's EntityMetadata and
 * its paired FormMetadata. Adding builds an EntryEntity variant from the op's value map and
 * resolves its parent from the target's parentScope. It then lays out an advanced-panel chain
 * (panel, summary, toolbar, child panel) whose child panel hosts either a grid EntryAp or a
 * card-entry control tree, and registers row operations on the root entity. Removing deletes the
 * entity by key, cascades by parentId through all descendants, and drops matching field controls
 * and list columns. One generated id ties the entity, its entry control and its operations
 * together.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.TreeEntryEntity;
import kd.bos.metadata.entity.TreeSubEntryEntity;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.cardentry.SubCardEntryAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConSummaryPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * MetaOp 实体级操作处理器，负责处理：
 * - add_entity（新增实体）
 * - remove_entity（删除实体）
 * - move（移动实体）
 */
public class EntityOperationHandler {

    private static final Logger log = Logger.getLogger(EntityOperationHandler.class.getName());

    /** ResManager.loadKDString 的 packageName 参数 */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private final ObjectMapper objectMapper;

    public EntityOperationHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    // ==================== add_entity ====================

    /**
     * 应用 add_entity 操作：在 EntityMetadata 中新增实体 + 在 FormMetadata 中生成 AdvConAp/AdvConChildPanelAp/EntryAp（或 CardEntryAp）。
     * <p>
     * FormMetadata 结构生成规则：
     * <pre>
     * AdvConAp（key 为 advconap + 序号后缀）
     *   └── AdvConSummaryPanelAp（"高级面板摘要容器"）
     *   └── AdvConToolbarAp（"高级面板工具栏"）
     *   └── AdvConChildPanelAp（"高级面板子容器"）
     *         └── EntryAp（数据分录控件）
     * </pre>
     *
     * @param op         MetaOp（包含实体 key、name、tableName、entityType 等）
     * @param entityMeta 目标 EntityMetadata
     * @param formMeta   目标 FormMetadata
     */
    public void applyAddEntity(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        // The op value must be a map holding the entity definition (name, tableName, optional
        // entityType and entryDisplayType). A non-map value fails this cast, and a null value
        // makes the whole add a no-op with nothing changed.
        @SuppressWarnings("unchecked")
        Map<String, Object> entityDef = (Map<String, Object>) op.getValue();
        if (entityDef == null) return;

        // The target value becomes the entity key. It is reused as the entry control key and
        // embedded in every generated operation key.
        String entityKey = op.getTarget().getValue();
        String entityName = (String) entityDef.get("name");
        String tableName = (String) entityDef.get("tableName");
        // Any entityType other than the three subtype names below, including an unknown string,
        // falls through to a plain EntryEntity.
        String entityType = (String) entityDef.getOrDefault("entityType", "EntryEntity");

        // 将 parentScope 解析为父实体 ID，未指定 parentScope 时使用 MainEntity
        String parentId = resolveEntityParentId(op.getTarget(), entityMeta);

        // This single id is shared by the entity, its EntryAp or CardEntryAp, and the entryId
        // parameter of each row operation; those pieces refer to each other only through it.
        String entityId = DBServiceHelper.genStringId();

        // 创建 EntryEntity（或子类）并注册到 EntityMetadata.items
        EntryEntity newEntry;
        // Sub-entry variants validate their parent first: the parentId must exist and be an
        // EntryEntity that is not a SubEntryEntity. A failure throws before anything is added to
        // either metadata object.
        if ("TreeSubEntryEntity".equals(entityType)) {
            TreeSubEntryEntity tse = new TreeSubEntryEntity();
            validateSubEntryParent(parentId, entityMeta);
            tse.setParentEntryId(parentId);
            newEntry = tse;
            log.info("[MetaOpsApplier] applyAddEntity: creating TreeSubEntryEntity, parentEntryId=" + parentId);
        } else if ("SubEntryEntity".equals(entityType)) {
            SubEntryEntity se = new SubEntryEntity();
            validateSubEntryParent(parentId, entityMeta);
            se.setParentEntryId(parentId);
            newEntry = se;
            log.info("[MetaOpsApplier] applyAddEntity: creating SubEntryEntity, parentEntryId=" + parentId);
        } else if ("TreeEntryEntity".equals(entityType)) {
            newEntry = new TreeEntryEntity();
        } else {
            newEntry = new EntryEntity();
        }
        newEntry.setId(entityId);
        newEntry.setKey(entityKey);
        // A missing display name falls back to the key, so an entity defined only by key and
        // tableName still gets a visible name.
        newEntry.setName(new LocaleString(entityName != null ? entityName : entityKey));

        // The check runs after the object is built but before it joins entityMeta's items. A
        // missing or empty table name therefore throws with both metadata objects still untouched.
        if (tableName == null || tableName.isEmpty()) {
            throw new RuntimeException("[EntityHandler] add entity '" + entityKey
                    + "': tableName is required but missing. Caller must provide tableName in entityDef.");
        }

        newEntry.setTableName(tableName);
        // For sub-entries the parent id is stored both as parentEntryId and as the generic
        // parentId. removeChildrenByParentId follows the latter when cascading a delete.
        newEntry.setParentId(parentId);
        entityMeta.getItems().add(newEntry);
        log.info("[MetaOpsApplier] applyAddEntity: entityKey=" + entityKey + ", entityId=" + entityId);

        // 生成 FormMetadata 结构
        boolean isTreeEntry = "TreeEntryEntity".equals(entityType) || "TreeSubEntryEntity".equals(entityType);
        Map<String, Object> extra = op.getExtra();
        // An optional formParentScope in extra picks the form control that hosts the new panel.
        // When it is absent or empty, createAdvConChain falls back to its default lookup.
        String formParentScope = extra != null ? (String) extra.get("formParentScope") : null;

        // Buttons are never skipped here, so an added entity always gets add and delete toolbar
        // buttons, plus an insert button for tree types.
        AdvConChainResult acResult = createAdvConChain(entityKey, entityName, entityId,
                isTreeEntry, entityMeta, formMeta, formParentScope, false);
        String childPanelId = acResult.childPanelId;

        // 根据 entryDisplayType 决定创建卡片分录还是表格分录
        String entryDisplayType = (String) entityDef.getOrDefault("entryDisplayType", "grid");
        // Only "card", in any letter case, selects the card branch. For example "Card" gives a
        // card entry, while "list" or a missing value gives a grid.
        boolean isCardEntry = "card".equalsIgnoreCase(entryDisplayType);

        if (isCardEntry) {
            boolean isSubEntry = "SubEntryEntity".equals(entityType) || "TreeSubEntryEntity".equals(entityType);
            // Sub-entry types get a SubCardEntryAp; top-level types get a plain CardEntryAp.
            CardEntryAp cardEntryAp = isSubEntry ? new SubCardEntryAp() : new CardEntryAp();
            cardEntryAp.setId(entityId);
            cardEntryAp.setKey(entityKey);
            cardEntryAp.setName(new LocaleString(entityName != null ? entityName : entityKey));
            cardEntryAp.setEntryId(entityId);
            cardEntryAp.setEntry(newEntry);
            cardEntryAp.setParentId(childPanelId);
            formMeta.getItems().add(cardEntryAp);

            // CardEntryViewAp
            String viewApId = DBServiceHelper.genStringId();
            CardEntryViewAp cardViewAp = new CardEntryViewAp();
            cardViewAp.setId(viewApId);
            cardViewAp.setKey(entityKey + "viewap");
            cardViewAp.setName(new LocaleString(ResManager.loadKDString("卡片分录视图", "MetaOpsApplier_50", BOS_DESIGNER_AI)));
            cardViewAp.setLayoutStyle(1);
            // The view is parented to entityId, which is the CardEntryAp just added, and the row
            // below is parented to the view. This gives the chain card entry → view → row.
            cardViewAp.setParentId(entityId);
            formMeta.getItems().add(cardViewAp);

            // CardEntryRowAp
            String rowApId = DBServiceHelper.genStringId();
            CardEntryRowAp cardRowAp = new CardEntryRowAp();
            cardRowAp.setId(rowApId);
            cardRowAp.setKey(entityKey + "rowap");
            cardRowAp.setName(new LocaleString(ResManager.loadKDString("卡片", "MetaOpsApplier_51", BOS_DESIGNER_AI)));
            cardRowAp.setParentId(viewApId);
            cardRowAp.setGrow(0);
            cardRowAp.setShrink(0);
            // Each card row has a fixed 300px by 250px size, and grow and shrink are set to 0 so
            // the layout does not stretch it.
            cardRowAp.setHeight(new LocaleString("250px"));
            cardRowAp.setWidth(new LocaleString("300px"));
            formMeta.getItems().add(cardRowAp);

            log.info("[MetaOpsApplier] applyAddEntity: created " + (isSubEntry ? "SubCardEntryAp" : "CardEntryAp") + " hierarchy key=" + entityKey
                    + ", cardEntryApId=" + entityId + ", viewApId=" + viewApId + ", rowApId=" + rowApId);
        } else {
            EntryAp entryAp = new EntryAp();
            entryAp.setId(entityId);
            entryAp.setKey(entityKey);
            entryAp.setEntryId(entityId);
            entryAp.setName(new LocaleString(entityName != null ? entityName : entityKey));
            entryAp.setParentId(childPanelId);
            entryAp.setShowSeq(true);
            // Every grid shows sequence numbers, but only top-level entries set the selection
            // checkbox flag; sub-entry grids leave it unset.
            if (!"SubEntryEntity".equals(entityType) && !"TreeSubEntryEntity".equals(entityType)) {
                entryAp.setShowSelChexkbox(true);
            }
            entryAp.setEntry(newEntry);
            formMeta.getItems().add(entryAp);
            log.info("[MetaOpsApplier] applyAddEntity: created EntryAp key=" + entityKey + ", entryId=" + entityId);
        }
    }

    /**
     * 创建 AdvConAp 面板链路结果。
     */
    public static class AdvConChainResult {
        /**
         * The ids of the controls created by createAdvConChain, so a caller can parent further
         * controls under the toolbar or child panel. keySuffix lets it build keys that match the
         * new panel.
         */
        public String advConId;
        public String toolbarId;
        public String childPanelId;
        public String keySuffix;
    }

    /**
     * 创建 AdvConAp 完整链路（AdvConAp → SummaryPanel → Toolbar → ChildPanel），
     * 并注册 newentry/deleteentry Operation，未跳过时生成默认按钮（增行、删行）。
     *
     * @param entityKey         实体唯一标识
     * @param entityName        实体显示名称（可为 null）
     * @param entityId          实体 ID（EntryEntity.getId()）
     * @param isTreeEntry       是否为树形分录（TreeEntryEntity / TreeSubEntryEntity）
     * @param entityMeta        目标 EntityMetadata
     * @param formMeta          目标 FormMetadata
     * @param formParentScope   MetaOp 的 formParentScope（null 时使用默认逻辑）
     * @param skipDefaultButtons 是否跳过在 advcontoolbarap 下注册 newentry/deleteentry/insertentry 按钮
     * @return AdvConChainResult 包含所有新建控件的 ID
     */
    public AdvConChainResult createAdvConChain(String entityKey, String entityName,
                                                String entityId, boolean isTreeEntry,
                                                EntityMetadata entityMeta, FormMetadata formMeta,
                                                String formParentScope, boolean skipDefaultButtons) {
        AdvConChainResult result = new AdvConChainResult();

        // keySuffix：首个面板无后缀，后续面板加序号后缀
        int advConCount = 0;
        // The suffix counts every AdvConAp in the whole form, not only those under the chosen
        // parent. With 0 existing it is "" (key advconap), with 1 it is "_2", and with 2 it is
        // "_3"; "_1" is never produced.
        for (ControlAp<?> item : formMeta.getItems()) {
            if (item instanceof AdvConAp) advConCount++;
        }
        String keySuffix = advConCount == 0 ? "" : "_" + (advConCount + 1);
        result.keySuffix = keySuffix;

        // 1. 生成 AdvConAp（以实体名称命名）
        // 父节点 ID：优先使用 formParentScope 对应的控件 ID；若未指定，使用默认查找逻辑
        String advConParentId;
        // A non-empty formParentScope takes priority. The resolved id is then compared with equals
        // against every item's parentId, so the lookup has to return an id.
        if (formParentScope != null && !formParentScope.isEmpty()) {
            advConParentId = MetaOpsUtils.resolveFormParentId(formMeta, formParentScope);
            log.info("[EntityHandler] createAdvConChain: using formParentScope='" + formParentScope + "' -> parentId=" + advConParentId);
        } else {
            advConParentId = MetaOpsUtils.findAdvConParentId(formMeta);
        }
        String advConId = DBServiceHelper.genStringId();
        result.advConId = advConId;

        AdvConAp advCon = new AdvConAp();
        advCon.setId(advConId);
        advCon.setKey("advconap" + keySuffix);
        advCon.setName(new LocaleString(entityName != null ? entityName : entityKey));
        advCon.setParentId(advConParentId);
        advCon.setCollapsible(true);
        advCon.setBackColor("#ffffff");
        advCon.setGrow(0);
        advCon.setShrink(0);
        Style advStyle = new Style();
        Margin advMargin = new Margin();
        advMargin.setTop("10px");
        advStyle.setMargin(advMargin);
        advCon.setStyle(advStyle);

        // 新 AdvConAp index 排在同父节点下所有已有 AdvConAp 之后：
        // 若找到已有最大 AdvConAp index，则插到其后（并把该位置起所有后续 sibling index 全部 +1 让出空位）；
        // 否则按所有 sibling index 最大值 +1 处理（首个 AdvConAp 的场景）。
        int entryIndex = 0;
        // Finds the highest index held by an AdvConAp that is a sibling under the same parent; -1
        // means there is none yet.
        int lastAdvConIndex = -1;
        for (ControlAp<?> item : formMeta.getItems()) {
            if (advConParentId.equals(item.getParentId()) && item instanceof AdvConAp) {
                lastAdvConIndex = Math.max(lastAdvConIndex, item.getIndex());
            }
        }
        if (lastAdvConIndex >= 0) {
            entryIndex = lastAdvConIndex + 1;
            // The shift runs before the new panel is added, so the panel never bumps itself.
            // Example: siblings at 0, 1 (AdvConAp) and 2 give lastAdvConIndex 1; the sibling at 2
            // moves to 3 and the new panel takes 2.
            for (ControlAp<?> item : formMeta.getItems()) {
                if (advConParentId.equals(item.getParentId()) && item.getIndex() >= entryIndex) {
                    item.setIndex(item.getIndex() + 1);
                }
            }
        } else {
            // With no sibling AdvConAp the new panel goes after all siblings. Indices 0, 1 and 3
            // give 4, and an empty parent leaves the index at 0.
            for (ControlAp<?> item : formMeta.getItems()) {
                if (advConParentId.equals(item.getParentId())) {
                    entryIndex = Math.max(entryIndex, item.getIndex() + 1);
                }
            }
        }
        advCon.setIndex(entryIndex);
        formMeta.getItems().add(advCon);
        log.info("[EntityHandler] createAdvConChain: created AdvConAp key=advconap" + keySuffix + ", parentId=" + advConParentId);

        // 2. 生成 AdvConSummaryPanelAp（摘要容器）
        String summaryPanelId = DBServiceHelper.genStringId();
        // The summary panel gets no explicit index, while the toolbar takes 1 and the child panel
        // 2 inside the same AdvConAp.
        AdvConSummaryPanelAp summaryPanel = new AdvConSummaryPanelAp();
        summaryPanel.setId(summaryPanelId);
        summaryPanel.setKey("advconsummarypanelap" + keySuffix);
        summaryPanel.setName(new LocaleString(ResManager.loadKDString("高级面板摘要容器", "MetaOpsApplier_20", BOS_DESIGNER_AI)));
        summaryPanel.setParentId(advConId);
        formMeta.getItems().add(summaryPanel);

        // 3. 生成 AdvConToolbarAp（工具栏容器，index=1）
        String toolbarId = DBServiceHelper.genStringId();
        result.toolbarId = toolbarId;
        AdvConToolbarAp toolbar = new AdvConToolbarAp();
        toolbar.setId(toolbarId);
        toolbar.setKey("advcontoolbarap" + keySuffix);
        toolbar.setName(new LocaleString(ResManager.loadKDString("高级面板工具栏", "MetaOpsApplier_21", BOS_DESIGNER_AI)));
        toolbar.setParentId(advConId);
        toolbar.setIndex(1);
        formMeta.getItems().add(toolbar);

        // 4. 注册 newentry/deleteentry Operation，并生成对应的 AdvConBarItemAp 按钮
        // newentry/deleteentry 各自只操作自己所属的子实体
        String newEntryOpKey = "newentry_" + entityKey;
        String deleteEntryOpKey = "deleteentry_" + entityKey;

        // 4a. 注册 newentry Operation
        Operation newEntryOp = new Operation();
        newEntryOp.setId(DBServiceHelper.genStringId());
        newEntryOp.setKey(newEntryOpKey);
        newEntryOp.setName(new LocaleString(ResManager.loadKDString("新增分录", "MetaOpsApplier_22", BOS_DESIGNER_AI)));
        newEntryOp.setOperationType("newentry");
        NewEntryParameter newEntryParam = new NewEntryParameter();
        newEntryParam.setEntryId(entityId);
        newEntryOp.setParameter(newEntryParam);
        // Operations always go on the root entity, even for sub-entries, and they are registered
        // whether or not buttons are skipped. A caller that skips buttons can still bind its own
        // buttons to these keys.
        entityMeta.getRootEntity().getOperations().add(newEntryOp);

        // 4b. 注册 deleteentry Operation
        Operation deleteEntryOp = new Operation();
        deleteEntryOp.setId(DBServiceHelper.genStringId());
        deleteEntryOp.setKey(deleteEntryOpKey);
        deleteEntryOp.setName(new LocaleString(ResManager.loadKDString("删除分录", "MetaOpsApplier_23", BOS_DESIGNER_AI)));
        deleteEntryOp.setOperationType("deleteentry");
        EntryOpParameter deleteEntryParam = new EntryOpParameter();
        deleteEntryParam.setEntryId(entityId);
        deleteEntryOp.setParameter(deleteEntryParam);
        entityMeta.getRootEntity().getOperations().add(deleteEntryOp);

        log.info("[EntityHandler] createAdvConChain: created operations newentry=" + newEntryOpKey
                + ", deleteentry=" + deleteEntryOpKey + " for entityId=" + entityId);

        // The add button keeps the control's default index, delete is set to 1 and insert to 2.
        // All three share the panel's keySuffix, for example tb_new_2 and tb_del_2.
        if (!skipDefaultButtons) {
            // 4c. 生成 newentry 对应的 AdvConBarItemAp 按钮
            String newEntryBtnId = DBServiceHelper.genStringId();
            AdvConBarItemAp newEntryBtn = new AdvConBarItemAp();
            newEntryBtn.setId(newEntryBtnId);
            newEntryBtn.setKey("tb_new" + keySuffix);
            newEntryBtn.setName(new LocaleString(ResManager.loadKDString("增行", "MetaOpsApplier_24", BOS_DESIGNER_AI)));
            // A button reaches its operation only through this key, so renaming an operation key
            // requires the same change here.
            newEntryBtn.setOperationKey(newEntryOpKey);
            newEntryBtn.setOperationStyle(0);
            newEntryBtn.setParentId(toolbarId);
            formMeta.getItems().add(newEntryBtn);

            // 4d. 生成 deleteentry 对应的 AdvConBarItemAp 按钮
            String delEntryBtnId = DBServiceHelper.genStringId();
            AdvConBarItemAp delEntryBtn = new AdvConBarItemAp();
            delEntryBtn.setId(delEntryBtnId);
            delEntryBtn.setKey("tb_del" + keySuffix);
            delEntryBtn.setName(new LocaleString(ResManager.loadKDString("删行", "MetaOpsApplier_25", BOS_DESIGNER_AI)));
            delEntryBtn.setOperationKey(deleteEntryOpKey);
            delEntryBtn.setOperationStyle(0);
            delEntryBtn.setParentId(toolbarId);
            delEntryBtn.setIndex(1);
            formMeta.getItems().add(delEntryBtn);
        }

        // 4e. 树形分录自动注册 insertentry Operation 和按钮
        if (isTreeEntry) {
            String insertEntryOpKey = "insertentry_" + entityKey;
            Operation insertEntryOp = new Operation();
            insertEntryOp.setId(DBServiceHelper.genStringId());
            insertEntryOp.setKey(insertEntryOpKey);
            insertEntryOp.setName(new LocaleString(ResManager.loadKDString("插入分录", "MetaOpsApplier_26", BOS_DESIGNER_AI)));
            insertEntryOp.setOperationType("insertentry");
            EntryOpParameter insertEntryParam = new EntryOpParameter();
            insertEntryParam.setEntryId(entityId);
            insertEntryOp.setParameter(insertEntryParam);
            entityMeta.getRootEntity().getOperations().add(insertEntryOp);

            if (!skipDefaultButtons) {
                AdvConBarItemAp insertEntryBtn = new AdvConBarItemAp();
                insertEntryBtn.setId(DBServiceHelper.genStringId());
                insertEntryBtn.setKey("tb_insert" + keySuffix);
                insertEntryBtn.setName(new LocaleString(ResManager.loadKDString("插入分录", "MetaOpsApplier_26", BOS_DESIGNER_AI)));
                insertEntryBtn.setOperationKey(insertEntryOpKey);
                insertEntryBtn.setOperationStyle(0);
                insertEntryBtn.setParentId(toolbarId);
                insertEntryBtn.setIndex(2);
                formMeta.getItems().add(insertEntryBtn);
            }
            log.info("[EntityHandler] createAdvConChain: created insertentry operation=" + insertEntryOpKey + " for entityId=" + entityId);
        }

        // 5. 生成 AdvConChildPanelAp（子容器，column 方向，index=2，承载 EntryAp）
        String childPanelId = DBServiceHelper.genStringId();
        result.childPanelId = childPanelId;
        AdvConChildPanelAp childPanel = new AdvConChildPanelAp();
        childPanel.setId(childPanelId);
        childPanel.setKey("advconchildcanelap" + keySuffix);
        childPanel.setName(new LocaleString(ResManager.loadKDString("高级面板子容器", "MetaOpsApplier_27", BOS_DESIGNER_AI)));
        childPanel.setParentId(advConId);
        childPanel.setIndex(2);
        childPanel.setDirection("column");
        childPanel.setWrap(false);
        childPanel.setAlignItems("stretch");
        formMeta.getItems().add(childPanel);

        return result;
    }

    /**
     * 校验 SubEntryEntity/TreeSubEntryEntity 的父实体：
     * parentId 必须指向 EntryEntity，且不能指向 SubEntryEntity 本身（不支持多层嵌套）。
     */
    public void validateSubEntryParent(String parentId, EntityMetadata entityMeta) {
        // A linear scan by id where the first match decides. For example, a default MainEntity id
        // passes only if that item is itself an EntryEntity, and a SubEntryEntity parent is always
        // rejected.
        for (EntityItem item : entityMeta.getItems()) {
            if (parentId.equals(item.getId())) {
                if (!(item instanceof EntryEntity)) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("SubEntryEntity 的 parentScope 必须指向 EntryEntity，当前指向 %1$s (key=%2$s)", "MetaOpsApplier_28", BOS_DESIGNER_AI),
                            item.getClass().getSimpleName(), item.getKey()));
                }
                if (item instanceof SubEntryEntity) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("SubEntryEntity 不支持多层嵌套，parentScope 指向的 '%1$s' 本身是 SubEntryEntity", "MetaOpsApplier_29", BOS_DESIGNER_AI),
                            item.getKey()));
                }
                return;
            }
        }
        // Reached only when no item carries the id at all.
        throw new RuntimeException(String.format(ResManager.loadKDString("SubEntryEntity 的 parentScope 对应的 parentId=%1$s 不存在于 EntityMetadata 中", "MetaOpsApplier_6", BOS_DESIGNER_AI), parentId));
    }

    // ==================== remove_entity ====================

    /**
     * 应用 remove_entity：从 EntityMetadata 中移除指定实体及其所有子项。
     *
     * @param op         MetaOp（包含要移除的实体 key）
     * @param entityMeta 目标 EntityMetadata
     * @param formMeta   目标 FormMetadata
     */
    public void applyRemoveEntity(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        // The target value is the key of the entity to delete.
        String key = op.getTarget().getValue();

        // 先从 items 中定位实体，获取其 id，再递归移除所有 parentId 等于该 id 的子项
        String removedId = null;
        // Only the first item with this key is removed, and its id is kept for the cascade. If
        // none matches, the cascade is skipped, but the form and list cleanup by key below still
        // runs.
        Iterator<?> entityIt = entityMeta.getItems().iterator();
        while (entityIt.hasNext()) {
            Object next = entityIt.next();
            if (next instanceof EntityItem && key.equals(((EntityItem) next).getKey())) {
                removedId = ((EntityItem) next).getId();
                entityIt.remove();
                break;
            }
        }

        // 按 parentId 级联移除子项（字段/子分录等）
        if (removedId != null) {
            // Removes fields, sub-entries and their descendants, together with each child's form
            // control and list columns.
            removeChildrenByParentId(entityMeta, formMeta, removedId);
        }

        // 移除 formMeta 中对应的 FormItem
        removeFormItemByKey(formMeta, key);
        if (removedId != null) {
            removeEntryControlChain(entityMeta, formMeta, removedId, key);
        }

        // ★ 实体删除级联：移除列表元数据中 listFieldId 等于该实体 key 的列
        removeListColumnByFieldKey(formMeta, key);
    }

    /**
     * 移除实体对应的分录控件（及其所在的高级面板链路），并移除根实体上该实体的分录操作。
     */
    private void removeEntryControlChain(EntityMetadata entityMeta, FormMetadata formMeta,
                                         String entityId, String entityKey) {
        List<ControlAp<?>> items = formMeta.getItems();
        if (items != null) {
            ControlAp<?> root = findControlById(items, entityId);
            if (root != null) {
                ControlAp<?> panel = findControlById(items, root.getParentId());
                if (panel instanceof AdvConChildPanelAp) {
                    ControlAp<?> advCon = findControlById(items, panel.getParentId());
                    if (advCon instanceof AdvConAp) {
                        root = advCon;
                    }
                }
                items.remove(root);
            }
            FormControlHandler.removeFormChildrenByParentId(formMeta, root != null ? root.getId() : entityId);
        }
        List<String> opKeys = Arrays.asList("newentry_" + entityKey, "deleteentry_" + entityKey,
                "insertentry_" + entityKey);
        entityMeta.getRootEntity().getOperations().removeIf(o -> opKeys.contains(o.getKey()));
    }

    private ControlAp<?> findControlById(List<ControlAp<?>> items, String id) {
        if (id == null) return null;
        for (ControlAp<?> item : items) {
            if (id.equals(item.getId())) return item;
        }
        return null;
    }

    /**
     * 递归按 parentId 移除 entityMeta 中所有子项（字段、子分录等），并同步从 formMeta 移除对应 FormItem。
     */
    private void removeChildrenByParentId(EntityMetadata entityMeta, FormMetadata formMeta, String targetId) {
        // 收集被移除子项的 id，供后续递归处理其子级
        List<String> childIds = new ArrayList<>();
        // Direct children are removed in one iterator pass while their ids are collected, and the
        // recursion then runs per collected id. Example: entity E with field F and sub-entry S
        // holding field G; the first pass removes F and S, recursion on S removes G, and recursion
        // on F finds nothing.
        Iterator<?> it = entityMeta.getItems().iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof EntityItem) {
                EntityItem ei = (EntityItem) next;
                if (targetId.equals(ei.getParentId())) {
                    childIds.add(ei.getId());
                    // 同步从 formMeta 移除对应 FormItem
                    removeFormItemByKey(formMeta, ei.getKey());
                    // ★ 同步从列表元数据中移除对应列
                    removeListColumnByFieldKey(formMeta, ei.getKey());
                    if (ei instanceof EntryEntity) {
                        removeEntryControlChain(entityMeta, formMeta, ei.getId(), ei.getKey());
                    }
                    // Removing through the iterator keeps the scan over the same list from failing
                    // with a ConcurrentModificationException.
                    it.remove();
                }
            }
        }
        // 递归处理每个子项的孙子级
        for (String childId : childIds) {
            removeChildrenByParentId(entityMeta, formMeta, childId);
        }
    }

    /**
     * 在 formMeta.items 中按 key 删除第一个匹配的字段控件（EntryFieldAp / FieldAp）。
     */
    private void removeFormItemByKey(FormMetadata formMeta, String key) {
        // A null item list means there is nothing to remove.
        List<ControlAp<?>> items = formMeta.getItems();
        if (items == null) return;
        Iterator<ControlAp<?>> it = items.iterator();
        while (it.hasNext()) {
            ControlAp<?> item = it.next();
            String itemKey = null;
            // Only EntryFieldAp and FieldAp are compared; every other control leaves itemKey null
            // and never matches. Only the first match is removed, so any later control with the
            // same key stays.
            if (item instanceof EntryFieldAp) {
                itemKey = ((EntryFieldAp) item).getKey();
            } else if (item instanceof FieldAp) {
                itemKey = ((FieldAp) item).getKey();
            }
            if (key.equals(itemKey)) {
                it.remove();
                return;
            }
        }
    }

    /**
     * 从列表元数据中移除 listFieldId 等于指定字段 key 的列。
     */
    private void removeListColumnByFieldKey(FormMetadata formMeta, String fieldKey) {
        // Without list metadata there are no columns to clean up.
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) return;

        Iterator<ControlAp<?>> it = listMeta.getItems().iterator();
        while (it.hasNext()) {
            ControlAp<?> item = it.next();
            // Unlike form controls, every column whose listFieldId matches is removed, not just
            // the first.
            if (item instanceof ListColumnAp) {
                ListColumnAp col = (ListColumnAp) item;
                if (fieldKey.equals(col.getListFieldId())) {
                    it.remove();
                    log.info("[EntityHandler] 实体删除级联移除列表列: fieldKey=" + fieldKey
                            + ", columnKey=" + col.getKey());
                }
            }
        }
    }

    // ==================== move ====================

    /**
     * 应用 move 操作：移动 EntityItem 到新的父实体下。
     *
     * @param op         MetaOp（extra 中的 destination 为目标实体 key）
     * @param entityMeta 目标 EntityMetadata
     */
    public void applyMove(MetaOp op, EntityMetadata entityMeta) {
        String key = op.getTarget().getValue();
        Map<String, Object> extra = op.getExtra();

        // Without a destination entry in extra, the move does nothing.
        if (extra != null && extra.containsKey("destination")) {
            // String.valueOf turns a null destination into the text "null", which is then matched
            // like any other key.
            String destEntityKey = String.valueOf(extra.get("destination"));
            String destId = null;

            for (EntityItem item : entityMeta.getItems()) {
                if (destEntityKey.equals(item.getKey())) {
                    destId = item.getId();
                    break;
                }
            }

            // An unknown destination returns silently without changing anything.
            if (destId == null) return;

            // Only the first item with the moved key is re-parented, and only its parentId
            // changes; form controls and the item's own children are left as they are.
            for (EntityItem item : entityMeta.getItems()) {
                if (key.equals(item.getKey())) {
                    item.setParentId(destId);
                    break;
                }
            }
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 将 parentScope（key）解析为 EntityMetadata.items 中对应项的 id（即 parentId 值）。
     * <p>
     * 指定 parentScope 时匹配 Entity 类型（先精确、后剥离前缀模糊匹配），未匹配则报错；
     * 未指定 parentScope 时使用 MainEntity。
     *
     * @param target     MetaTarget（包含 parentScope 字段）
     * @param entityMeta 目标 EntityMetadata
     * @return 父节点 ID
     * @throws RuntimeException 如果无法确定 parentId
     */
    private String resolveEntityParentId(MetaTarget target, EntityMetadata entityMeta) {
        // Null or empty items make any parent resolution impossible, so it throws before the scope
        // is read.
        if (entityMeta == null || entityMeta.getItems() == null || entityMeta.getItems().isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("EntityMetadata 无有效 items，无法确定字段的 parentId", "MetaOpsApplier_11", BOS_DESIGNER_AI));
        }
        String parentScope = target.getParentScope();
        // With no scope, the first MainEntity becomes the parent; a metadata object without one
        // throws.
        if (parentScope == null || parentScope.isEmpty()) {
            // 没有 parentScope，使用 MainEntity.id
            for (EntityItem item : entityMeta.getItems()) {
                if (item instanceof MainEntity) {
                    return item.getId();
                }
            }
            throw new RuntimeException(ResManager.loadKDString("EntityMetadata 中找不到 MainEntity，无法确定字段的 parentId", "MetaOpsApplier_12", BOS_DESIGNER_AI));
        }
        // 优先精确匹配 Entity 类型的 key
        for (EntityItem item : entityMeta.getItems()) {
            // Only Entity instances are candidates, so a field key given as scope never resolves.
            // An exact key match wins over the fuzzy pass below.
            if (item instanceof Entity && parentScope.equals(item.getKey())) {
                return item.getId();
            }
        }
        // ★ 模糊匹配：剥离 ISV 前缀后比较
        String scopeSuffix = MetaOpsUtils.stripIsvPrefix(parentScope);
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Entity) {
                String itemKey = item.getKey();
                if (itemKey != null && scopeSuffix.equals(MetaOpsUtils.stripIsvPrefix(itemKey))) {
                    log.warning("[MetaOpsApplier] resolveEntityParentId: parentScope '" + parentScope
                            + "' fuzzy matched to entity key='" + itemKey + "'");
                    return item.getId();
                }
            }
        }
        // 未找到匹配的 Entity —— 不回退到 MainEntity，直接报错并列出可用实体
        StringBuilder available = new StringBuilder();
        // Builds the error hint from every Entity as key(ClassName) followed by a comma and space,
        // so the list keeps a trailing separator.
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Entity) {
                available.append(item.getKey()).append("(")
                        .append(item.getClass().getSimpleName()).append("), ");
            }
        }
        throw new RuntimeException("[MetaOpsApplier] parentScope '" + parentScope
                + "' " + String.format(ResManager.loadKDString("在 EntityMetadata 中未找到匹配的实体。可用实体: [%1$s]。请检查 parentScope 是否为 getFormSchema 返回的原始 entityKey。", "MetaOpsApplier_37", BOS_DESIGNER_AI), available));
    }

}
