/*
 * Applies flat maps of caller-supplied properties to the permission control, permission dimension,
 * function permission items and business control objects of a form's main entity metadata. Each
 * public setter hands a lambda to withMainEntity together with the form number and a property
 * group name. The lambda receives a context and the main entity, creates the target object when it
 * is missing, and applies only the keys present in the map. It returns null when the keys were
 * applied, or a localized message when a check refuses the change. A per-thread scope override
 * chosen through setScope or withScope is passed on by loadCtx when metadata context is loaded.
 * Business control changes are also checked against the parent metadata's extensibility lock,
 * using a throwaway in-memory page cache.
 */
package kd.bos.designer.property.setting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;

/**
 * 复杂类型属性设置服务。
 * 将传入的平面属性 Map 写入设计器元数据的复杂类型对象。
 */
public final class ComplexPropertyService {

    /**
     * In-memory IPageCache backed by a plain HashMap, created fresh for each lock check in
     * setBusinessControl so no state survives between calls. Only put, get, remove and getAll
     * touch the map; getAll hands back the backing map itself. The page id is null, and the
     * big-object, expiry, save and batch-remove methods do nothing.
     */
    private static class SimplePageCache implements IPageCache {
        private final Map<String,String> cache = new HashMap<>();
        public String getPageId() { return null; }
        public void put(String keyName, String name) { this.cache.put(keyName, name); }
        public void put(Map<String, String> values) { this.cache.putAll(values); }
        public String get(String keyName) { return this.cache.get(keyName); }
        public void remove(String keyName) { this.cache.remove(keyName); }
        public void expireAfter(int timeout) {}
        public java.util.Map<String, String> getAll() { return this.cache; }
        public void putBigObject(String key, String name) {}
        public String getBigObject(String key) { return null; }
        public void removeBigObject(String keyName) {}
        public void saveChanges() {}
        public void batchRemove(java.util.List<String> keyNames) {}
    }

    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    // ====== DisplayProp 连接符 ======
    private static final String[] DISPLAY_PROP_CONNECTORS = {",", " ", "_", "/"};

    // ====== 单据控制属性 key → 字段 key 映射（key 忽略大小写） ======
    private static final Map<String, String> BC_KEY_TO_FIELDKEY = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        // Keys are the caller-facing property names and values are the lowercase names used in the
        // parent state strings built in setBusinessControl. The map is a case-insensitive TreeMap,
        // so a lookup with "botp", "Botp" or "BOTP" all resolve to "botp". WorkFlow has no entry
        // here, so the lock check never applies to it.
        BC_KEY_TO_FIELDKEY.put("CodeNumber", "codenumber");
        BC_KEY_TO_FIELDKEY.put("BillType", "billtype");
        BC_KEY_TO_FIELDKEY.put("BOTP", "botp");
        BC_KEY_TO_FIELDKEY.put("Voucher", "voucher");
        BC_KEY_TO_FIELDKEY.put("EnableImport", "enableimport");
        BC_KEY_TO_FIELDKEY.put("IsPrint", "isprint");
        BC_KEY_TO_FIELDKEY.put("IsQingAnalysis", "isqinganalysis");
        BC_KEY_TO_FIELDKEY.put("NoSearchEnabled", "nosearchenabled");
    }

    /** 当前线程的 scope 覆盖，由 setScope/withScope 设置 */
    private static final ThreadLocal<String> SCOPE_OVERRIDE = new ThreadLocal<String>();

    // ====== 参数类型 → ParameterFormModel 类型映射 ======
    private static final Map<String, String> PARAM_FORM_MODEL_TYPE = new HashMap<String, String>();
    static {
        // A plain HashMap, so lookups here are case-sensitive, unlike BC_KEY_TO_FIELDKEY.
        PARAM_FORM_MODEL_TYPE.put("UserOption", "ParameterFormModel_option");
        PARAM_FORM_MODEL_TYPE.put("ListUserOption", "ParameterFormModel_listoption");
        PARAM_FORM_MODEL_TYPE.put("BillTypePara", "ParameterFormModel_billtype");
        PARAM_FORM_MODEL_TYPE.put("BillParameter", "ParameterFormModel_bill");
    }

    private static final String USER_FIELD_ENTITY_ID = "68bde9ca00000eac";
    private static final String ORG_FIELD_ENTITY_ID = "73f9bf0200001dac";

    // ====== 显示属性可选字段 ======
    private static final Set<String> BASE_DISPLAY_FIELDS = new HashSet<>(Arrays.asList(new String[]{"name", "number"}));
    private static final Set<String> TREE_DISPLAY_FIELDS = new HashSet<>(Arrays.asList(new String[]{"fullName", "longNumber"}));
    private static final Set<String> ORG_DISPLAY_FIELDS = new HashSet<>(Arrays.asList(new String[]{"fullName", "longNumber", "simplename"}));

    private static final String BOS_ORG_ID = "73f9bf0200001dac";
    private static final String BOS_ADMIN_ORG_ID = "PKJP6FA0=V1";
    private static final String BASE_TREE_TPL_ID = "b0d31cea000001ac";

    private static final Set<String> VALID_PLACES = new HashSet<>(Arrays.asList(new String[]{"0", "top", "bottom", "left", "right"}));

    /**
     * With Matcher.matches this accepts any run of ASCII digits, including a string with no
     * characters at all; signs, dots and spaces are rejected.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]*");
    /**
     * The first alternative accepts an optional sign, digits, an optional fraction with at least
     * one digit after the dot, and an optional exponent. For example "-1.5E3" and "+42" match,
     * while "1." and ".5" do not. The second alternative matches only a string with no characters.
     */
    private static final String NUMERIC_REGEX = "(^[+-]?[\\d]+([\\.][\\d]+)?([Ee][+-]?[\\d]+)?$)|(^\\.{0}$)";

    // ====== 字段类型 → 允许的函数（有序，子类排在父类之前） ======
    private static final Map<Class<?>, Set<String>> FIELD_ALLOWED_FUNC_TYPES = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps these entries in insertion order, so iteration visits DateField
        // first and CheckBoxField last. MulBasedataField comes before AbstractBasedataField, and
        // MulComboField comes before ComboField.
        FIELD_ALLOWED_FUNC_TYPES.put(DateField.class,
                new HashSet<>(Arrays.asList(new String[]{"getToday", "getTodayOrgTZ", "getTodaySysTZ", "toDate"})));
        FIELD_ALLOWED_FUNC_TYPES.put(DateTimeField.class,
                new HashSet<>(Arrays.asList(new String[]{"getNow", "toDate"})));
        FIELD_ALLOWED_FUNC_TYPES.put(CityField.class, new HashSet<>(Collections.singletonList("getCity")));
        FIELD_ALLOWED_FUNC_TYPES.put(OrgField.class,
                new HashSet<>(Arrays.asList(new String[]{"getCurrentOrg", "getOrg"})));
        FIELD_ALLOWED_FUNC_TYPES.put(UserField.class, new HashSet<>(Collections.singletonList("getCurrentUser")));
        FIELD_ALLOWED_FUNC_TYPES.put(MulBasedataField.class, new HashSet<>(Collections.singletonList("getMulBasedata")));
        FIELD_ALLOWED_FUNC_TYPES.put(AbstractBasedataField.class,
                new HashSet<>(Collections.singletonList("getBasedata")));
        FIELD_ALLOWED_FUNC_TYPES.put(MulComboField.class, new HashSet<>(Collections.singletonList("getMulEnum")));
        FIELD_ALLOWED_FUNC_TYPES.put(ComboField.class, new HashSet<>(Collections.singletonList("getEnum")));
        FIELD_ALLOWED_FUNC_TYPES.put(AdminDivisionField.class,
                new HashSet<>(Collections.singletonList("getAdminvidision")));
        FIELD_ALLOWED_FUNC_TYPES.put(CheckBoxField.class, new HashSet<>(Collections.singletonList("getBoolean")));
    }

    private ComplexPropertyService() {
    }

    // ====== scope 切换 ======

    /**
     * 设置当前线程属性操作的 scope。
     * 
     * @param scope 目标 scope：mobform / moblist，其它值（含 null 或空）清除覆盖
     */
    public static void setScope(String scope) {
        // Only "mobform" and "moblist", compared case-insensitively, are stored, and they are
        // stored lowercased. For example "MobForm" becomes "mobform", while "pcform", blank or
        // null removes any override the thread had.
        if (StringUtils.isBlank(scope) || (!"mobform".equalsIgnoreCase(scope) && !"moblist".equalsIgnoreCase(scope))) {
            SCOPE_OVERRIDE.remove();
        } else {
            SCOPE_OVERRIDE.set(scope.toLowerCase());
        }
    }

    /**
     * 清除当前线程的 scope 覆盖。
     */
    public static void clearScope() {
        // Call this when a thread that used setScope is finished, because the override stays on
        // the thread until it is removed or replaced.
        SCOPE_OVERRIDE.remove();
    }

    /**
     * 在指定 scope 下执行 action，finally 自动恢复之前的 scope。
     */
    public static <T> T withScope(String scope, Supplier<T> action) {
        // The previous value is captured before setScope runs, so nested calls unwind correctly.
        // For example, with "mobform" active, withScope("moblist", a) runs a under "moblist" and
        // then restores "mobform". An invalid scope clears the override only for the duration of
        // the action.
        String prev = SCOPE_OVERRIDE.get();
        try {
            setScope(scope);
            return action.get();
        } finally {
            // Restoration runs even if the action throws. A thread that had no override before
            // ends with none rather than keeping the value set inside.
            if (prev == null) {
                SCOPE_OVERRIDE.remove();
            } else {
                SCOPE_OVERRIDE.set(prev);
            }
        }
    }

    /** 按当前 scope 覆盖加载元数据上下文 */
    private static MetaPropertyService.MetaContext loadCtx(String formNumber) {
        // When no override is set, null is passed as the scope.
        return MetaPropertyService.loadMetaContext(formNumber, SCOPE_OVERRIDE.get());
    }

    // ====== PermissionControl（权限控制） ======

    public static PropertyResult setPermissionControl(final String formNumber, final Map<String, Object> props) {
        return withMainEntity(formNumber, "PermissionControl", (ctx, mainEntity) -> {
            // The PermissionControl is attached to the entity before any key is read, so even a
            // map with no recognized keys leaves a new, default object on an entity that had none.
            PermissionControl pc = mainEntity.getPermissionControl();
            if (pc == null) {
                pc = new PermissionControl();
                mainEntity.setPermissionControl(pc);
            }
            // Each flag changes only when its key is present; an absent key keeps the current
            // value, so callers can send partial updates.
            if (props.containsKey("ControlFunction")) {
                boolean controlFunction = toBool(props.get("ControlFunction"));
                pc.setControlFunction(controlFunction);
            }
            if (props.containsKey("AnonymousUserControl")) {
                pc.setAnonymousUserControl(toBool(props.get("AnonymousUserControl")));
            }
            if (props.containsKey("ForbidDataPerm")) {
                pc.setForbidDataPerm(toBool(props.get("ForbidDataPerm")));
            }
            if (props.containsKey("AllowFrontAccess")) {
                pc.setAllowFrontAccess(toBool(props.get("AllowFrontAccess")));
            }
            return null;
        });
    }

    // ====== PermissionDimension（权限维度） ======

    public static PropertyResult setPermissionDimension(final String formNumber, final Map<String, Object> props) {
        return withMainEntity(formNumber, "PermissionDimension", (ctx, mainEntity) -> {
            // Every step below reads and writes the same PermissionDimension, so the pair checks
            // see the combined result of stored values and this call's values.
            PermissionDimension pd = mainEntity.getPermissionDimension();
            if (pd == null) {
                pd = new PermissionDimension();
                mainEntity.setPermissionDimension(pd);
            }

            // Dimension 变更时清空未一并提供的维度字段
            if (props.containsKey("Dimension")) {
                String newDimension = toStr(props.get("Dimension"));
                String oldDimension = pd.getDimension();
                // The comparison is null-aware through StringUtils.equals. Sending the same
                // Dimension again keeps the existing dimension fields.
                boolean dimensionChanged = !StringUtils.equals(newDimension, oldDimension);
                pd.setDimension(newDimension);

                if (dimensionChanged) {
                    // 如果提供了新维度字段则使用，否则清空
                    boolean hasMainField = props.containsKey("DataDimension") && props.containsKey("DataDimensionField");
                    // Both keys must be present to keep the main pair across a dimension change.
                    // For example, changing Dimension from A to B with only DataDimension supplied
                    // clears both fields, then sets DataDimension, and the pair check below then
                    // fails with ComplexPropertyService_20.
                    if (!hasMainField) {
                        pd.setDataDimension("");
                        pd.setDataDimensionField("");
                    }
                    boolean hasAssistField = props.containsKey("DataAssistDimension") && props.containsKey("DataAssistDimensionField");
                    if (!hasAssistField) {
                        pd.setDataAssistDimension("");
                        pd.setDataAssistDimensionField("");
                    }
                }
            }

            // 获取当前生效的 Dimension（可能刚被更新）
            String dimension = pd.getDimension();

            // These writes happen after any clearing above, so supplied values always win over the
            // reset.
            if (props.containsKey("DataDimension")) {
                pd.setDataDimension(toStr(props.get("DataDimension")));
            }
            if (props.containsKey("DataDimensionField")) {
                pd.setDataDimensionField(toStr(props.get("DataDimensionField")));
            }

            // DIM_NULL 以外的控制维度必须同时设置 DataDimension（主字段）
            if (!"DIM_NULL".equalsIgnoreCase(dimension)) {
                boolean ddBlank = StringUtils.isBlank(pd.getDataDimension());
                boolean ddfBlank = StringUtils.isBlank(pd.getDataDimensionField());
                // 成对校验：一空一非空视为缺失
                if (ddBlank != ddfBlank) {
                    return ResManager.loadKDString(
                            "DataDimension 和 DataDimensionField 必须成对设置。",
                            "ComplexPropertyService_20", BOS_DESIGNER_AI, new Object[0]);
                }
                // 非（无）时主字段必填
                if (ddBlank) {
                    return ResManager.loadKDString(
                            "控制类型非（无）时，权限控制主字段不能为空。",
                            "ComplexPropertyService_17", BOS_DESIGNER_AI, new Object[0]);
                }
            }

            // The assist pair is written only after the main-field checks have passed.
            if (props.containsKey("DataAssistDimension")) {
                pd.setDataAssistDimension(toStr(props.get("DataAssistDimension")));
            }
            if (props.containsKey("DataAssistDimensionField")) {
                pd.setDataAssistDimensionField(toStr(props.get("DataAssistDimensionField")));
            }

            // 辅助维度成对校验
            boolean dadBlank = StringUtils.isBlank(pd.getDataAssistDimension());
            boolean dadfBlank = StringUtils.isBlank(pd.getDataAssistDimensionField());
            // Unlike the main pair, the assist pair is checked whatever the dimension is, and both
            // fields blank is accepted.
            if (dadBlank != dadfBlank) {
                return ResManager.loadKDString(
                        "DataAssistDimension 和 DataAssistDimensionField 必须成对设置。",
                        "ComplexPropertyService_21", BOS_DESIGNER_AI, new Object[0]);
            }

            // 主辅维度相同时不作处理
            if (StringUtils.isNotBlank(pd.getDataDimension())
                    && StringUtils.isNotBlank(pd.getDataAssistDimension())
                    && StringUtils.equals(pd.getDataDimension(), pd.getDataAssistDimension())
                    && StringUtils.equals(pd.getDataDimensionField(), pd.getDataAssistDimensionField())) {
            }

            // PublishApps is applied only after every check above has passed.
            if (props.containsKey("PublishApps")) {
                pd.setPublishApps(toStr(props.get("PublishApps")));
            }
            return null;
        });
    }

    // ====== PermissionItems（功能权限项） ======

    public static PropertyResult setPermissionItems(final String formNumber, final List<Map<String, Object>> items) {
        return withMainEntity(formNumber, "PermissionItems", (ctx, mainEntity) -> {
            // 校验：功能权限已开启时必须绑定至少一个权限项
            PermissionControl pc = mainEntity.getPermissionControl();
            // With no PermissionControl on the entity, function control counts as off, and an
            // empty or null list is then accepted and removes every item.
            boolean controlFunction = pc != null && pc.isControlFunction();
            if (controlFunction && (items == null || items.isEmpty())) {
                return ResManager.loadKDString(
                        "功能权限已开启，请至少绑定一个权限项。",
                        "ComplexPropertyService_18", BOS_DESIGNER_AI, new Object[0]);
            }

            List<PermissionItem> existingItems = mainEntity.getPermissionItems();

            // 收集传入的 ItemId 集合
            Set<String> newItemIds = new HashSet<String>();
            // Maps without an ItemId key contribute nothing here, so an existing item is treated
            // as removed unless some map names its id.
            if (items != null) {
                for (Map<String, Object> m : items) {
                    if (m.containsKey("ItemId")) {
                        newItemIds.add(toStr(m.get("ItemId")));
                    }
                }
            }

            // 被引用权限项保护：检查实体下的 Operation 是否引用了即将被删除的权限项
            List<Operation> operations = mainEntity.getOperations();
            // Each existing item that is absent from the new id set is compared against every
            // operation's permission item. The first match stops the call with message
            // ComplexPropertyService_19, naming that item id and operation. For example, dropping
            // item X while an operation named Save refers to X returns that message and changes
            // nothing.
            for (PermissionItem existing : existingItems) {
                if (!newItemIds.contains(existing.getItemId())) {
                    // 这个权限项即将被删除，检查是否被操作引用
                    for (Operation op : operations) {
                        PermissionItem opPermItem = op.getPermissionItem();
                        if (opPermItem != null && existing.getItemId().equals(opPermItem.getItemId())) {
                            return String.format(
                                    ResManager.loadKDString(
                                            "权限项（%1$s）已被操作(%2$s)引用，无法删除。",
                                            "ComplexPropertyService_19", BOS_DESIGNER_AI, new Object[0]),
                                    existing.getItemId(), op.getName());
                        }
                    }
                }
            }

            // 校验每项 ItemId 非空
            if (items != null) {
                // Reported positions are 1-based, so a blank ItemId in the first map yields "1".
                // This check runs after the reference check, so a referenced item that is being
                // dropped is reported first.
                for (int i = 0; i < items.size(); i++) {
                    String itemId = toStr(items.get(i).get("ItemId"));
                    if (StringUtils.isBlank(itemId)) {
                        return String.format(
                                ResManager.loadKDString(
                                        "第 %1$s 个权限项的 ItemId 不能为空。",
                                        "ComplexPropertyService_22", BOS_DESIGNER_AI, new Object[0]),
                                String.valueOf(i + 1));
                    }
                }
            }

            // This method alters the item list only after every check has passed, then replaces
            // its whole contents with the new list, in the order given.
            existingItems.clear();

            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> m = items.get(i);
                    PermissionItem pi = new PermissionItem();
                    pi.setItemId(toStr(m.get("ItemId")));
                    // When Index is absent, the item's position in the list is used as a string;
                    // for example, the third map gets "2".
                    pi.setIndex(m.containsKey("Index") ? toStr(m.get("Index")) : String.valueOf(i));
                    existingItems.add(pi);
                }
            }
            return null;
        });
    }

    // ====== SetBusinessControl（单据控制） ======

    /**
     * 设置单据控制属性。
     * 包含扩展属性锁定检查：如果从父元数据继承的属性锁定类型为 speciallock（特许锁），
     * 则禁止在子元数据中将父元数据已开启的属性设置为 false（关闭）。
     */
    public static PropertyResult setBusinessControl(final String formNumber, final Map<String, Object> props) {
        return withMainEntity(formNumber, "BusinessControl", (ctx, mainEntity) -> {
            // A null or empty map returns before anything is read or created, so no
            // BusinessControl is attached in that case.
            if (props == null || props.isEmpty()) {
                return null;
            }

            // 防御性拷贝，避免修改调用者传入的 Map
            Map<String, Object> safeProps = new HashMap<>(props);

            // Work from here on uses safeProps, the copy, so removing BillType and Voucher below
            // never changes the caller's map.
            BusinessControl bc = mainEntity.getBusinessControl();
            if (bc == null) {
                bc = new BusinessControl();
                mainEntity.setBusinessControl(bc);
            }

            // 检测实体类型：BaseEntity 不支持 BillType 和 Voucher，跳过这两个字段
            try {
                // Any failure while building the tree node is logged at debug level and ignored,
                // and all supplied keys are then kept.
                Object typeObj = mainEntity.createTreeNode().get("Type");
                if ("BaseEntity".equals(typeObj)) {
                    if (safeProps.containsKey("BillType") || safeProps.containsKey("Voucher")) {
                        logger.debug("BaseEntity does not support BillType and Voucher, skipping these fields");
                    }
                    // The removal uses exact-case keys, so only "BillType" and "Voucher" spelled
                    // this way are dropped for a BaseEntity.
                    safeProps.remove("BillType");
                    safeProps.remove("Voucher");
                }
            } catch (Exception ex) {
                logger.debug("Failed to detect entity type, skipping BaseEntity check: {}", ex.getMessage());
            }

            // 检查扩展属性锁定策略
            try {
                // Everything in this try block fails open: an exception is logged at debug level
                // and the writes below still run.
                EntityMetadata entityMetadata = ctx.entityMetadata;
                String entityId = mainEntity.getId();
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(
                        entityMetadata, "Field", entityMetadata.getModelType(), entityId, "BusinessControl");

                // Only the speciallock type triggers the parent comparison; for any other lock
                // type every supplied value is written.
                if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                    String parentId = entityMetadata.getParentId();
                    IPageCache tempCache = new SimplePageCache();
                    // The callback turns the parent's BusinessControl into strings of the form
                    // key_value, one for each of the eight flags. For example, a parent with BOTP
                    // enabled yields "botp_true" and one with printing off yields "isprint_false".
                    Set<String> parentStates = ExtensibleDao.getBasePropIds(
                            tempCache, MetaCategory.Entity, entityId, parentId,
                            "BusinessControl", false, (parentObj) -> {
                                Set<String> strings = new HashSet<>(8);
                                BusinessControl parentBc = (BusinessControl) parentObj;
                                strings.add(String.format("%1$s_%2$s", "codenumber",
                                        String.valueOf(parentBc.isCodeNumber())));
                                strings.add(String.format("%1$s_%2$s", "billtype",
                                        String.valueOf(parentBc.isBillType())));
                                strings.add(String.format("%1$s_%2$s", "botp",
                                        String.valueOf(parentBc.isBotp())));
                                strings.add(String.format("%1$s_%2$s", "voucher",
                                        String.valueOf(parentBc.isVoucher())));
                                strings.add(String.format("%1$s_%2$s", "enableimport",
                                        String.valueOf(parentBc.isEnableImport())));
                                strings.add(String.format("%1$s_%2$s", "isprint",
                                        String.valueOf(parentBc.isIsprint())));
                                strings.add(String.format("%1$s_%2$s", "isqinganalysis",
                                        String.valueOf(parentBc.isQingAnalysis())));
                                strings.add(String.format("%1$s_%2$s", "nosearchenabled",
                                        String.valueOf(parentBc.isNoSearchEnabled())));
                                return strings;
                            });

                    Set<String> lockedFieldKeys = new HashSet<>();
                    if (parentStates != null) {
                        for (String state : parentStates) {
                            // Only flags that are on in the parent are locked. Stripping the
                            // "_true" suffix turns "botp_true" into "botp", which is the value
                            // BC_KEY_TO_FIELDKEY maps to.
                            if (state.endsWith("_true")) {
                                lockedFieldKeys.add(state.substring(0, state.length() - "_true".length()));
                            }
                        }
                    }

                    List<String> violations = new ArrayList<>();
                    for (Map.Entry<String, Object> entry : safeProps.entrySet()) {
                        // The lookup is case-insensitive, so "botp" and "BOTP" both reach the lock
                        // test. Turning a locked flag on is allowed; only a false value is a
                        // violation.
                        String fieldKey = BC_KEY_TO_FIELDKEY.get(entry.getKey());
                        if (fieldKey != null && lockedFieldKeys.contains(fieldKey)) {
                            if (!toBool(entry.getValue())) {
                                violations.add(entry.getKey());
                            }
                        }
                    }
                    if (!violations.isEmpty()) {
                        // The list is sorted so the message lists keys in a stable order, for
                        // example "[BOTP, IsPrint]". Names appear as the caller spelled them.
                        violations.sort(String::compareTo);
                        String lockedFields = violations.stream()
                                .collect(Collectors.joining(", "));
                        return String.format(
                                ResManager.loadKDString(
                                "以下字段因可扩展性锁定（speciallock）无法关闭: [%1$s]",
                                "ComplexPropertyService_23", BOS_DESIGNER_AI, new Object[0]),
                                lockedFields);
                    }
                }
            } catch (Exception ex) {
                // Only the exception message is logged, and only at debug level.
                logger.debug("Failed to check BusinessControl extensibility lock, skipping: {}",
                        ex.getMessage());
            }

            // 平面属性写入 BusinessControl bean 的 typed 字段
            if (safeProps.containsKey("CodeNumber"))
                bc.setCodeNumber(toBool(safeProps.get("CodeNumber")));
            // The writes use exact-case keys on a HashMap. A key spelled "botp" passes through the
            // case-insensitive lock check but is not written. Each flag is set only when its key
            // is present.
            if (safeProps.containsKey("BillType"))
                bc.setBillType(toBool(safeProps.get("BillType")));
            if (safeProps.containsKey("BOTP"))
                bc.setBotp(toBool(safeProps.get("BOTP")));
            if (safeProps.containsKey("Voucher"))
                bc.setVoucher(toBool(safeProps.get("Voucher")));
            if (safeProps.containsKey("EnableImport"))
                bc.setEnableImport(toBool(safeProps.get("EnableImport")));
            if (safeProps.containsKey("IsPrint"))
                bc.setIsprint(toBool(safeProps.get("IsPrint")));
            if (safeProps.containsKey("IsQingAnalysis"))
                bc.setQingAnalysis(toBool(safeProps.get("IsQingAnalysis")));
            if (safeProps.containsKey("NoSearchEnabled"))
                bc.setNoSearchEnabled(toBool(safeProps.get("NoSearchEnabled")));
            // WorkFlow 存入 customProperties
            if (safeProps.containsKey("WorkFlow"))
                bc.getCustomProperties().put("WorkFlow", toBool(safeProps.get("WorkFlow")));
            // WorkFlow is stored as a Boolean in the custom properties map rather than through a
            // typed setter, and it is never subject to the lock check.
            return null;
        });
    }
}
