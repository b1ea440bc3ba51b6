/*
 * Lists, adds, updates and deletes the conditional rules stored in a form's metadata. Each public
 * entry checks its arguments and then builds a MetaContext through loadMetaContext, which holds
 * the form and entity metadata. It then asks MetadataUtil whether the form may be read or edited.
 * Form rules are changed in the rule lists of layout controls, and business rules in the entity
 * tree. Each change is saved by one saveAndLog call that writes both metadata objects. Action maps
 * become action objects through two factories, and failures come back as fail results rather than
 * exceptions.
 */
package kd.bos.designer.property.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.entity.rule.BizRuleAction;
import kd.bos.metadata.entity.rule.CallFieldChangeAction;
import kd.bos.metadata.entity.rule.ClearValueAction;
import kd.bos.metadata.entity.rule.FillQtyAction;
import kd.bos.metadata.entity.rule.FormulaAction;
import kd.bos.metadata.entity.rule.SetEqutionAction;
import kd.bos.metadata.entity.rule.TakeBasePropertyAction;
import kd.bos.metadata.entity.rule.TakeValueId;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.DelFieldFmtAction;
import kd.bos.metadata.form.rule.DisplayStyle;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleAction;
import kd.bos.metadata.form.rule.HideControlAction;
import kd.bos.metadata.form.rule.HideFieldAction;
import kd.bos.metadata.form.rule.LockControlAction;
import kd.bos.metadata.form.rule.LockFieldAction;
import kd.bos.metadata.form.rule.SetFieldFmtAction;
import kd.bos.metadata.form.rule.ShowControlAction;
import kd.bos.metadata.form.rule.ShowFieldAction;
import kd.bos.metadata.form.rule.UnlockControlAction;
import kd.bos.metadata.form.rule.UnlockFieldAction;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListGridViewAp;

/**
 * 表单元数据规则管理服务
 * <p>
 * 提供表单规则的增删改查（CRUD）能力，通过解析表单元数据（FormMetadata / EntityMetadata）
 * 并直接修改内存中的元数据对象，最终通过 MetadataUtil.saveAndLog 保存。
 * </p>
 * <p>
 * 规则动作通过 JSON Map + 工厂方法的方式创建。
 * </p>
 * <p>
 * 规则类型：
 * <ul>
 *   <li>formRule  — 界面规则，定义在 kd.bos.metadata.form.rule 包下的类</li>
 *   <li>bizRule   — 业务规则，定义在 kd.bos.metadata.entity.rule 包下的类</li>
 * </ul>
 * </p>
 */
public class MetaRuleService {

    private static final Log logger = LogFactory.getLog(MetaRuleService.class);

    /**
     * The two rule-type values accepted anywhere in this class. Comparisons use equals, so they
     * are case-sensitive: "FormRule" with a capital F is rejected.
     */
    private static final String RULE_TYPE_FORM = "formRule";
    private static final String RULE_TYPE_BIZ = "bizRule";

    /**
     * Passed as the third argument of every ResManager.loadKDString call here, together with a
     * per-message key.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /**
     * Every member is static, so the class is used only through its static entry points.
     */
    private MetaRuleService() {
        // prevent instantiation
    }

    // ==================== Query Rules ====================

    /**
     * 查询指定表单的所有规则（界面规则和/或业务规则）
     *
     * @param formNumber 表单编码
     * @param ruleType   规则类型: "formRule"(表单规则) / "bizRule"(业务规则) / null(全部)
     * @return listRules 查询规则列表结果
     */
    public static RuleListResult listRules(String formNumber, String ruleType) {
        // A blank form number fails before any metadata is read.
        if (StringUtils.isBlank(formNumber)) {
            return RuleListResult.fail(ResManager.loadKDString("表单编码不能为空。",
                    "MetaRuleService_24", BOS_DESIGNER_AI));
        }

        // Unlike validateRuleType, this check accepts null to mean both kinds. Any other value is
        // rejected, including an empty or blank string, because it matches neither constant.
        if (ruleType != null && !RULE_TYPE_FORM.equals(ruleType) && !RULE_TYPE_BIZ.equals(ruleType)) {
            return RuleListResult.fail(String.format(
                    ResManager.loadKDString(
                            "不支持的规则类型: %1$s，可选值: formRule / bizRule。",
                            "MetaRuleService_21", BOS_DESIGNER_AI), ruleType));
        }

        try {
            // loadMetaContext does not throw for an unknown form. It returns a context with
            // success false and a ready message.
            MetaContext ctx = loadMetaContext(formNumber);
            if (!ctx.success) {
                return RuleListResult.fail(ctx.errorMsg);
            }

            // 可读性校验
            String readErr = MetadataUtil.checkReadable(ctx.formId, formNumber, ctx.formMetadata);
            if (readErr != null) {
                return RuleListResult.fail(readErr);
            }

            // When ruleType is null, form rules come before business rules in the result because
            // of the order of the two collect calls.
            List<RuleInfo> infoList = new ArrayList<>();

            // 收集界面规则 (Form Rules)
            if (ruleType == null || RULE_TYPE_FORM.equals(ruleType)) {
                collectFormRules(ctx.formMetadata, infoList);
            }

            // 收集业务规则 (Biz Rules)
            if (ruleType == null || RULE_TYPE_BIZ.equals(ruleType)) {
                // entityMetadata may be null when no entity metadata could be read;
                // collectBizRules then adds nothing.
                collectBizRules(ctx.entityMetadata, infoList);
            }

            return RuleListResult.success(infoList);
        } catch (Exception e) {
            logger.error("List rules error, formNumber={}", sanitizeLogParam(formNumber), e);
            return RuleListResult.fail(String.format(
                    ResManager.loadKDString("查询规则列表异常: %1$s。",
                            "MetaRuleService_22", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    /**
     * 收集表单级界面规则
     * <p>
     * 界面规则分布在两个层级：
     * 1. 表单根节点 FormAp 自身的 rules
     * 2. 表单布局树 ControlAp 子控件节点（EntryAp / ListGridViewAp / CardEntryRowAp / CardRowPanelAp）的 rules
     * </p>
     *
     * @param formMetadata 表单元数据
     * @param infoList     输出列表
     */
    private static void collectFormRules(FormMetadata formMetadata, List<RuleInfo> infoList) {
        // A null form metadata contributes no rules rather than failing the listing.
        if (formMetadata == null) {
            return;
        }

        // 1. 收集表单根节点 FormAp 上的界面规则
        FormAp rootAp = formMetadata.getRootAp();
        // Rules on the root node are tagged with the root's id, which findFormRuleList later
        // accepts as a mount point.
        if (rootAp != null) {
            collectRulesFromControlAp(rootAp, RULE_TYPE_FORM, infoList);
        }

        // 2. 遍历表单布局树中的所有 ControlAp 子控件，收集各自的界面规则
        //    覆盖场景：列表表格视图(ListGridViewAp)、单据体子表(EntryAp)、
        //    卡片分录(CardEntryRowAp)、卡片行面板(CardRowPanelAp) 等
        if (formMetadata.getItems() != null) {
            // Items of control kinds other than the four handled by getFormItemRules yield a null
            // list and add nothing.
            for (Object item : formMetadata.getItems()) {
                if (!(item instanceof ControlAp)) {
                    continue;
                }
                List<? extends BizRule> rules = getFormItemRules((ControlAp<?>) item);
                if (rules != null) {
                    for (BizRule rule : rules) {
                        // The recorded itemId is the control id, the same value findFormRuleList
                        // matches. A listed itemId can therefore be passed back as the itemId of
                        // addRule.
                        infoList.add(buildRuleInfo(rule, RULE_TYPE_FORM, getControlApId(item)));
                    }
                }
            }
        }
    }

    /**
     * 从表单根节点 FormAp 上收集界面规则
     */
    private static void collectRulesFromControlAp(FormAp rootAp, String ruleType, List<RuleInfo> infoList) {
        // Each rule gets the root node's id as itemId and the rule type the caller passed in.
        List<FormRule> rules = rootAp.getRules();
        if (rules != null) {
            for (BizRule rule : rules) {
                infoList.add(buildRuleInfo(rule, ruleType, rootAp.getId()));
            }
        }
    }

    /**
     * 获取 ControlAp 的 ID，非 ControlAp 返回空串
     */
    private static String getControlApId(Object item) {
        // Items that are not ControlAp get an empty id rather than null, so RuleInfo.itemId is
        // never null from this path.
        if (item instanceof ControlAp) {
            return ((ControlAp<?>) item).getId();
        }
        return "";
    }

    /**
     * 收集实体级业务规则
     *
     * @param entityMetadata 实体元数据
     * @param infoList       输出列表
     */
    private static void collectBizRules(EntityMetadata entityMetadata, List<RuleInfo> infoList) {
        // Only the direct items of the entity metadata are visited here. The lookup, update and
        // delete helpers further down also descend into the children of EntryEntity items.
        if (entityMetadata == null || entityMetadata.getItems() == null) {
            return;
        }

        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (item instanceof Entity) {
                // Every Entity among the items is scanned, and its id becomes itemId, which
                // findBizRuleList matches directly.
                List<BizRule> rules = ((Entity<?, ?>) item).getRules();
                if (rules != null) {
                    for (BizRule rule : rules) {
                        infoList.add(buildRuleInfo(rule, RULE_TYPE_BIZ, ((Entity<?, ?>) item).getId()));
                    }
                }
            }
        }
    }

    /**
     * 构建 RuleInfo 摘要
     *
     * @param rule     BizRule 实例
     * @param ruleType 规则类型
     * @param itemId   所属对象 ID
     * @return RuleInfo 摘要
     */
    private static RuleInfo buildRuleInfo(BizRule rule, String ruleType, String itemId) {
        // Copies the summary fields one to one. Only description and preDescription are turned
        // into "" when null; triggerField and preCondition may stay null.
        RuleInfo info = new RuleInfo();
        info.setRuleId(rule.getId());
        info.setRuleType(ruleType);
        // The description is a LocaleString and is flattened with toString.
        info.setDescription(rule.getDescription() != null ? rule.getDescription().toString() : "");
        info.setPreDescription(rule.getPreDescription() != null ? rule.getPreDescription() : "");
        info.setEnabled(rule.isEnabled());
        info.setItemId(itemId);
        info.setTriggerField(rule.getTriggerField());
        info.setPreCondition(rule.getPreCondition());
        info.setSeq(rule.getSeq());
        return info;
    }

    // ==================== Add Rule ====================

    /**
     * 添加规则（通用入口，支持界面规则和业务规则）
     * <p>
     * 自动按 ruleType 分发到对应的 Form/Biz 处理路径。
     * 统一执行 validate → loadMeta → checkEditable → dispatch → save。
     * </p>
     * <p>
     * 调用方需提供 itemId 或 mountPoint（挂载点）以及规则结构参数（actions 等）。
     * </p>
     *
     * @param param 规则新增参数
     * @return RuleResult addRule 操作结果
     */
    public static RuleResult addRule(RuleAddParam param) {
        // 1. 参数校验
        RuleResult validateResult = validateAddParam(param);
        // validateAddParam returns null when every check passes, and otherwise a ready fail
        // result.
        if (validateResult != null) {
            return validateResult;
        }

        String formNumber = param.getFormNumber();

        try {
            // 2. 加载元数据
            MetaContext ctx = loadMetaContext(formNumber);
            // Metadata is loaded only after the cheap argument checks have passed.
            if (!ctx.success) {
                return RuleResult.fail(ctx.errorMsg);
            }

            // 3. 可编辑校验
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            // Editability is checked before dispatch, so no rule list is touched on a form that
            // may not be edited.
            if (editableError != null) {
                return RuleResult.fail(editableError);
            }

            // 4. 根据规则类型分发
            if (RULE_TYPE_FORM.equals(param.getRuleType())) {
                // The rule type is already validated, so the else branch is reached only for
                // "bizRule".
                return addFormRule(ctx, param);
            } else {
                return addBizRule(ctx, param);
            }
        } catch (Exception e) {
            // Failures while resolving or deserializing, such as an unknown action type, end up
            // here as a fail result.
            logger.error("Add rule error, formNumber={}", sanitizeLogParam(formNumber), e);
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("添加规则异常: %1$s。",
                            "MetaRuleService_1", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ==================== Batch Add Rules ====================

    /**
     * 每批最大规则数限制
     */
    private static final int MAX_BATCH_SIZE = 100;

    /**
     * 批量添加规则
     * <p>
     * 在一次调用中批量添加多条规则，支持混合类型（formRule 和 bizRule）。
     * 元数据只加载一次，校验一次，所有规则添加完成后统一保存一次。
     * 部分成功策略。大小限制 100 条/批。
     * </p>
     *
     * @param formNumber 表单编码
     * @param ruleParams 规则参数列表
     * @return BatchRuleResult 批量操作结果
     */
    public static BatchRuleResult addRulesBatch(String formNumber, List<RuleAddParam> ruleParams) {
        // ==================== 1. 参数校验 ====================
        if (StringUtils.isBlank(formNumber)) {
            // The failed count is the size of the list, or 0 when the list is null.
            return BatchRuleResult.fail(
                    ResManager.loadKDString("表单编码不能为空。",
                            "MetaRuleService_17", BOS_DESIGNER_AI),
                    (ruleParams != null ? ruleParams.size() : 0));
        }
        // An empty or null list succeeds at once, with zero counts and without reading any
        // metadata.
        if (ruleParams == null || ruleParams.isEmpty()) {
            return BatchRuleResult.success(0, 0, new ArrayList<>());
        }
        // The size limit is checked before loading: 101 entries fail as a whole, while exactly 100
        // is allowed.
        if (ruleParams.size() > MAX_BATCH_SIZE) {
            return BatchRuleResult.fail(
                    String.format(
                            ResManager.loadKDString("批量添加规则数量超过上限 %1$d 条。",
                                    "MetaRuleService_25", BOS_DESIGNER_AI), MAX_BATCH_SIZE),
                    ruleParams.size());
        }

        // total counts the entries the loop reached, success counts entries prepared in memory,
        // and failed counts entries rejected. addedIds keeps the new ids in input order.
        int total = 0;
        int success = 0;
        int failed = 0;
        List<String> errors = new ArrayList<>();
        List<String> addedIds = new ArrayList<>();

        try {
            // ==================== 2. 加载元数据（只加载一次）====================
            MetaContext ctx = loadMetaContext(formNumber);
            // A load failure marks every entry of the list as failed.
            if (!ctx.success) {
                return BatchRuleResult.fail(ctx.errorMsg, ruleParams.size());
            }

            // ==================== 3. 可编辑校验（只校验一次）====================
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return BatchRuleResult.fail(editableError, ruleParams.size());
            }

            // ==================== 4. 逐个准备规则（只修改内存，不保存）====================
            for (int i = 0; i < ruleParams.size(); i++) {
                RuleAddParam param = ruleParams.get(i);
                total++;

                // Errors are labelled with the preDescription, or with the zero-based index. For
                // example, a third entry without a description is shown as "rules[2]".
                String displayName = StringUtils.isNotBlank(param.getPreDescription())
                        ? param.getPreDescription()
                        : "rules[" + i + "]";

                try {
                    // 参数校验（单条）
                    if (StringUtils.isBlank(param.getPreDescription())) {
                        failed++;
                        errors.add(String.format(
                                ResManager.loadKDString("%1$s: 条件设置描述不能为空。",
                                        "MetaRuleService_26", BOS_DESIGNER_AI), displayName));
                        continue;
                    }
                    if (StringUtils.isBlank(param.getItemId()) && StringUtils.isBlank(param.getMountPoint())) {
                        failed++;
                        errors.add(String.format(
                                ResManager.loadKDString("%1$s: itemId 和 mountPoint 至少需要提供一个。修改路径请同时提供 itemId（实际 ID）和 mountPoint（实体编码）；建模路径至少提供 mountPoint。",
                                        "MetaRuleService_27", BOS_DESIGNER_AI), displayName));
                        continue;
                    }

                    // 规则类型校验
                    RuleResult typeCheck = validateRuleType(param.getRuleType());
                    if (typeCheck != null) {
                        failed++;
                        errors.add(displayName + ": " + typeCheck.getMessage());
                        continue;
                    }

                    // 准备规则（只修改内存，不保存）
                    String ruleId;
                    // 可编辑校验已在循环前对同一表单执行过一次
                    if (RULE_TYPE_FORM.equals(param.getRuleType())) {
                        // The in-memory helpers throw IllegalArgumentException for an unresolvable
                        // mount point or action type, and the catch below counts that entry as
                        // failed.
                        ruleId = addFormRuleInMemory(ctx, param);
                    } else {
                        ruleId = addBizRuleInMemory(ctx, param);
                    }

                    if (ruleId == null) {
                        failed++;
                        errors.add(displayName + ": rule creation returned null");
                    } else {
                        success++;
                        addedIds.add(ruleId);
                        logger.debug("[Batch] Rule prepared: {} (id={})", displayName, ruleId);
                    }
                } catch (Exception e) {
                    failed++;
                    errors.add(displayName + ": " + e.getMessage());
                    logger.debug("[Batch] Rule failed: {} - {}", displayName, e.getMessage());
                }
            }

            // ==================== 5. 统一保存一次 ====================
            if (success > 0) {
                Map<String, Object> saveResult = MetadataUtil.saveAndLog(formNumber, ctx.formMetadata,
                        ctx.entityMetadata);
                // Only a Boolean.TRUE under "success" counts as saved; a missing key or any other
                // value is treated as a failure.
                if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                    // 保存失败：已准备的规则全部作废，失败数按总条数计
                    errors.add(String.format(
                            ResManager.loadKDString("元数据保存失败: %1$s",
                                    "MetaRuleService_14", BOS_DESIGNER_AI),
                            String.valueOf(saveResult.get("message"))));
                    // After a failed save, success and addedIds are reset and every entry counts
                    // as failed. For example, 5 entries with 1 early rejection give success 0 and
                    // failed 5 out of total 5.
                    success = 0;
                    addedIds.clear();
                    failed = total;
                }
            }

            // This summary is logged only when no exception escaped the loop or the save.
            logger.info("[Batch] addRulesBatch completed: formNumber={}, total={}, success={}, failed={}",
                    sanitizeLogParam(formNumber), total, success, failed);

        } catch (Exception e) {
            // An exception outside the per-entry catch sets failed to the number of entries
            // reached so far. If loading throws before the loop starts, total and failed are both
            // 0 and only the error message is recorded.
            logger.error("addRulesBatch error, formNumber={}", sanitizeLogParam(formNumber), e);
            errors.add(e.getMessage());
            failed = total;
            success = 0;
            addedIds.clear();
        }

        // Every outcome after the early argument checks goes through partial, which carries the
        // counts, the new ids and the error lines.
        return BatchRuleResult.partial(total, success, failed, addedIds, errors);
    }

    /**
     * 在内存中添加界面规则（不保存，不加载元数据）
     * 用于批量操作中的单个规则准备阶段。
     *
     * @param ctx   已加载的元数据上下文
     * @param param 规则参数
     * @return 新建规则的 ID；挂载点无效时抛出 IllegalArgumentException
     */
    private static String addFormRuleInMemory(MetaContext ctx, RuleAddParam param) {
        // A non-blank itemId wins. Otherwise mountPoint is resolved, and the batch loop has
        // already made sure it is not blank, so effectiveItemId is never null here.
        String effectiveItemId;
        if (StringUtils.isNotBlank(param.getItemId())) {
            effectiveItemId = param.getItemId();
        } else {
            effectiveItemId = resolveFormRuleMountPoint(ctx.formMetadata, ctx.entityMetadata, param.getMountPoint());
        }

        // A null list means no root node or supported control has that id.
        List<FormRule> ruleList = findFormRuleList(ctx.formMetadata, effectiveItemId);
        if (ruleList == null) {
            throw new IllegalArgumentException(String.format(
                    "FormRule mountPoint invalid: mountPoint=%s, effectiveId=%s",
                    param.getMountPoint(), effectiveItemId));
        }

        // The seq is one past the current list size, which places the rule last. For example, 3
        // existing rules give seq 4.
        FormRule rule = new FormRule();
        String ruleId = Uuid16.create().toString();
        rule.setId(ruleId);
        rule.setSeq(ruleList.size() + 1);
        populateRuleFields(rule, param.getDescription(), param.getPreDescription(),
                param.getPreCondition(), param.getTriggerField(), param.getEnabled());
        // Form rules are tagged with the literal "FormRule"; the business-rule variant leaves the
        // rule type unset.
        rule.setRuleType("FormRule");

        // Null action lists leave the new rule's defaults in place, while an empty list is set as
        // an empty list.
        if (param.getTrueActions() != null) {
            rule.setTrueActions(deserializeFormActions(param.getTrueActions(), ctx.entityMetadata));
        }
        if (param.getFalseActions() != null) {
            // False actions go through the reflection helper rather than a setter.
            setFalseActions(rule, deserializeFormActions(param.getFalseActions(), ctx.entityMetadata));
        }

        // The list comes from the metadata object itself, so appending here changes the in-memory
        // metadata that saveAndLog later writes.
        ruleList.add(rule);
        return ruleId;
    }

    /**
     * 在内存中添加业务规则（不保存，不加载元数据）
     * 用于批量操作中的单个规则准备阶段。
     *
     * @param ctx   已加载的元数据上下文
     * @param param 规则参数
     * @return 新建规则的 ID；挂载点无效时抛出 IllegalArgumentException
     */
    private static String addBizRuleInMemory(MetaContext ctx, RuleAddParam param) {
        // Mirrors the form variant, except that mount points resolve against the entity tree and
        // business-action deserialization needs no entity metadata.
        String effectiveItemId;
        if (StringUtils.isNotBlank(param.getItemId())) {
            effectiveItemId = param.getItemId();
        } else {
            effectiveItemId = resolveBizRuleMountPoint(ctx.entityMetadata, param.getMountPoint());
        }

        // findBizRuleList matches an entity by id or by key, so an unresolved key can still find
        // its entity here.
        List<BizRule> ruleList = findBizRuleList(ctx.entityMetadata, effectiveItemId);
        if (ruleList == null) {
            throw new IllegalArgumentException(String.format(
                    "BizRule mountPoint invalid: mountPoint=%s, effectiveId=%s",
                    param.getMountPoint(), effectiveItemId));
        }

        BizRule rule = new BizRule();
        String ruleId = Uuid16.create().toString();
        rule.setId(ruleId);
        // The same append-at-end seq rule as form rules: an entity with no rules gets seq 1 for
        // its first rule.
        rule.setSeq(ruleList.size() + 1);
        populateRuleFields(rule, param.getDescription(), param.getPreDescription(),
                param.getPreCondition(), param.getTriggerField(), param.getEnabled());

        if (param.getTrueActions() != null) {
            rule.setTrueActions(deserializeBizActions(param.getTrueActions()));
        }
        if (param.getFalseActions() != null) {
            setFalseActions(rule, deserializeBizActions(param.getFalseActions()));
        }

        ruleList.add(rule);
        return ruleId;
    }

    /**
     * 添加界面规则（智能路径解析）
     * <p>
     * 支持两条路径：
     * <ul>
     *   <li>修改路径：itemId 非空时，直接作为实际 ID，校验存在性</li>
     *   <li>建模路径：itemId 为空时，通过 mountPoint（实体 key 编码）映射到实际 ID</li>
     * </ul>
     * </p>
     */
    private static RuleResult addFormRule(MetaContext ctx, RuleAddParam param) {
        // ==================== 路径决策 ====================
        // mountPoint 实体编码不能直接当作实际 ID 使用
        //   1. 有 itemId → 修改路径，直接用
        //   2. 有 mountPoint（非空）→ 按实体编码映射到实际 ID
        //   3. 无 itemId 且 mountPoint 也为空 → 参数错误
        // ======================================
        String effectiveItemId;
        // itemId is taken as an existing control id and is not mapped; only mountPoint goes
        // through entity-key resolution.
        if (StringUtils.isNotBlank(param.getItemId())) {
            // 修改路径：itemId 优先
            effectiveItemId = param.getItemId();
        } else {
            // 建模路径：按实体编码解析
            effectiveItemId = resolveFormRuleMountPoint(ctx.formMetadata, ctx.entityMetadata, param.getMountPoint());
        }

        // Logs both inputs and the chosen id, so a wrong mount point can be traced in the log.
        logger.info("[addFormRule] itemId='{}', mountPoint='{}' -> effectiveItemId='{}'",
                param.getItemId(), param.getMountPoint(), effectiveItemId);

        // For this single-rule path, validateAddParam has already made sure that itemId or
        // mountPoint is non-blank.
        List<FormRule> ruleList = findFormRuleList(ctx.formMetadata, effectiveItemId);

        // The failure names both the given mountPoint and the id it resolved to, because a key
        // that did not resolve is passed on unchanged.
        if (ruleList == null) {
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("该控件不支持添加界面规则（mountPoint=%1$s, effectiveId=%2$s），仅支持表单根节点、单据体、列表表格视图、卡片分录行、卡片行面板。",
                            "MetaRuleService_2", BOS_DESIGNER_AI), param.getMountPoint(), effectiveItemId));
        }

        FormRule rule = new FormRule();
        String ruleId = Uuid16.create().toString();
        rule.setId(ruleId);
        // The seq is taken before the rule is appended, so it reflects the rules already on this
        // mount point.
        rule.setSeq(ruleList.size() + 1);
        populateRuleFields(rule, param.getDescription(), param.getPreDescription(),
                param.getPreCondition(), param.getTriggerField(), param.getEnabled());
        rule.setRuleType("FormRule");

        // 绑定动作
        if (param.getTrueActions() != null) {
            // Logs each deserialized action's class name and whether it is a FormRuleAction.
            List<BizRuleAction> trueActions = deserializeFormActions(param.getTrueActions(), ctx.entityMetadata);
            for (BizRuleAction a : trueActions) {
                logger.info("[addFormRule] trueAction class={}, isFormRuleAction={}", a.getClass().getName(),
                        a instanceof FormRuleAction);
            }
            rule.setTrueActions(trueActions);
        }
        if (param.getFalseActions() != null) {
            List<BizRuleAction> falseActions = deserializeFormActions(param.getFalseActions(), ctx.entityMetadata);
            for (BizRuleAction a : falseActions) {
                logger.info("[addFormRule] falseAction class={}, isFormRuleAction={}", a.getClass().getName(),
                        a instanceof FormRuleAction);
            }
            setFalseActions(rule, falseActions);
        }

        // If saving fails, the appended rule stays only in this context, which is discarded when
        // the method returns.
        ruleList.add(rule);
        return saveMetadata(ctx,
                ResManager.loadKDString("添加界面规则成功。",
                        "MetaRuleService_3", BOS_DESIGNER_AI), ruleId);
    }

    /**
     * 添加业务规则（智能路径解析）
     * <p>
     * 支持两条路径：
     * <ul>
     *   <li>修改路径：itemId 非空时，直接作为实际 ID，校验存在性</li>
     *   <li>建模路径：itemId 为空时，通过 mountPoint（实体 key 编码）映射到实际 ID</li>
     * </ul>
     * </p>
     */
    private static RuleResult addBizRule(MetaContext ctx, RuleAddParam param) {
        // ==================== 路径决策 ====================
        String effectiveItemId;
        if (StringUtils.isNotBlank(param.getItemId())) {
            // 修改路径：itemId 优先
            effectiveItemId = param.getItemId();
        } else {
            // 建模路径：按实体编码解析（映射到 id）
            effectiveItemId = resolveBizRuleMountPoint(ctx.entityMetadata, param.getMountPoint());
        }

        logger.info("[addBizRule] itemId='{}', mountPoint='{}' -> effectiveItemId='{}'",
                param.getItemId(), param.getMountPoint(), effectiveItemId);

        List<BizRule> ruleList = findBizRuleList(ctx.entityMetadata, effectiveItemId);

        // A null list means that no entity in the tree has that id or key.
        if (ruleList == null) {
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("该实体不支持添加业务规则（mountPoint=%1$s, effectiveId=%2$s），仅支持主实体和单据体实体。",
                            "MetaRuleService_4", BOS_DESIGNER_AI), param.getMountPoint(), effectiveItemId));
        }

        BizRule rule = new BizRule();
        String ruleId = Uuid16.create().toString();
        rule.setId(ruleId);
        rule.setSeq(ruleList.size() + 1);
        populateRuleFields(rule, param.getDescription(), param.getPreDescription(),
                param.getPreCondition(), param.getTriggerField(), param.getEnabled());

        // 绑定动作
        if (param.getTrueActions() != null) {
            // Business actions do not use entity metadata; their field references are copied as
            // given.
            rule.setTrueActions(deserializeBizActions(param.getTrueActions()));
        }
        if (param.getFalseActions() != null) {
            setFalseActions(rule, deserializeBizActions(param.getFalseActions()));
        }

        ruleList.add(rule);
        return saveMetadata(ctx,
                ResManager.loadKDString("添加业务规则成功。",
                        "MetaRuleService_5", BOS_DESIGNER_AI), ruleId);
    }

    // ==================== Update Rule ====================
    /**
     * 修改规则（界面规则或业务规则）
     * <p>
     * 通用入口，按 ruleType 分发到对应的 Form/Biz 处理路径。
     * 仅更新传入的非 null 字段，null 值表示不修改。
     * 统一执行 validate → loadMeta → checkEditable → 按 ruleType 分发 → 修改 → save。
     * </p>
     *
     * @param param 规则修改参数
     * @return RuleResult 操作结果
     */
    public static RuleResult updateRule(RuleUpdateParam param) {
        // ==================== 1. 参数校验 ====================
        if (param == null || StringUtils.isBlank(param.getFormNumber())
                || StringUtils.isBlank(param.getRuleType())
                || StringUtils.isBlank(param.getRuleId())) {
            // Unlike listRules, update requires a non-blank ruleType, because it decides which
            // tree is searched.
            return RuleResult.fail(
                    ResManager.loadKDString("表单编码、规则类型、规则ID不能为空。",
                            "MetaRuleService_6", BOS_DESIGNER_AI));
        }

        RuleResult typeCheck = validateRuleType(param.getRuleType());
        if (typeCheck != null) {
            return typeCheck;
        }

        String formNumber = param.getFormNumber();

        try {
            // ==================== 2. 加载元数据 ====================
            MetaContext ctx = loadMetaContext(formNumber);
            if (!ctx.success) {
                return RuleResult.fail(ctx.errorMsg);
            }
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return RuleResult.fail(editableError);
            }

            // ==================== 3. 按 ruleType 查找并修改规则 ====================
            BizRule rule;
            // The rule id is searched in every mount point of the chosen kind. The caller does not
            // say where the rule lives.
            if (RULE_TYPE_FORM.equals(param.getRuleType())) {
                rule = findFormRuleById(ctx.formMetadata, param.getRuleId());
            } else {
                rule = findBizRuleById(ctx.entityMetadata, param.getRuleId());
            }

            // A rule id that exists only under the other rule type is also reported as missing.
            if (rule == null) {
                return RuleResult.fail(String.format(
                        ResManager.loadKDString("规则不存在: %1$s。",
                                "MetaRuleService_7", BOS_DESIGNER_AI), param.getRuleId()));
            }

            // ==================== 4. 仅更新非 null 字段 ====================
            if (param.getDescription() != null) {
                // Only null means "keep". An empty string is applied, unlike populateRuleFields on
                // add, which skips blank values. For example, description "" replaces the text
                // with an empty LocaleString.
                rule.setDescription(new LocaleString(param.getDescription()));
            }
            if (param.getPreDescription() != null) {
                rule.setPreDescription(param.getPreDescription());
            }
            if (param.getPreCondition() != null) {
                rule.setPreCondition(param.getPreCondition());
            }
            if (param.getTriggerField() != null) {
                rule.setTriggerField(param.getTriggerField());
            }
            // enabled is a Boolean, so null keeps the current state and only an explicit true or
            // false changes it.
            if (param.getEnabled() != null) {
                rule.setEnabled(param.getEnabled());
            }

            // ==================== 5. 仅更新非 null 的 actions ====================
            boolean isFormRule = RULE_TYPE_FORM.equals(param.getRuleType());
            // Action lists are replaced whole, not merged, and an empty list clears every action.
            // Form rules are given form actions and business rules business actions, chosen by
            // ruleType.
            if (param.getTrueActions() != null) {
                rule.setTrueActions(isFormRule
                        ? deserializeFormActions(param.getTrueActions(), ctx.entityMetadata)
                        : deserializeBizActions(param.getTrueActions()));
            }
            if (param.getFalseActions() != null) {
                setFalseActions(rule, isFormRule
                        ? deserializeFormActions(param.getFalseActions(), ctx.entityMetadata)
                        : deserializeBizActions(param.getFalseActions()));
            }

            // The rule id from the request is returned as the result id, because updating keeps
            // the id.
            return saveMetadata(ctx,
                    ResManager.loadKDString("修改规则成功。",
                            "MetaRuleService_8", BOS_DESIGNER_AI), param.getRuleId());
        } catch (Exception e) {
            logger.error("Update rule error, formNumber={}", sanitizeLogParam(formNumber), e);
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("修改规则异常: %1$s。",
                            "MetaRuleService_9", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ==================== Delete Rule ====================
    /**
     * 删除规则（界面规则或业务规则）
     * <p>
     * 通用入口，按 ruleType 分发到对应的 Form/Biz 处理路径。
     * 统一执行 validate → loadMeta → checkEditable → 按 ruleType 分发 → 删除 → save。
     * </p>
     *
     * @param param 规则删除参数
     * @return RuleResult 操作结果
     */
    public static RuleResult deleteRule(RuleDeleteParam param) {
        // ==================== 1. 参数校验 ====================
        if (param == null || StringUtils.isBlank(param.getFormNumber())
                || StringUtils.isBlank(param.getRuleType())
                || StringUtils.isBlank(param.getRuleId())) {
            // The same three required fields as update, with the same message.
            return RuleResult.fail(
                    ResManager.loadKDString("表单编码、规则类型、规则ID不能为空。",
                            "MetaRuleService_6", BOS_DESIGNER_AI));
        }

        RuleResult typeCheck = validateRuleType(param.getRuleType());
        if (typeCheck != null) {
            return typeCheck;
        }

        String formNumber = param.getFormNumber();

        try {
            // ==================== 2. 加载元数据 ====================
            MetaContext ctx = loadMetaContext(formNumber);
            if (!ctx.success) {
                return RuleResult.fail(ctx.errorMsg);
            }
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return RuleResult.fail(editableError);
            }

            // ==================== 3. 按 ruleType 分发删除 ====================
            boolean removed;
            // The first list that contains the id loses every rule with that id; later lists are
            // not searched.
            if (RULE_TYPE_FORM.equals(param.getRuleType())) {
                removed = removeFormRuleById(ctx.formMetadata, param.getRuleId());
            } else {
                removed = removeBizRuleById(ctx.entityMetadata, param.getRuleId());
            }

            // A false result means no rule with that id was found under the chosen type, so
            // nothing was changed and nothing is saved.
            if (!removed) {
                return RuleResult.fail(String.format(
                        ResManager.loadKDString("规则不存在: %1$s。",
                                "MetaRuleService_7", BOS_DESIGNER_AI), param.getRuleId()));
            }

            return saveMetadata(ctx,
                    ResManager.loadKDString("删除规则成功。",
                            "MetaRuleService_10", BOS_DESIGNER_AI), param.getRuleId());
        } catch (Exception e) {
            logger.error("Delete rule error, formNumber={}", sanitizeLogParam(formNumber), e);
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("删除规则异常: %1$s。",
                            "MetaRuleService_11", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ==================== Private Helper: Resolution ====================

    /**
     * 将实体编码映射为界面规则挂载点的实际元数据对象 ID（FormRule）
     * <p>
     * 映射规则：主实体编码 → rootAp ID，单据体实体（EntryEntity）编码 → 对应 EntryAp ID。
     * 无法匹配时原样返回（按控件 ID 处理，如 ListGridViewAp / CardEntryRowAp / CardRowPanelAp）。
     * </p>
     *
     * @param formMetadata   表单元数据
     * @param entityMetadata 实体元数据
     * @param mountPoint     实体编码或控件 ID
     * @return 解析后的实际元素 ID
     */
    private static String resolveFormRuleMountPoint(FormMetadata formMetadata, EntityMetadata entityMetadata, String mountPoint) {
        // Null or empty input is returned as is.
        if (mountPoint == null || mountPoint.isEmpty()) {
            return mountPoint;
        }
        // 1. 先检查是否是主实体编码，映射到表单根节点 ID
        MainEntity mainEntity = entityMetadata != null ? entityMetadata.getRootEntity() : null;
        if (mainEntity != null && mountPoint.equals(mainEntity.getKey())) {
            String rootApId = formMetadata.getRootAp().getId();
            logger.info("[resolveFormRuleMountPoint] '{}' matched mainEntity key -> rootAp id '{}'", mountPoint, rootApId);
            return rootApId;
        }
        // 2. 检查是否是单据体实体编码，映射到对应的 EntryAp ID
        for (ControlAp<?> item : formMetadata.getItems()) {
            if (item instanceof EntryAp) {
                String entryId = ((EntryAp) item).getEntryId();
                if (entryId != null && entityMetadata != null) {
                    // Only the direct items of the entity metadata are compared here.
                    for (Object entityItem : entityMetadata.getItems()) {
                        if (entityItem instanceof EntryEntity) {
                            EntryEntity ee = (EntryEntity) entityItem;
                            if (entryId.equals(ee.getId()) && mountPoint.equals(ee.getKey())) {
                                logger.info("[resolveFormRuleMountPoint] '{}' matched entryEntity key (via entryId '{}') -> entryAp id '{}'",
                                        mountPoint, entryId, item.getId());
                                return item.getId();
                            }
                        }
                    }
                }
            }
        }
        // 3. 否则按实际元素 ID 处理（控件 id 如 ListGridViewAp、CardEntryRowAp 等）
        logger.info("[resolveFormRuleMountPoint] '{}' no entity key match, treating as actual id", mountPoint);
        // Ids of list grids, card rows and card panels pass through this fallback. An unknown
        // value also falls through, and findFormRuleList then reports it as invalid.
        return mountPoint;
    }

    /**
     * 将实体编码映射为实际的实体元数据对象 ID（BizRule）
     * <p>
     * BizRule 挂载到实体级别（MainEntity / EntryEntity 子实体），用 entity.getId() 作为挂载点。
     * 无法匹配时原样返回，按实体 ID 处理。
     * </p>
     *
     * @param entityMetadata 实体元数据
     * @param mountPoint     实体编码或实体 ID
     * @return 解析后的实际实体 ID
     */
    private static String resolveBizRuleMountPoint(EntityMetadata entityMetadata, String mountPoint) {
        if (mountPoint == null || mountPoint.isEmpty()) {
            return mountPoint;
        }
        // Without entity metadata no key can be mapped. findBizRuleList then returns null for any
        // id.
        if (entityMetadata == null) {
            return mountPoint;
        }
        // 1. 检查是否是主实体编码，映射到 MainEntity ID
        MainEntity mainEntity = entityMetadata.getRootEntity();
        // The main entity is checked first, so its key never reaches the recursive search.
        if (mainEntity != null && mountPoint.equals(mainEntity.getKey())) {
            logger.info("[resolveBizRuleMountPoint] '{}' matched mainEntity key -> id '{}'", mountPoint, mainEntity.getId());
            return mainEntity.getId();
        }
        // 2. 检查是否是单据体实体编码，映射到 EntryEntity ID（递归查找）
        String found = findEntityIdByKey(entityMetadata.getItems(), mountPoint);
        if (found != null) {
            logger.info("[resolveBizRuleMountPoint] '{}' matched entryEntity key -> id '{}'", mountPoint, found);
            return found;
        }
        // 3. 否则按实际实体 ID 处理
        logger.info("[resolveBizRuleMountPoint] '{}' no entity key match, treating as actual id", mountPoint);
        return mountPoint;
    }

    /**
     * 递归查找与 key 匹配的实体 ID
     */
    private static String findEntityIdByKey(List<EntityItem<?>> items, String key) {
        // A null child list simply means that branch has no match.
        if (items == null) {
            return null;
        }
        for (EntityItem<?> item : items) {
            // Matching here uses the key only; the first entity in depth-first order whose key
            // matches wins.
            if (item instanceof Entity && key.equals(((Entity<?, ?>) item).getKey())) {
                return ((Entity<?, ?>) item).getId();
            }
            // Children of an EntryEntity are searched before the next sibling item.
            if (item instanceof EntryEntity) {
                String found = findEntityIdByKey(((EntryEntity) item).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ==================== Private Helper: Find Lists ====================

    /**
     * 查找挂载点对应的界面规则列表
     * <p>
     * 支持的挂载点：表单根节点、单据体、列表表格视图控件、卡片分录行控件、卡片行面板控件。
     * 界面规则有多个挂载位置，需要按 instanceof + ID 双重条件定位。
     * </p>
     *
     * @param formMetadata 表单元数据
     * @param itemId       挂载对象 ID
     * @return 规则列表（可直接添加新规则），null 表示 itemId 无效
     */
    private static List<FormRule> findFormRuleList(FormMetadata formMetadata, String itemId) {
        // itemId must not be null because equals is called on it. The root node is checked before
        // any control.
        FormAp rootAp = formMetadata.getRootAp();
        if (itemId.equals(rootAp.getId())) {
            return rootAp.getRules();
        }
        // The first control with a matching id decides the result. If it is of an unsupported
        // kind, the result is null without looking further.
        for (ControlAp<?> item : formMetadata.getItems()) {
            if (!itemId.equals(item.getId())) {
                continue;
            }
            // Entry grids keep rules in getRules, while the three list and card kinds keep them in
            // getClientRules.
            if (item instanceof EntryAp) {
                return ((EntryAp) item).getRules();
            }
            if (item instanceof ListGridViewAp) {
                return ((ListGridViewAp) item).getClientRules();
            }
            if (item instanceof CardEntryRowAp) {
                return ((CardEntryRowAp) item).getClientRules();
            }
            if (item instanceof CardRowPanelAp) {
                return ((CardRowPanelAp) item).getClientRules();
            }
            return null;
        }
        return null;
    }

    /**
     * 按 ruleId 在表单界面规则中查找 FormRule
     */
    private static FormRule findFormRuleById(FormMetadata formMetadata, String ruleId) {
        // The root's rules are searched first, then each control in layout order; the first rule
        // with the id wins.
        FormRule found = findRuleInList(formMetadata.getRootAp().getRules(), ruleId);
        if (found != null) {
            return found;
        }
        for (ControlAp<?> item : formMetadata.getItems()) {
            List<? extends BizRule> rules = getFormItemRules(item);
            if (rules != null) {
                // Elements of the control's list are cast to FormRule.
                found = (FormRule) findRuleInList(rules, ruleId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 按 ruleId 删除表单界面规则
     */
    private static boolean removeFormRuleById(FormMetadata formMetadata, String ruleId) {
        // Stops at the first list where something was removed, so a duplicate id on a later
        // control survives.
        if (removeRuleFromList(formMetadata.getRootAp().getRules(), ruleId)) {
            return true;
        }
        for (ControlAp<?> item : formMetadata.getItems()) {
            List<? extends BizRule> rules = getFormItemRules(item);
            if (rules != null && removeRuleFromList(rules, ruleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取表单布局项（ControlAp）的规则列表
     */
    private static List<? extends BizRule> getFormItemRules(ControlAp<?> item) {
        // These four kinds must match the kinds in findFormRuleList. If a kind is added in only
        // one of them, rules can be added there but not listed, found or deleted, or the other way
        // round.
        if (item instanceof EntryAp) {
            return ((EntryAp) item).getRules();
        }
        if (item instanceof ListGridViewAp) {
            return ((ListGridViewAp) item).getClientRules();
        }
        if (item instanceof CardEntryRowAp) {
            return ((CardEntryRowAp) item).getClientRules();
        }
        if (item instanceof CardRowPanelAp) {
            return ((CardRowPanelAp) item).getClientRules();
        }
        return null;
    }

    /**
     * 查找挂载点对应的业务规则列表
     * <p>
     * BizRule 的挂载点为实体级别（MainEntity / EntryEntity），使用 entity 的 id 或 key 作为挂载点标识。
     * </p>
     *
     * @param entityMetadata 实体元数据
     * @param itemId         挂载对象 ID（对应 Entity 的 id）
     * @return 规则列表（可直接添加新规则），null 表示 itemId 无效
     */
    private static List<BizRule> findBizRuleList(EntityMetadata entityMetadata, String itemId) {
        // A missing or empty item list means no mount point is valid.
        if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
            return null;
        }
        MainEntity mainEntity = entityMetadata.getRootEntity();
        if (mainEntity == null) {
            return null;
        }
        // 检查是否匹配主实体 ID 或 key
        if (itemId.equals(mainEntity.getId()) || itemId.equals(mainEntity.getKey())) {
            return mainEntity.getRules();
        }
        // 递归查找子实体（支持单据体等）
        return findBizRuleListInItems(entityMetadata.getItems(), itemId);
    }

    /**
     * 递归查找子实体中的 BizRule 规则列表
     * <p>
     * 匹配时同时检查实体的 id 和 key。
     * </p>
     */
    private static List<BizRule> findBizRuleListInItems(List<EntityItem<?>> items, String itemId) {
        // Walks depth first and checks each entity's id and key before descending into an entry's
        // children.
        for (EntityItem<?> item : items) {
            // 匹配 Entity 的 id 或 key
            if (item instanceof Entity) {
                Entity<?, ?> entity = (Entity<?, ?>) item;
                if (itemId.equals(entity.getId()) || itemId.equals(entity.getKey())) {
                    return entity.getRules();
                }
            }
            // 递归查找子实体
            if (item instanceof EntryEntity) {
                List<BizRule> result = findBizRuleListInItems(((EntryEntity) item).getItems(), itemId);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 按 ruleId 在所有实体级别查找 BizRule
     * <p>
     * 递归搜索实体项，返回 ruleId 匹配的第一条规则。
     * </p>
     */
    private static BizRule findBizRuleById(EntityMetadata entityMetadata, String ruleId) {
        if (entityMetadata == null) {
            return null;
        }
        // Searches every entity in the tree, recursively, unlike collectBizRules, which lists only
        // direct items.
        return findBizRuleByIdInItems(entityMetadata.getItems(), ruleId);
    }

    /**
     * 递归在实体项列表中查找 BizRule（按 ruleId）
     */
    private static BizRule findBizRuleByIdInItems(List<EntityItem<?>> items, String ruleId) {
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                // Entity rule lists are searched in item order; a rule id present on two entities
                // resolves to the first one.
                BizRule found = findRuleInList(((Entity<?, ?>) item).getRules(), ruleId);
                if (found != null) {
                    return found;
                }
            }
            if (item instanceof EntryEntity) {
                BizRule found = findBizRuleByIdInItems(((EntryEntity) item).getItems(), ruleId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 按 ruleId 在所有实体级别删除 BizRule
     * <p>
     * 递归搜索实体项，删除 ruleId 匹配的规则。
     * 如果未找到则返回 false（规则不存在）。
     * </p>
     */
    private static boolean removeBizRuleById(EntityMetadata entityMetadata, String ruleId) {
        if (entityMetadata == null) {
            return false;
        }
        // The search runs over the same tree walk as findBizRuleById, so the rule that is found is
        // also the one that is removed.
        return removeBizRuleByIdInItems(entityMetadata.getItems(), ruleId);
    }

    /**
     * 递归在实体项列表中删除 BizRule（按 ruleId）
     */
    private static boolean removeBizRuleByIdInItems(List<EntityItem<?>> items, String ruleId) {
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                // Removal stops after the first entity whose list held the id.
                if (removeRuleFromList(((Entity<?, ?>) item).getRules(), ruleId)) {
                    return true;
                }
            }
            if (item instanceof EntryEntity) {
                if (removeBizRuleByIdInItems(((EntryEntity) item).getItems(), ruleId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在规则列表中按 ruleId 查找（兼容 FormRule / BizRule 泛型集合）
     *
     * @param <T>     规则类型（必须继承 BizRule）
     * @param rules   规则列表
     * @param ruleId  目标规则 ID
     * @return 找到的规则，null 表示不存在
     */
    private static <T extends BizRule> T findRuleInList(List<T> rules, String ruleId) {
        if (rules == null) {
            return null;
        }
        for (T rule : rules) {
            // ruleId must not be null. A rule whose id is null never matches.
            if (ruleId.equals(rule.getId())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * 从通配泛型列表中删除指定规则
     */
    private static boolean removeRuleFromList(List<? extends BizRule> rules, String ruleId) {
        if (rules == null) {
            return false;
        }
        // removeIf removes every rule with the id from this list and reports whether any was
        // removed. The list must support removal.
        return rules.removeIf(rule -> ruleId.equals(rule.getId()));
    }

    // ==================== Private Helper: Populate Rule ====================

    /**
     * 填充 BizRule 的基础字段（跳过空值，保留默认值）
     *
     * @param rule          BizRule 实例
     * @param description   规则描述
     * @param preDescription 条件设置描述
     * @param preCondition   前置条件
     * @param triggerField   触发字段
     * @param enabled        是否启用
     */
    private static void populateRuleFields(BizRule rule, String description, String preDescription,
                                           String preCondition, String triggerField, Boolean enabled) {
        // Blank strings are skipped, so the rule keeps its constructor defaults for those fields.
        if (StringUtils.isNotBlank(description)) {
            rule.setDescription(new LocaleString(description));
        }
        if (StringUtils.isNotBlank(preDescription)) {
            rule.setPreDescription(preDescription);
        }
        if (StringUtils.isNotBlank(preCondition)) {
            rule.setPreCondition(preCondition);
        }
        if (StringUtils.isNotBlank(triggerField)) {
            rule.setTriggerField(triggerField);
        }
        // 默认启用
        rule.setEnabled(enabled == null || enabled);
    }

    // ==================== Action Deserialization ====================

    /**
     * 从 JSON Map 列表反序列化 BizRuleAction 列表
     * <p>
     * ActionType 为简单类名，由 createBizRuleAction 按类型创建实例。
     * </p>
     *
     * @param actionMaps JSON Map 列表，每个 Map 对应一个 Action，含 ActionType、Expression、FieldName 等键
     * @return 反序列化后的 BizRuleAction 列表
     */
    private static List<BizRuleAction> deserializeBizActions(List<Map<String, Object>> actionMaps) {
        // A null or empty input yields a fresh empty list, which callers still set on the rule.
        if (actionMaps == null || actionMaps.isEmpty()) {
            return new ArrayList<>();
        }
        List<BizRuleAction> actions = new ArrayList<>(actionMaps.size());
        int seq = 1;
        for (Map<String, Object> map : actionMaps) {
            // A missing ActionType becomes "", which the factory does not accept and rejects with
            // IllegalArgumentException.
            String actionType = map.get("ActionType") != null ? String.valueOf(map.get("ActionType")) : "";
            BizRuleAction action = createBizRuleAction(actionType);
            // Every action gets a new id; any "Id" in the map is ignored.
            action.setId(Uuid16.create().toString());
            action.setActionType(actionType);
            // TakeBasePropertyAction 统一使用 "TakeBaseProAction" 作为 ActionType
            if (action instanceof TakeBasePropertyAction) {
                // Both accepted spellings are stored as "TakeBaseProAction".
                action.setActionType("TakeBaseProAction");
            }
            // Seq：从 map 中提取，无则使用递增序号
            action.setSeq(map.get("Seq") != null ? Integer.parseInt(String.valueOf(map.get("Seq"))) : seq);
            // Description
            if (map.get("Description") != null) {
                action.setDescription(String.valueOf(map.get("Description")));
            }
            // RET
            if (map.get("RET") != null) {
                // RET is parsed as an integer from the value's string form.
                action.setRET(Integer.parseInt(String.valueOf(map.get("RET"))));
            }
            // GroupName
            if (map.get("GroupName") != null) {
                action.setGroupName(String.valueOf(map.get("GroupName")));
            }
            // Expression 按类型分发
            if (action instanceof TakeBasePropertyAction || action instanceof SetEqutionAction) {
                setTakeValueExpression(action, map);
            } else if (map.get("Expression") != null) {
                setExpressionIfSupported(action, String.valueOf(map.get("Expression")));
            }
            actions.add(action);
            seq++;
        }
        return actions;
    }

    /**
     * 根据简单类名创建对应的 BizRuleAction 实例
     */
    private static BizRuleAction createBizRuleAction(String actionType) {
        // Matching is by exact, case-sensitive name. Every other name is logged and rejected.
        if (actionType == null) {
            return new FormulaAction();
        }
        switch (actionType) {
            case "FormulaAction":
                return new FormulaAction();
            case "ClearValueAction":
                return new ClearValueAction();
            case "CallFieldChangeAction":
                return new CallFieldChangeAction();
            case "TakeBasePropertyAction":
            case "TakeBaseProAction":
                return new TakeBasePropertyAction();
            case "SetEqutionAction":
                return new SetEqutionAction();
            case "FillQtyAction":
                return new FillQtyAction();
            default:
                logger.warn("Unsupported biz rule action type: {}. " +
                        "Supported types: FormulaAction, ClearValueAction, CallFieldChangeAction, " +
                        "TakeBasePropertyAction, SetEqutionAction, FillQtyAction", actionType);
                throw new IllegalArgumentException("Unsupported biz rule action type: " + actionType);
        }
    }

    /**
     * 安全地设置 Expression（仅对有 setExpression(String) 方法的 Action 子类）
     */
    private static void setExpressionIfSupported(BizRuleAction action, String expression) {
        // Only these four types receive a string expression; for any other type the value is
        // dropped with an info log.
        if (action instanceof FormulaAction) {
            ((FormulaAction) action).setExpression(expression);
        } else if (action instanceof ClearValueAction) {
            ((ClearValueAction) action).setExpression(expression);
        } else if (action instanceof CallFieldChangeAction) {
            ((CallFieldChangeAction) action).setExpression(expression);
        } else if (action instanceof FillQtyAction) {
            ((FillQtyAction) action).setExpression(expression);
        } else {
            // TakeBasePropertyAction 和 SetEqutionAction 的 Expression 为 List<TakeValueId>，
            // 由 setTakeValueExpression 处理
            logger.info("Action type {} does not support simple string Expression, skipping.",
                    action.getClass().getSimpleName());
        }
    }

    /**
     * 处理 TakeBasePropertyAction 和 SetEqutionAction 的 Expression/FieldName JSON 结构
     * <p>
     * 这两类 Action 的 Expression 和 FieldName 字段类型为 {@code List<TakeValueId>}，
     * 需从 JSON Map 列表反序列化构建 TakeValueId 对象列表。
     * </p>
     */
    @SuppressWarnings("unchecked")
    private static void setTakeValueExpression(BizRuleAction action, Map<String, Object> map) {
        // Both values must be lists of maps. When one is absent it becomes an empty list, so both
        // fields are always set and never null.
        List<TakeValueId> expressionList = parseTakeValueIdList((List<Map<String, Object>>) map.get("Expression"));
        List<TakeValueId> fieldNameList = parseTakeValueIdList((List<Map<String, Object>>) map.get("FieldName"));
        // Only TakeBasePropertyAction and SetEqutionAction receive the two lists.
        if (action instanceof TakeBasePropertyAction) {
            ((TakeBasePropertyAction) action).setExpression(expressionList);
            ((TakeBasePropertyAction) action).setFieldName(fieldNameList);
        } else if (action instanceof SetEqutionAction) {
            ((SetEqutionAction) action).setExpression(expressionList);
            ((SetEqutionAction) action).setFieldName(fieldNameList);
        }
    }

    /**
     * 从 JSON Map 列表构建 TakeValueId 对象列表
     * <p>
     * TakeValue JSON 格式：
     * <pre>{@code
     * [{"Id":"xxx","TargetField":"field1","SrcField":"field2",
     *   "TargetFieldName":"目标字段","SrcFieldName":"来源字段","OnlyEmptyRow":false}]
     * }</pre>
     * </p>
     *
     * @param items JSON Map 列表
     * @return TakeValueId 对象列表，items 为 null 或空时返回空列表
     */
    private static List<TakeValueId> parseTakeValueIdList(List<Map<String, Object>> items) {
        // A null or empty input yields an empty list rather than null.
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }
        List<TakeValueId> result = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            // Only keys that are present are copied; the others keep TakeValueId defaults.
            TakeValueId tv = new TakeValueId();
            if (item.get("Id") != null) {
                tv.setId(String.valueOf(item.get("Id")));
            }
            if (item.get("TargetField") != null) {
                tv.setTargetField(String.valueOf(item.get("TargetField")));
            }
            if (item.get("SrcField") != null) {
                tv.setSrcField(String.valueOf(item.get("SrcField")));
            }
            if (item.get("TargetFieldName") != null) {
                tv.setTargetFieldName(String.valueOf(item.get("TargetFieldName")));
            }
            if (item.get("SrcFieldName") != null) {
                tv.setSrcFieldName(String.valueOf(item.get("SrcFieldName")));
            }
            if (item.get("OnlyEmptyRow") != null) {
                // Boolean.parseBoolean treats any text other than "true", in any case, as false.
                tv.setOnlyEmptyRow(Boolean.parseBoolean(String.valueOf(item.get("OnlyEmptyRow"))));
            }
            result.add(tv);
        }
        return result;
    }

    /**
     * 从 JSON Map 列表反序列化 FormRuleAction 列表
     * <p>
     * 界面规则动作除基础属性外，还支持 Fields（字段列表）、
     * DisplayStyles（样式列表）等属性。工厂方法按简化类名分发创建。
     * </p>
     *
     * @param actionMaps   JSON Map 列表
     * @param entityMetadata 实体元数据（用于将字段 key 解析为真实 entity field id），可为 null
     * @return 反序列化后的动作列表（FormRuleAction 子类实例）
     */
    @SuppressWarnings("unchecked")
    private static List<BizRuleAction> deserializeFormActions(List<Map<String, Object>> actionMaps, EntityMetadata entityMetadata) {
        // Same map format as business actions, plus Fields and DisplayStyles. Unlike
        // deserializeBizActions, Seq is set only when given, with no position fallback.
        if (actionMaps == null || actionMaps.isEmpty()) {
            return new ArrayList<>();
        }
        List<BizRuleAction> actions = new ArrayList<>(actionMaps.size());
        for (Map<String, Object> map : actionMaps) {
            // A missing ActionType becomes "", which createFormRuleAction rejects at once.
            String actionType = map.get("ActionType") != null ? String.valueOf(map.get("ActionType")) : "";
            FormRuleAction action = createFormRuleAction(actionType);
            action.setId(Uuid16.create().toString());
            action.setActionType(actionType);
            // Description
            if (map.get("Description") != null) {
                action.setDescription(String.valueOf(map.get("Description")));
            }
            // RET
            if (map.get("RET") != null) {
                action.setRET(Integer.parseInt(String.valueOf(map.get("RET"))));
            }
            // Seq
            if (map.get("Seq") != null) {
                action.setSeq(Integer.parseInt(String.valueOf(map.get("Seq"))));
            }
            // GroupName
            if (map.get("GroupName") != null) {
                action.setGroupName(String.valueOf(map.get("GroupName")));
            }
            // Fields（FieldId 列表）—— JSON 中为数组，每个元素含 "Id" 键
            // SetFieldFmtAction / DelFieldFmtAction 的字段通过 setFieldIds 设置，其余动作使用 setFields
            if (map.get("Fields") != null) {
                // Fields entries without an Id are skipped, and each Id is resolved from a field
                // key to a field id when possible.
                List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>) map.get("Fields");
                List<FieldId> fields = new ArrayList<>();
                for (Map<String, Object> fieldMap : fieldMaps) {
                    if (fieldMap.get("Id") != null) {
                        String fieldKey = String.valueOf(fieldMap.get("Id"));
                        String resolvedId = resolveFieldId(fieldKey, entityMetadata);
                        fields.add(new FieldId(resolvedId));
                    }
                }
                // The two format actions take their fields through setFieldIds, and every other
                // type through setFields.
                if (action instanceof SetFieldFmtAction) {
                    ((SetFieldFmtAction) action).setFieldIds(fields);
                } else if (action instanceof DelFieldFmtAction) {
                    ((DelFieldFmtAction) action).setFieldIds(fields);
                } else {
                    action.setFields(fields);
                }
            }
            // DisplayStyles（DisplayStyle 对象列表，仅 SetFieldFmtAction/DelFieldFmtAction 使用） —— JSON 中为数组
            if (map.get("DisplayStyles") != null) {
                // Styles are built for any action type but are attached only to the two format
                // actions; for other types they are discarded.
                List<Map<String, Object>> styleMaps = (List<Map<String, Object>>) map.get("DisplayStyles");
                List<DisplayStyle> styles = new ArrayList<>(styleMaps.size());
                for (Map<String, Object> styleMap : styleMaps) {
                    DisplayStyle ds = new DisplayStyle();
                    if (styleMap.get("Id") != null) {
                        String styleFieldKey = String.valueOf(styleMap.get("Id"));
                        // The style's Id goes through the same key-to-id resolution as the Fields
                        // entries.
                        ds.setId(resolveFieldId(styleFieldKey, entityMetadata));
                    }
                    if (styleMap.get("ForeColor") != null) {
                        ds.setForeColor(String.valueOf(styleMap.get("ForeColor")));
                    }
                    if (styleMap.get("BackgroundColor") != null) {
                        ds.setBackgroundColor(String.valueOf(styleMap.get("BackgroundColor")));
                    }
                    if (styleMap.get("FontSize") != null) {
                        // FontSize and Degree must parse as integers, or a NumberFormatException
                        // ends the whole deserialization.
                        ds.setFontSize(Integer.parseInt(String.valueOf(styleMap.get("FontSize"))));
                    }
                    if (styleMap.get("Degree") != null) {
                        ds.setDegree(Integer.parseInt(String.valueOf(styleMap.get("Degree"))));
                    }
                    styles.add(ds);
                }
                if (action instanceof SetFieldFmtAction) {
                    ((SetFieldFmtAction) action).setDisplayStyles(styles);
                } else if (action instanceof DelFieldFmtAction) {
                    ((DelFieldFmtAction) action).setDisplayStyles(styles);
                }
            }
            actions.add(action);
        }
        return actions;
    }

    /**
     * 将字段 key（如 "field1"）或 ID 解析为真实的 entity field id。
     * <p>
     * FormRuleAction 的 Fields/DisplayStyles 列表中每个元素含 "Id" 键，
     * 可能是字段 key 或字段 ID，本方法统一解析为真实 entity field id。
     * <p>
     * 解析策略：
     * <ol>
     *   <li>用 fieldKeyOrId 作为 key 在 entity 中查找字段 → 返回找到的字段 id</li>
     *   <li>如果 key 查找失败，尝试作为 id 在 entity items 中查找 → 返回原值</li>
     *   <li>如果 entityMetadata 为 null 或完全匹配不到，返回原值</li>
     * </ol>
     *
     * @param fieldKeyOrId    字段 key 或 ID
     * @param entityMetadata  实体元数据，可为 null
     * @return 真实的 entity field id
     */
    private static String resolveFieldId(String fieldKeyOrId, EntityMetadata entityMetadata) {
        // Without entity metadata, or for blank input, the value is returned as given.
        if (entityMetadata == null || StringUtils.isBlank(fieldKeyOrId)) {
            return fieldKeyOrId;
        }
        // 策略 1：用 key 查找
        Field<?> field = entityMetadata.getFieldByKey(fieldKeyOrId);
        if (field != null) {
            logger.info("[resolveFieldId] resolved key '{}' -> id '{}'", fieldKeyOrId, field.getId());
            return field.getId();
        }
        // 策略 2：用 id 查找（验证是否为有效 id）
        EntityItem<?> item = entityMetadata.getItemById(fieldKeyOrId);
        // An existing item id is returned unchanged.
        if (item != null) {
            // 输入已是有效 id，直接返回
            return fieldKeyOrId;
        }
        // 策略 3：无法解析，原值返回
        logger.warn("[resolveFieldId] cannot resolve '{}' to any entity field or item, using as-is", fieldKeyOrId);
        // An unresolved value is kept and a warning is logged; the action is still built.
        return fieldKeyOrId;
    }

    /**
     * 根据简单类名创建对应的 FormRuleAction 实例。
     * <p>
     * 支持 10 种 FormRuleAction 子类。
     * </p>
     *
     * @param actionType 动作类型。为空或不支持的类型会抛 IllegalArgumentException
     * @return FormRuleAction 子类实例
     */
    private static FormRuleAction createFormRuleAction(String actionType) {
        // Empty or null types are rejected before the switch.
        if (actionType == null || actionType.isEmpty()) {
            throw new IllegalArgumentException("actionType cannot be null or Empty");
        }
        // Names must match the class simple names exactly; any other name throws.
        switch (actionType) {
            case "LockFieldAction":
                return new LockFieldAction();
            case "UnlockFieldAction":
                return new UnlockFieldAction();
            case "ShowFieldAction":
                return new ShowFieldAction();
            case "HideFieldAction":
                return new HideFieldAction();
            case "LockControlAction":
                return new LockControlAction();
            case "UnlockControlAction":
                return new UnlockControlAction();
            case "ShowControlAction":
                return new ShowControlAction();
            case "HideControlAction":
                return new HideControlAction();
            case "SetFieldFmtAction":
                return new SetFieldFmtAction();
            case "DelFieldFmtAction":
                return new DelFieldFmtAction();
            default:
                logger.warn("Unsupported form rule action type: {}", actionType);
                throw new IllegalArgumentException("Unsupported form rule action type: " + actionType);
        }
    }

    /**
     * 检查动作列表中是否存在非 FormRuleAction 的项
     */
    private static boolean hasCorruptedActions(List<BizRuleAction> actions) {
        if (actions == null || actions.isEmpty()) {
            return false;
        }
        for (BizRuleAction action : actions) {
            if (!(action instanceof FormRuleAction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通过反射为 BizRule 的 falseActions 字段赋值（null 时写入空列表）
     *
     * @param rule           目标规则
     * @param falseActions   假动作列表
     */
    private static void setFalseActions(BizRule rule, List<BizRuleAction> falseActions) {
        java.lang.reflect.Field field = null;
        try {
            // The field is looked up on BizRule itself, so this works for FormRule instances as
            // well.
            field = BizRule.class.getDeclaredField("falseActions");
            field.setAccessible(true);
            // A null list is stored as an empty list, so the rule never ends up with null false
            // actions from this path.
            field.set(rule, falseActions != null ? falseActions : new ArrayList<>());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A reflection failure becomes IllegalStateException, which the callers' catch blocks
            // turn into a fail result.
            throw new IllegalStateException("Failed to set BizRule.falseActions via reflection", e);
        } finally {
            if (field != null) {
                // Accessibility is reset in finally, whether or not the assignment succeeded.
                field.setAccessible(false);
            }
        }
    }

    // ==================== Meta Context Loading ====================

    /**
     * 加载表单元数据上下文
     */
    private static MetaContext loadMetaContext(String formNumber) {
        MetaContext ctx = new MetaContext();
        // The form number is mapped to an id first; a blank id means the form does not exist.
        String formId = MetadataUtil.getFormIdByNumber(formNumber);
        if (StringUtils.isBlank(formId)) {
            ctx.errorMsg = String.format(
                    ResManager.loadKDString("表单不存在: %1$s。",
                            "MetaRuleService_12", BOS_DESIGNER_AI), formNumber);
            return ctx;
        }

        // A null form metadata is reported as a read failure.
        FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
        if (formMetadata == null) {
            ctx.errorMsg = String.format(
                    ResManager.loadKDString("读取表单元数据失败: %1$s。",
                            "MetaRuleService_13", BOS_DESIGNER_AI), formNumber);
            return ctx;
        }

        String entityId = formMetadata.getEntityId();
        // The entity metadata read here is stored without a null check. The business-rule helpers
        // check for a null entity metadata.
        EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);

        ctx.formId = formId;
        ctx.formNumber = formNumber;
        ctx.formMetadata = formMetadata;
        ctx.entityMetadata = entityMetadata;
        // success is set only after every field is filled, so each early return leaves it false
        // and the caller reads only errorMsg.
        ctx.success = true;
        return ctx;
    }

    /**
     * 保存元数据并返回结果
     */
    private static RuleResult saveMetadata(MetaContext ctx, String successMsg, String ruleId) {
        try {
            Map<String, Object> saveResult = MetadataUtil.saveAndLog(
                    ctx.formNumber, ctx.formMetadata, ctx.entityMetadata);
            // Only Boolean.TRUE under "success" is success. The rule id is returned so the caller
            // can refer to the new or changed rule.
            if (Boolean.TRUE.equals(saveResult.get("success"))) {
                return RuleResult.success(successMsg, ruleId);
            } else {
                // The message is cast to String, and String.valueOf turns a missing message into
                // "null".
                String msg = (String) saveResult.get("message");
                return RuleResult.fail(String.format(
                        ResManager.loadKDString("元数据保存失败: %1$s",
                                "MetaRuleService_14", BOS_DESIGNER_AI), String.valueOf(msg)));
            }
        } catch (Exception e) {
            // Exceptions thrown by saveAndLog become a fail result rather than propagating.
            logger.error("Failed to save metadata", e);
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("保存元数据异常: %1$s。",
                            "MetaRuleService_15", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    // ==================== Parameter Validation ====================

    /**
     * 验证 AddRule 参数
     */
    private static RuleResult validateAddParam(RuleAddParam param) {
        // Checks run in a fixed order and the first failure is returned, so a request with several
        // problems reports only the first.
        if (param == null) {
            return RuleResult.fail(
                    ResManager.loadKDString("参数不能为空。",
                            "MetaRuleService_16", BOS_DESIGNER_AI));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return RuleResult.fail(
                    ResManager.loadKDString("表单编码不能为空。",
                            "MetaRuleService_17", BOS_DESIGNER_AI));
        }
        if (StringUtils.isBlank(param.getPreDescription())) {
            return RuleResult.fail(
                    ResManager.loadKDString("条件设置描述不能为空。",
                            "MetaRuleService_18", BOS_DESIGNER_AI));
        }
        // itemId 或 mountPoint 至少需要一个
        // mountPoint 实体编码需先映射到实际 ID，不能直接用作挂载点
        if (StringUtils.isBlank(param.getItemId()) && StringUtils.isBlank(param.getMountPoint())) {
            return RuleResult.fail(
                    ResManager.loadKDString("itemId 和 mountPoint 至少需要提供一个。" +
                                    "修改路径请同时提供 itemId（实际 ID）和 mountPoint（实体编码）；" +
                                    "建模路径至少提供 mountPoint。",
                            "MetaRuleService_23", BOS_DESIGNER_AI));
        }
        // The last check returns null when the rule type is valid, which tells addRule to go on.
        return validateRuleType(param.getRuleType());
    }

    /**
     * 验证规则类型参数
     */
    private static RuleResult validateRuleType(String ruleType) {
        // Blank and unsupported types get separate messages.
        if (StringUtils.isBlank(ruleType)) {
            return RuleResult.fail(
                    ResManager.loadKDString("规则类型不能为空。",
                            "MetaRuleService_19", BOS_DESIGNER_AI));
        }
        if (!RULE_TYPE_FORM.equals(ruleType) && !RULE_TYPE_BIZ.equals(ruleType)) {
            return RuleResult.fail(String.format(
                    ResManager.loadKDString("不支持的规则类型: %1$s，仅支持 formRule 和 bizRule。",
                            "MetaRuleService_20", BOS_DESIGNER_AI), ruleType));
        }
        return null;
    }

    /**
     * 清理日志参数，防止日志伪造（移除回车换行符）
     */
    private static String sanitizeLogParam(String input) {
        if (input == null) return "";
        // Removes CR and LF, so a form number cannot start a new log line; for example "a\r\nb" is
        // logged as "ab". Null is logged as "".
        return input.replaceAll("[\\r\\n]", "");
    }

    /**
     * 元数据上下文（内部持有加载后的所有元数据对象）
     */
    private static class MetaContext {
        /**
         * Defaults to false and is set to true only after loading completes.
         */
        private boolean success;
        /**
         * Set only on failure, and then holds the message returned to the caller.
         */
        private String errorMsg;
        private String formId;
        /**
         * saveMetadata passes this form number to saveAndLog.
         */
        private String formNumber;
        private FormMetadata formMetadata;
        /**
         * May be null when no entity metadata was read.
         */
        private EntityMetadata entityMetadata;
    }
}
