/*
 * Validates and writes the dropdown menu entries of a button control in a form's designer
 * metadata, then persists the whole metadata in one save. Both public methods take the same path.
 * They load the context for the form number, check that the form is editable, and resolve
 * elementKey to a ButtonAp. They then gather every key already used elsewhere in the bill, check
 * the input rows against it, build DropdownItem objects from the maps and save through
 * MetaPropertyService.saveMetadata. setDropdownItems replaces the whole list after an
 * extensibility lock check, while addDropdownItems only appends rows whose keys are new. Every
 * failure comes back as PropertyResult.fail with a localized message instead of being thrown.
 */
package kd.bos.designer.property.setting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.upload.UploadOption;

/**
 * 复杂结构体属性设置服务。
 * <p>
 * 采用先完整修改后一次保存的策略。
 * </p>
 */
public final class ComplexPropertyService {
    /**
     * Used only to record, at debug level, a failed extensibility lock lookup; that failure does
     * not stop the update.
     */
    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

    /**
     * 设置按钮控件的下拉菜单项（覆盖整个列表）。
     *
     * @param formNumber  表单编号
     * @param elementKey  按钮控件编码
     * @param dropdownItems 下拉菜单项列表，每个 Map 包含以下键：
     *                    Key (*), Title, SubTitle, OperationKey,
     *                    Visible (逗号分隔: init,new,edit,view,submit,audit)
     * @return 成功/失败结果
     */
    public static PropertyResult setDropdownItems(String formNumber, String elementKey,
                                                   List<Map<String, Object>> dropdownItems) {
        // Any exception thrown during loading, validation, building or saving is caught at the end
        // and turned into a fail result that carries the exception message.
        try {
            // ---- 1. 加载上下文 ----
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(
                        String.format(ResManager.loadKDString(
                                "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"),
                                formNumber));
            }
            // 校验可编辑性
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }

            // The metadata is indexed before the key lookup below, so that getItemByKey can
            // resolve elementKey against the current items.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(
                        String.format(ResManager.loadKDString(
                                "未找到控件: %1$s。", "ComplexPropertyService_DDI_0", "bos-designer-ai"),
                                elementKey));
            }
            // Only ButtonAp holds the dropdown list edited here; any other control type, including
            // tab pages with their own operation items, is rejected.
            if (!(controlAp instanceof ButtonAp)) {
                return PropertyResult.fail(
                        String.format(ResManager.loadKDString(
                                "控件 %1$s 不是按钮类型，不支持设置下拉菜单。", "ComplexPropertyService_DDI_1", "bos-designer-ai"),
                                elementKey));
            }
            ButtonAp buttonAp = (ButtonAp) controlAp;

            // ---- 2. 解析输入 + 校验 ----
            List<Map<String, Object>> inputItems = dropdownItems != null ? dropdownItems : Collections.emptyList();

            // 收集当前单据中所有已存在标识，用于自定义标识重复校验
            Set<String> allControlKeys = new HashSet<>();
            // The target button's id keeps its own current menu items out of the conflict set,
            // because they are about to be replaced. The button's own control key is still
            // collected, so no menu item can reuse it.
            String controlApId = controlAp.getId();
            // 收集控件标识及其他按钮/页签的菜单项标识（不含当前控件的菜单项）
            for (ControlAp<?> item : ctx.formMetadata.getItems()) {
                if (StringUtils.isNotBlank(item.getKey())) {
                    allControlKeys.add(item.getKey());
                }
                // Menu item keys of every other button count as taken, so a new item cannot share
                // a key with an item on another button.
                if (item instanceof ButtonAp && !StringUtils.equals(item.getId(), controlApId)) {
                    for (DropdownItem di : ((ButtonAp) item).getDropdownItems()) {
                        if (StringUtils.isNotBlank(di.getKey())) {
                            allControlKeys.add(di.getKey());
                        }
                    }
                }
                // Operation item keys of tab pages are gathered the same way, skipping the entry
                // with the target's id.
                if (item instanceof TabPageAp && !StringUtils.equals(item.getId(), controlApId)) {
                    for (DropdownItem di : ((TabPageAp) item).getTabPageOperationItems()) {
                        if (StringUtils.isNotBlank(di.getKey())) {
                            allControlKeys.add(di.getKey());
                        }
                    }
                }
            }
            // 从布局中收集字段标识（包括列表字段）
            FormAp rootAp = ctx.formMetadata.getRootAp();
            // Bill forms also carry list, mobile and mobile list layouts; each is passed with
            // controlApId to the helper, which adds its keys to the same shared set.
            if (rootAp instanceof BillFormAp) {
                collectControlKeysFromLayout(((BillFormAp) rootAp).getListMeta(), controlApId, allControlKeys);
                collectControlKeysFromLayout(((BillFormAp) rootAp).getMobMeta(), controlApId, allControlKeys);
                collectControlKeysFromLayout(((BillFormAp) rootAp).getMobListMeta(), controlApId, allControlKeys);
            }

            // 校验已输入的菜单项
            Set<String> seenKeys = new HashSet<>();
            // Validation stops at the first bad row, and rows are numbered from 1 in messages. For
            // example, keys a, b, a fail at row 3 with a duplicate message before anything is
            // built.
            for (int i = 0; i < inputItems.size(); i++) {
                Map<String, Object> item = inputItems.get(i);
                int rowNum = i + 1;

                String key = toStr(item.get("Key"));
                if (StringUtils.isBlank(key)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，标识不能为空。",
                                    "ComplexPropertyService_DDI_2", "bos-designer-ai"),
                                    String.valueOf(rowNum)));
                }

                // 标识重复校验
                if (!seenKeys.add(key)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，标识 '%2$s' 重复。",
                                    "ComplexPropertyService_DDI_3", "bos-designer-ai"),
                                    String.valueOf(rowNum), key));
                }

                // A key that passed the duplicate check is still refused if any control or other
                // menu item in the bill already uses it.
                if (allControlKeys.contains(key)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，标识在单据中已存在，请修改后再试。",
                                    "ComplexPropertyService_DDI_4", "bos-designer-ai"),
                                    String.valueOf(rowNum)));
                }

                // 互斥校验
                boolean uploadable = toBool(item.get("Uploadable"));
                // Uploadable and OperationKey cannot both be set; the check uses isNotEmpty, so
                // any non-empty operation key on an uploadable row fails, while an empty one
                // passes.
                String operationKey = toStr(item.get("OperationKey"));
                if (uploadable && StringUtils.isNotEmpty(operationKey)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，【上传文件按钮】开启时，【操作代码】无需填写，请修改后再试。",
                                    "ComplexPropertyService_DDI_5", "bos-designer-ai"),
                                    String.valueOf(rowNum)));
                }
            }

            // ---- 3. 可扩展性锁定校验 ----
            List<DropdownItem> existingItems = buttonAp.getDropdownItems();
            try {
                // The lock applies only when entity metadata is loaded and the control's isv
                // appears in DesignerUtils.ISV_LIST and differs from the entity's own isv.
                if (ctx.entityMetadata != null) {
                    String controlIsv = controlAp.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    if (isvList.contains(controlIsv) && !StringUtils.equals(controlIsv, ctx.entityMetadata.getIsv())) {
                        // The lock is looked up for this control id and the DropdownItems property
                        // under the entity's model type.
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(ctx.entityMetadata,
                                "Field", ctx.entityMetadata.getModelType(), controlAp.getId(), "DropdownItems");
                        // A full lock rejects any change to the list, whatever the input.
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            return PropertyResult.fail(ResManager.loadKDString(
                                    "下拉菜单已被可扩展性锁定（lock），不允许修改。",
                                    "ComplexPropertyService_DDI_6", "bos-designer-ai"));
                        }
                        if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            // Under a special lock the helper compares the existing and requested
                            // items; a null result allows the change, and any string is returned
                            // as the failure.
                            String lockErr = checkDropdownItemsSpecialLock(existingItems, inputItems, isvList, ctx.entityMetadata.getIsv());
                            if (lockErr != null) {
                                return PropertyResult.fail(lockErr);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // When the lookup throws, the message is logged and the update goes on as if the
                // list were not locked.
                logger.debug("Failed to check DropdownItems extensibility lock, skipping: {}", ex.getMessage());
            }

            // ---- 4. 构建新的 DropdownItem 列表 ----
            List<DropdownItem> newItems = new ArrayList<>();
            for (int i = 0; i < inputItems.size(); i++) {
                Map<String, Object> m = inputItems.get(i);
                DropdownItem di = new DropdownItem();

                // A blank Id leaves the id the new DropdownItem already has; a given Id is copied
                // over.
                String id = toStr(m.get("Id"));
                if (StringUtils.isNotBlank(id)) {
                    di.setId(id);
                }
                di.setKey(toStr(m.get("Key")));
                // Title and SubTitle are wrapped in LocaleString from a plain string; missing text
                // keys default to an empty string.
                di.setTitle(new LocaleString(toStr(m.getOrDefault("Title", ""))));
                di.setSubTitle(new LocaleString(toStr(m.getOrDefault("SubTitle", ""))));
                di.setOperationKey(toStr(m.getOrDefault("OperationKey", "")));
                di.setBackground(toStr(m.getOrDefault("Background", "")));
                di.setImageKey(toStr(m.getOrDefault("ImageKey", "")));
                di.setIsSwitch(toBool(m.get("IsSwitch")));
                di.setIsTheme(toBool(m.get("IsTheme")));
                di.setIsMerge(toBool(m.get("IsMerge")));
                di.setLock(toStr(m.getOrDefault("Lock", "")));
                // Visible 默认全部可见
                String visible = m.containsKey("Visible") ? toStr(m.get("Visible"))
                        : "init,new,edit,view,submit,audit";
                if (StringUtils.isNotBlank(visible)) {
                    Set<String> validTokens = new HashSet<>(Arrays.asList(
                            "init", "new", "edit", "view", "submit", "audit"));
                    // Tokens are trimmed only for the check, and the raw string is stored. For
                    // example, "new, edit" passes and is saved with its space, while
                    // "view,approve" fails naming 'approve'.
                    for (String token : visible.split(",")) {
                        if (!validTokens.contains(token.trim())) {
                            return PropertyResult.fail(
                                    String.format(ResManager.loadKDString(
                                            "第%1$s行，Visible 包含无效值 '%2$s'，有效值为: init,new,edit,view,submit,audit。",
                                            "ComplexPropertyService_DDI_9", "bos-designer-ai"),
                                            String.valueOf(i + 1), token.trim()));
                        }
                    }
                }
                di.setVisible(visible);
                di.setUploadable(toBool(m.get("Uploadable")));
                // Index 默认按列表顺序
                di.setIndex(m.containsKey("Index") ? toInt(m.get("Index")) : i + 1);

                // UploadConfig 处理
                Object uploadConfigObj = m.get("UploadConfig");
                // UploadConfig is used only when its value is a Map, and only the keys present are
                // set on the new UploadOption.
                if (uploadConfigObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> ucMap = (Map<String, Object>) uploadConfigObj;
                    UploadOption uc = new UploadOption();
                    if (ucMap.containsKey("Multiple")) uc.setMultiple(toBool(ucMap.get("Multiple")));
                    if (ucMap.containsKey("Suffix")) uc.setSuffix(toStr(ucMap.get("Suffix")));
                    if (ucMap.containsKey("LimitCount")) uc.setLimitCount(toInt(ucMap.get("LimitCount")));
                    if (ucMap.containsKey("LimitSize")) {
                        Object limitSizeObj = ucMap.get("LimitSize");
                        // A numeric LimitSize is truncated through longValue, so 3.7 becomes 3.
                        // Other values are parsed as text, so "10MB" fails the row with an
                        // invalid-number message.
                        if (limitSizeObj instanceof Number) {
                            uc.setLimitSize(((Number) limitSizeObj).longValue());
                        } else {
                            try {
                                uc.setLimitSize(Long.parseLong(toStr(limitSizeObj)));
                            } catch (NumberFormatException e) {
                                return PropertyResult.fail(String.format(ResManager.loadKDString(
                                        "第%1$s行，UploadConfig.LimitSize 值 '%2$s' 不是有效的数字。",
                                        "ComplexPropertyService_DDI_10", "bos-designer-ai"),
                                        String.valueOf(i + 1), toStr(limitSizeObj)));
                            }
                        }
                    }
                    if (ucMap.containsKey("Url")) uc.setUrl(toStr(ucMap.get("Url")));
                    di.setUploadConfig(uc);
                }
                newItems.add(di);
            }

            // ---- 5. 替换已有菜单项 ----
            existingItems.clear();
            existingItems.addAll(newItems);
            return MetaPropertyService.saveMetadata(ctx);

        } catch (Exception e) {
            return PropertyResult.fail(
                    String.format(ResManager.loadKDString(
                            "设置%1$s异常: %2$s。",
                            "ComplexPropertyService_11", "bos-designer-ai"),
                            "DropdownItems", e.getMessage()));
        }
    }

    /**
     * 增量追加按钮控件的下拉菜单项（不覆盖已有菜单项）。
     * <p>
     * 与 {@link #setDropdownItems} 的区别：
     * <ul>
     *   <li>只追加标识不存在的菜单项，已有菜单项保持不变</li>
     *   <li>传入的标识已存在时静默跳过，不报错</li>
     *   <li>追加的新菜单项 Index 从现有最大值+1 开始</li>
     * </ul>
     *
     * @param formNumber  表单编号
     * @param elementKey  按钮控件编码
     * @param itemsToAdd  待追加的下拉菜单项列表
     * @return 成功/失败结果
     */
    public static PropertyResult addDropdownItems(String formNumber, String elementKey,
                                                   List<Map<String, Object>> itemsToAdd) {
        // Same outer handling as setDropdownItems: any exception ends in a fail result with the
        // DropdownItems label and the exception message.
        try {
            // ---- 1. 加载上下文 ----
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(
                        String.format(ResManager.loadKDString(
                                "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"),
                                formNumber));
            }
            // 校验可编辑性
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            // Editability is checked before any lookup, so a read-only form fails even for a valid
            // button key.
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }

            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(
                        String.format(ResManager.loadKDString(
                                "未找到控件: %1$s。", "ComplexPropertyService_DDI_0", "bos-designer-ai"),
                                elementKey));
            }
            if (!(controlAp instanceof ButtonAp)) {
                return PropertyResult.fail(
                        String.format(ResManager.loadKDString(
                                "控件 %1$s 不是按钮类型，不支持设置下拉菜单。", "ComplexPropertyService_DDI_1", "bos-designer-ai"),
                                elementKey));
            }
            ButtonAp buttonAp = (ButtonAp) controlAp;

            // A null or empty list returns success at once, without saving.
            List<Map<String, Object>> inputItems = itemsToAdd != null ? itemsToAdd : Collections.emptyList();
            if (inputItems.isEmpty()) {
                return PropertyResult.success("");
            }

            // ---- 2. 获取现有菜单项标识 ----
            List<DropdownItem> existingItems = buttonAp.getDropdownItems();
            // Keys already on this button define which input rows are skipped silently.
            Set<String> existingKeys = new HashSet<>();
            for (DropdownItem di : existingItems) {
                if (StringUtils.isNotBlank(di.getKey())) {
                    existingKeys.add(di.getKey());
                }
            }

            // 收集当前单据中所有已存在标识，用于自定义标识重复校验
            Set<String> allControlKeys = new HashSet<>();
            String controlApId = controlAp.getId();
            // This builds the same bill-wide conflict set as in setDropdownItems. The button's own
            // items are left out here, but their keys sit in existingKeys and are skipped before
            // the conflict check.
            for (ControlAp<?> item : ctx.formMetadata.getItems()) {
                if (StringUtils.isNotBlank(item.getKey())) {
                    allControlKeys.add(item.getKey());
                }
                if (item instanceof ButtonAp && !StringUtils.equals(item.getId(), controlApId)) {
                    for (DropdownItem di : ((ButtonAp) item).getDropdownItems()) {
                        if (StringUtils.isNotBlank(di.getKey())) {
                            allControlKeys.add(di.getKey());
                        }
                    }
                }
                if (item instanceof TabPageAp && !StringUtils.equals(item.getId(), controlApId)) {
                    for (DropdownItem di : ((TabPageAp) item).getTabPageOperationItems()) {
                        if (StringUtils.isNotBlank(di.getKey())) {
                            allControlKeys.add(di.getKey());
                        }
                    }
                }
            }
            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp instanceof BillFormAp) {
                collectControlKeysFromLayout(((BillFormAp) rootAp).getListMeta(), controlApId, allControlKeys);
                collectControlKeysFromLayout(((BillFormAp) rootAp).getMobMeta(), controlApId, allControlKeys);
                collectControlKeysFromLayout(((BillFormAp) rootAp).getMobListMeta(), controlApId, allControlKeys);
            }

            // ---- 3. 过滤/校验待追加菜单项 ----
            // 跳过标识已存在的菜单项，仅对新增项做校验
            List<Map<String, Object>> effectiveNewItems = new ArrayList<>();
            // seenKeys starts with the existing keys, so a new key repeated within the input is
            // caught. For example, with existing a and input a, b, b: a is skipped, b is accepted
            // at row 2, and row 3 fails as a duplicate.
            Set<String> seenKeys = new HashSet<>(existingKeys);
            for (int i = 0; i < inputItems.size(); i++) {
                Map<String, Object> item = inputItems.get(i);
                int rowNum = i + 1;

                String key = toStr(item.get("Key"));
                // A blank key fails even on a row that would otherwise be skipped, because this
                // check runs first.
                if (StringUtils.isBlank(key)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，标识不能为空。",
                                    "ComplexPropertyService_DDI_2", "bos-designer-ai"),
                                    String.valueOf(rowNum)));
                }

                // 标识已存在则跳过，不报错
                if (existingKeys.contains(key)) {
                    continue;
                }

                // 标识在本次输入中重复校验
                if (!seenKeys.add(key)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，标识 '%2$s' 重复。",
                                    "ComplexPropertyService_DDI_3", "bos-designer-ai"),
                                    String.valueOf(rowNum), key));
                }

                // Only keys new to this button reach the conflict and exclusivity checks; skipped
                // rows are never checked.
                if (allControlKeys.contains(key)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，标识在单据中已存在，请修改后再试。",
                                    "ComplexPropertyService_DDI_4", "bos-designer-ai"),
                                    String.valueOf(rowNum)));
                }

                // 互斥校验
                boolean uploadable = toBool(item.get("Uploadable"));
                String operationKey = toStr(item.get("OperationKey"));
                // As in setDropdownItems, an uploadable row with any non-empty operation key is
                // rejected.
                if (uploadable && StringUtils.isNotEmpty(operationKey)) {
                    return PropertyResult.fail(
                            String.format(ResManager.loadKDString(
                                    "第%1$s行，【上传文件按钮】开启时，【操作代码】无需填写，请修改后再试。",
                                    "ComplexPropertyService_DDI_5", "bos-designer-ai"),
                                    String.valueOf(rowNum)));
                }

                effectiveNewItems.add(item);
            }

            // 全部过滤掉则直接返回成功
            if (effectiveNewItems.isEmpty()) {
                return PropertyResult.success("");
            }

            // ---- 4. 构建新的 DropdownItem 列表并追加 ----
            // 确定起始 Index：现有菜单项的最大 Index + 1
            int baseIndex = existingItems.isEmpty() ? 1
                    : existingItems.stream().mapToInt(DropdownItem::getIndex).max().orElse(0) + 1;

            for (int i = 0; i < effectiveNewItems.size(); i++) {
                Map<String, Object> m = effectiveNewItems.get(i);
                DropdownItem di = new DropdownItem();

                String id = toStr(m.get("Id"));
                if (StringUtils.isNotBlank(id)) {
                    di.setId(id);
                }
                di.setKey(toStr(m.get("Key")));
                di.setTitle(new LocaleString(toStr(m.getOrDefault("Title", ""))));
                di.setSubTitle(new LocaleString(toStr(m.getOrDefault("SubTitle", ""))));
                di.setOperationKey(toStr(m.getOrDefault("OperationKey", "")));
                di.setBackground(toStr(m.getOrDefault("Background", "")));
                di.setImageKey(toStr(m.getOrDefault("ImageKey", "")));
                di.setIsSwitch(toBool(m.get("IsSwitch")));
                di.setIsTheme(toBool(m.get("IsTheme")));
                di.setIsMerge(toBool(m.get("IsMerge")));
                di.setLock(toStr(m.getOrDefault("Lock", "")));
                // Visible is stored as given, or as all six states when the key is absent.
                String visible = m.containsKey("Visible") ? toStr(m.get("Visible"))
                        : "init,new,edit,view,submit,audit";
                di.setVisible(visible);
                di.setUploadable(toBool(m.get("Uploadable")));
                // Index 从 baseIndex 开始递增
                di.setIndex(m.containsKey("Index") ? toInt(m.get("Index")) : baseIndex + i);

                // UploadConfig 处理
                Object uploadConfigObj = m.get("UploadConfig");
                if (uploadConfigObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> ucMap = (Map<String, Object>) uploadConfigObj;
                    UploadOption uc = new UploadOption();
                    if (ucMap.containsKey("Multiple")) uc.setMultiple(toBool(ucMap.get("Multiple")));
                    if (ucMap.containsKey("Suffix")) uc.setSuffix(toStr(ucMap.get("Suffix")));
                    if (ucMap.containsKey("LimitCount")) uc.setLimitCount(toInt(ucMap.get("LimitCount")));
                    if (ucMap.containsKey("LimitSize")) {
                        Object limitSizeObj = ucMap.get("LimitSize");
                        // A numeric LimitSize is truncated through longValue. Text that does not
                        // parse leaves the limit unset, and the item is still appended.
                        if (limitSizeObj instanceof Number) {
                            uc.setLimitSize(((Number) limitSizeObj).longValue());
                        } else {
                            try {
                                uc.setLimitSize(Long.parseLong(toStr(limitSizeObj)));
                            } catch (NumberFormatException ignored) {
                                // 忽略无效值
                            }
                        }
                    }
                    if (ucMap.containsKey("Url")) uc.setUrl(toStr(ucMap.get("Url")));
                    di.setUploadConfig(uc);
                }

                // Each item is appended straight to the button's live list. If a later row throws,
                // the save is not reached and the outer catch returns a failure.
                existingItems.add(di);
            }

            // Existing items stay unchanged, and the appended ones are persisted with the rest of
            // the metadata in a single save.
            return MetaPropertyService.saveMetadata(ctx);

        } catch (Exception e) {
            return PropertyResult.fail(
                    String.format(ResManager.loadKDString(
                            "设置%1$s异常: %2$s。",
                            "ComplexPropertyService_11", "bos-designer-ai"),
                            "DropdownItems", e.getMessage()));
        }
    }
}
