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
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TipLinkTitle;
import kd.bos.entity.Tips;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.org.OrgRelationConfig;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemDirect;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.entity.property.org.OrgRelationItemType;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.filter.DefaultHiddenField;
import kd.bos.form.IPageCache;
import kd.bos.form.control.SearchItem;
import kd.bos.form.control.grid.InstantSync;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.FieldSort;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.TabLayout;
import kd.bos.metadata.TabLayoutItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.CtLinkSet;
import kd.bos.metadata.entity.CtLinkSetItem;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.LinkSet;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.AbstractRefBillField;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ItemClass;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.FormulaField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.form.AbstractStyle;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.collap.FieldId;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.LayoutFlexAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.form.front.FormVariable;
import kd.bos.metadata.form.mcontrol.SearchAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.upload.UploadOption;

/**
 * 复杂类型属性设置服务。
 * 将传入的平面属性 Map 写入设计器元数据的复杂类型对象。
 */
public final class ComplexPropertyService {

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

    /** 当前线程的 scope 覆盖，未设置时为 null；委托 MetaPropertyService.setProperties 的设置方法按它写入 */
    static String currentScope() {
        return SCOPE_OVERRIDE.get();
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
                pc.setControlFunction(toBool(props.get("ControlFunction")));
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

/*
 * Applies four compound designer properties to a form's metadata: network-control operations, the
 * bill's link set, the default layout per page type, and organization delegation relations. Each
 * public method passes a callback to withMainEntity or withBillEntity, which hand it a context
 * carrying entityMetadata and formMetadata plus the entity to edit. The callback returns a message
 * string to stop with that error, or null to report success. Every check finishes before the
 * entity is changed, so a rejected request leaves the metadata untouched; setLinkSet has no checks
 * and writes directly. The private helpers serve the delegation setter, which keeps one relation
 * list on each OrgField and rebuilds an entity-level summary list from them.
 */
    /* ==================== networkControl ==================== */

    /**
     * 设置网控——按操作 Key 控制网络。
     * <p>接收操作 Key 列表，自动匹配实体的操作并生成网控列表。
     * <p>传空列表表示清空所有网控。
     *
     * <p>校验规则：
     * <ul>
     *   <li>操作 Key 不能为空、不能重复，且必须在实体中存在</li>
     *   <li>管控流程锁定时不允许修改</li>
     * </ul>
     *
     * @param formNumber    表单编号
     * @param operationKeys 操作列表，每项包含 OperationKey；传空列表或 null 则清空
     * @return 设置结果
     */
    public static PropertyResult setNetworkControl(
            String formNumber, List<Map<String, Object>> operationKeys) {
        return withMainEntity(formNumber, "NetworkControl", (ctx, mainEntity) -> {
            // Null or empty input means clear everything, but the lock check still runs first with
            // no requested keys, so clearing is refused whenever checkNetworkControlLock returns a
            // message.
            if (operationKeys == null || operationKeys.isEmpty()) {
                // 校验：管控流程锁定不允许修改
                String lockErr = checkNetworkControlLock(ctx.entityMetadata, mainEntity,
                        Collections.emptySet());
                if (lockErr != null) {
                    return lockErr;
                }
                // 传空列表 → 清空网控
                mainEntity.getNetworkControl().clear();
                return null;
            }

            // 收集实体中所有操作的 Key（小写）
            List<Operation> operations = mainEntity.getOperations();
            // Operations are indexed by lower-cased key so that input matching ignores case; if
            // two operations share a key ignoring case, the later one in the list wins.
            Map<String, Operation> opKeyMap = new java.util.HashMap<>(operations.size());
            for (Operation op : operations) {
                opKeyMap.put(op.getKey().toLowerCase(), op);
            }

            // 按用户输入顺序解析并校验操作 Key（使用 LinkedHashMap 保证顺序）
            LinkedHashMap<String, Operation> resolvedOps = new LinkedHashMap<>();

            // Entries are checked in input order and the first failure ends the call. Positions in
            // messages are 1-based, so a blank key in the third entry reports 3.
            for (int i = 0; i < operationKeys.size(); i++) {
                String opKey = toStr(operationKeys.get(i).get("OperationKey"));

                if (StringUtils.isBlank(opKey)) {
                    return String.format(
                            ResManager.loadKDString("第 %1$s 个操作的 OperationKey 不能为空。",
                                    "ComplexPropertyService_24", "bos-designer-ai", new Object[0]),
                            String.valueOf(i + 1));
                }

                String keyLower = opKey.toLowerCase();

                // Duplicates are detected after lower-casing, so "Save" followed by "save" is
                // rejected as a repeat.
                if (resolvedOps.containsKey(keyLower)) {
                    return String.format(
                            ResManager.loadKDString("操作 Key '%1$s' 重复。",
                                    "ComplexPropertyService_25", "bos-designer-ai", new Object[0]),
                            opKey);
                }

                Operation matchedOp = opKeyMap.get(keyLower);
                if (matchedOp == null) {
                    return String.format(
                            ResManager.loadKDString("操作 Key '%1$s' 不存在于实体的操作列表中。",
                                    "ComplexPropertyService_26", "bos-designer-ai", new Object[0]),
                            opKey);
                }

                resolvedOps.put(keyLower, matchedOp);
            }

            // 校验：管控流程锁定不允许修改
            String lockErr = checkNetworkControlLock(ctx.entityMetadata, mainEntity, resolvedOps.keySet());
            // The lock check receives the resolved lower-cased keys only after every entry has
            // passed, so it never sees a blank, repeated or unknown key.
            if (lockErr != null) {
                return lockErr;
            }

            // 按用户传入顺序构建网控列表
            List<NetCtrlOperation> netCtrlList = new ArrayList<>(resolvedOps.size());

            for (Map.Entry<String, Operation> entry : resolvedOps.entrySet()) {
                String keyLower = entry.getKey();
                Operation operation = entry.getValue();

                // Each entry reuses the matched operation's id, gets the fixed group
                // "default_netctrl", and stores the lower-cased key as both key and operation key.
                // Input [{"OperationKey":"Save"}] against an operation keyed "save" yields key
                // "save".
                NetCtrlOperation netCtrl = new NetCtrlOperation();
                netCtrl.setId(operation.getId());
                netCtrl.setGroupId("default_netctrl");
                netCtrl.setKey(keyLower);
                netCtrl.setOperationKey(keyLower);
                netCtrlList.add(netCtrl);
            }

            // 清空并重新添加
            mainEntity.getNetworkControl().clear();
            // Clearing before addAll makes the call a full replacement in input order rather than
            // a merge, so operations left out of the request lose their network control.
            mainEntity.getNetworkControl().addAll(netCtrlList);
            return null;
        });
    }

    /* ==================== linkSet ==================== */

    /**
     * 设置关联关系（LinkSet）。
     * <p>只覆盖传入的 TrackerTable、WbSnapTable、Items、Plugins、ConvRulePlugIns，
     * 未传入的保留原有配置。
     *
     * @param formNumber  表单编号
     * @param linkSetData 关联关系配置（对应 LinkSet 的 JSON 结构）
     * @return 设置结果
     */
    @SuppressWarnings("unchecked")
    public static PropertyResult setLinkSet(
            String formNumber, Map<String, Object> linkSetData) {
        return withBillEntity(formNumber, "LinkSet", (ctx, billEntity) -> {
            // A bill without a link set gets a new LinkSet attached before any property is
            // written, so the presence checks below always have a target.
            LinkSet linkSet = billEntity.getLinkSet();
            if (linkSet == null) {
                linkSet = new LinkSet();
                billEntity.setLinkSet(linkSet);
            }

            // TrackerTable
            if (linkSetData.containsKey("TrackerTable")) {
                // Only keys present in linkSetData are written. Presence, not the value, decides,
                // so a key mapped to null still overwrites with whatever toStr returns for it.
                linkSet.setTrackerTable(toStr(linkSetData.get("TrackerTable")));
            }
            // WbSnapTable
            if (linkSetData.containsKey("WbSnapTable")) {
                linkSet.setWbSnapTable(toStr(linkSetData.get("WbSnapTable")));
            }

            // Items
            if (linkSetData.containsKey("Items")) {
                // An Items entry replaces the whole item list. Within each item, a missing
                // ParentEntityId, LinkEntityKey or TableName keeps the new LinkSetItem's default,
                // while CtrlFldIds falls back to an empty string.
                List<Map<String, Object>> itemMaps =
                        (List<Map<String, Object>>) linkSetData.get("Items");
                List<LinkSetItem> items = new ArrayList<>(itemMaps.size());
                for (Map<String, Object> m : itemMaps) {
                    LinkSetItem item = new LinkSetItem();
                    if (m.containsKey("ParentEntityId")) {
                        item.setParentEntityId(toStr(m.get("ParentEntityId")));
                    }
                    if (m.containsKey("LinkEntityKey")) {
                        item.setLinkEntityKey(toStr(m.get("LinkEntityKey")));
                    }
                    if (m.containsKey("TableName")) {
                        item.setTableName(toStr(m.get("TableName")));
                    }
                    item.setCtrlFldIds(m.containsKey("CtrlFldIds") ? toStr(m.get("CtrlFldIds")) : "");
                    items.add(item);
                }
                linkSet.setItems(items);
            }

            // Plugins
            if (linkSetData.containsKey("Plugins")) {
                // Plugins and ConvRulePlugIns are each converted by parsePlugins and replace the
                // existing list wholesale when their key is present.
                linkSet.setPlugIns(parsePlugins(
                        (List<Map<String, Object>>) linkSetData.get("Plugins")));
            }

            // ConvRulePlugIns
            if (linkSetData.containsKey("ConvRulePlugIns")) {
                linkSet.setConvRulePlugIns(parsePlugins(
                        (List<Map<String, Object>>) linkSetData.get("ConvRulePlugIns")));
            }

            return null;
        });
    }

    /* ==================== defaultPageSetting ==================== */

    /**
     * 设置新建默认加载的布局（defaultPageSetting）。
     * <p>包含四种类型：pcbill、pclist、mbbill、mblist。
     *
     * <p>校验规则：
     * <ul>
     *   <li>键名必须是 pcbill、pclist、mbbill、mblist 四种之一</li>
     *   <li>值（布局 number）不为空时，按键名对应的 model_type 校验布局</li>
     * </ul>
     *
     * <p>本接口为<b>增量合并</b>：只覆盖传入的键名类型，未传入的类型保留原有配置。
     * 值为空时不做校验，原样写入。
     *
     * @param formNumber         表单编号
     * @param defaultPageSetting 默认加载的布局 JSON 字符串，如 <code>{"pcbill":"bos_bizmodel_edit"}</code>
     * @return 设置结果
     */
    @SuppressWarnings("unchecked")
    public static PropertyResult setDefaultPageSetting(
            String formNumber, String defaultPageSetting) {
        return withBillEntity(formNumber, "DefaultPageSetting", (ctx, billEntity) -> {
            // 解析输入 JSON
            Map<String, String> inputMap;
            try {
                // Input that fails to parse is returned as a message instead of letting the
                // exception escape the callback.
                inputMap = SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
            } catch (Exception e) {
                return ResManager.loadKDString(
                        "defaultPageSetting 不是合法的 JSON 格式。",
                        "ComplexPropertyService_29", "bos-designer-ai", new Object[0]);
            }

            // 校验键名合法性
            Set<String> allowedKeys = new HashSet<>(Arrays.asList("pcbill", "pclist", "mbbill", "mblist"));
            // Key names are matched exactly, so "PCBill" is rejected. The loop stops at the first
            // unsupported key, before any layout lookup.
            for (String key : inputMap.keySet()) {
                if (!allowedKeys.contains(key)) {
                    return String.format(
                            ResManager.loadKDString(
                                    "不支持的布局类型: %1$s，仅支持 pcbill、pclist、mbbill、mblist。",
                                    "ComplexPropertyService_30", "bos-designer-ai", new Object[0]),
                            key);
                }
            }

            // 获取主实体 masterId（用于校验布局）
            String entityId = ctx.formMetadata.getEntityId();
            // The master id of the form's entity is looked up once and shared by every layout
            // check in the loop below.
            String masterId = MetadataDao.getMasterId(entityId);

            // 逐项校验布局
            for (Map.Entry<String, String> entry : inputMap.entrySet()) {
                String layoutType = entry.getKey();
                String layoutNumber = entry.getValue();
                // An empty or null layout number skips validation but is still merged below, which
                // lets a caller blank out one layout type.
                if (layoutNumber == null || layoutNumber.isEmpty()) {
                    // 值为空 → 跳过校验
                    continue;
                }
                // 根据布局类型映射到期望的 model_type
                String modelType = getModelTypeForLayoutType(layoutType, ctx.entityMetadata);
                // getModelTypeForLayoutType turns the key (pcbill, pclist, mbbill or mblist) into
                // the model type the layout must have. validateLayoutNumber checks the number
                // against that type and masterId, and the first error ends the call.
                String error = validateLayoutNumber(layoutNumber, masterId, modelType);
                if (error != null) {
                    return error;
                }
            }

            // 增量合并：解析已有值并合并
            String existingJson = billEntity.getDefaultPageSetting();
            // Stored values are merged, not replaced: existing {"pcbill":"a","pclist":"b"} with
            // input {"pcbill":"c"} is saved as {"pcbill":"c","pclist":"b"}.
            Map<String, String> existingMap;
            if (existingJson != null && !existingJson.isEmpty()) {
                try {
                    existingMap = SerializationUtils.fromJsonString(existingJson, Map.class);
                } catch (Exception e) {
                    // Stored JSON that no longer parses is dropped, so the saved result then holds
                    // only the incoming keys.
                    existingMap = new HashMap<>(inputMap.size());
                }
            } else {
                existingMap = new HashMap<>(inputMap.size());
            }

            // 合并：只覆盖传入的类型
            for (Map.Entry<String, String> entry : inputMap.entrySet()) {
                existingMap.put(entry.getKey(), entry.getValue());
            }

            String mergedJson = SerializationUtils.toJsonString(existingMap);
            billEntity.setDefaultPageSetting(mergedJson);

            return null;
        });
    }

    /* ==================== orgRelation（委托关系配置） ==================== */

    /**
     * 设置委托关系配置（orgRelation）。
     * <p>配置委托方组织与受托方组织之间的委托关系。
     *
     * <p>校验规则：
     * <ul>
     *   <li>每条配置的 OrgFieldKey（委托方组织字段 Key）必须存在</li>
     *   <li>主业务组织不允许配置委托关系</li>
     *   <li>Type / Org / Direct 不能单独传某一个</li>
     *   <li>协作方向编码只能填 toorg 或 fromorg</li>
     *   <li>关联组织字段必须存在，且不能与源组织字段相同</li>
     *   <li>不能形成组织相互配置委托关系</li>
     *   <li>同一实体可配置多条记录（每条对应不同 OrgFieldKey），同一 OrgFieldKey 不可重复</li>
     *   <li>Display 缺省时自动补全</li>
     * </ul>
     *
     * <p>本接口为<b>增量合并</b>：只覆盖传入的 OrgFieldKey 配置，未传入的保留原有配置。
     * 传空列表或 null 表示清空所有委托关系。
     *
     * <p>配置项示例：
     * <pre>
     * [
     *   {
     *     "OrgFieldKey": "company",
     *     "Type": {"Text": "提交"},
     *     "Org": {"Number": "settleorg"},
     *     "Direct": {"Index": "toorg"}
     *   }
     * ]
     * </pre>
     *
     * @param formNumber        表单编号
     * @param orgRelationItems  委托关系配置项列表，每项包含 OrgFieldKey、Type、Org、Direct
     * @return 设置结果
     */
    public static PropertyResult setOrgRelationList(
            String formNumber, List<Map<String, Object>> orgRelationItems) {
        // Delegation relations are only kept on bill entities, so any other main entity type is
        // refused before any work.
        return withMainEntity(formNumber,
                ResManager.loadKDString("委托关系", "ComplexPropertyService_ORL_0", "bos-designer-ai", new Object[0]),
                (ctx, mainEntity) -> {
                    // 类型守卫：委托关系仅单据实体可配置
                    if (!(mainEntity instanceof BillEntity)) {
                        return ResManager.loadKDString(
                                "主实体不是单据实体，无法设置委托关系。",
                                "ComplexPropertyService_ORL_1", "bos-designer-ai", new Object[0]);
                    }
                    BillEntity billEntity = (BillEntity) mainEntity;
                    // 1. 传空列表 → 清空所有委托关系（同时清 Layer 2 + Layer 1）
                    if (orgRelationItems == null || orgRelationItems.isEmpty()) {
                        // Clearing resets both the entity-level summary list and every OrgField's
                        // relation list.
                        return clearAllOrgRelations(ctx.entityMetadata, billEntity);
                    }

                    // 2. 构建组织字段索引
                    Map<String, OrgField> orgFieldMap = buildOrgFieldMap(ctx.entityMetadata);
                    // Org fields are indexed by lower-cased key. mainOrgKey is an empty string
                    // when the bill has no main org field, which turns off the main-org check
                    // below.
                    String mainOrgKey = getMainOrgKey(ctx.entityMetadata, billEntity);

                    // 3. 校验：严格失败，收集批次内映射用于循环检测
                    Set<String> seenKeys = new HashSet<>(orgRelationItems.size());
                    // 批次内归一化映射（用于循环检测）
                    Map<String, String> batchRelationMap = new HashMap<>();

                    // seenKeys catches repeated OrgFieldKeys ignoring case. batchRelationMap
                    // records source to target, both lower-cased, for each entry that carries
                    // content; it feeds the cycle check after this loop.
                    for (int i = 0; i < orgRelationItems.size(); i++) {
                        Map<String, Object> item = orgRelationItems.get(i);
                        String orgFieldKey = toStr(item.get("OrgFieldKey"));
                        int seq = i + 1;

                        // 校验 OrgFieldKey
                        if (StringUtils.isBlank(orgFieldKey)) {
                            return String.format(
                                    ResManager.loadKDString("第 %1$s 个委托关系配置的 OrgFieldKey 不能为空。",
                                            "ComplexPropertyService_ORL_2", "bos-designer-ai", new Object[0]), seq);
                        }

                        // 校验 OrgFieldKey 不重复
                        if (!seenKeys.add(orgFieldKey.toLowerCase())) {
                            return String.format(
                                    ResManager.loadKDString(
                                            "OrgFieldKey '%1$s' 重复，每个源组织字段只能配置一条委托关系。",
                                            "ComplexPropertyService_ORL_3", "bos-designer-ai", new Object[0]),
                                    orgFieldKey);
                        }

                        // 校验源组织字段存在
                        OrgField sourceField = orgFieldMap.get(orgFieldKey.toLowerCase());
                        if (sourceField == null) {
                            return String.format(
                                    ResManager.loadKDString("未找到组织字段: %1$s。",
                                            "ComplexPropertyService_ORL_4", "bos-designer-ai", new Object[0]),
                                    orgFieldKey);
                        }

                        // 校验主业务组织不允许配置委托关系
                        if (StringUtils.isNotBlank(mainOrgKey) && mainOrgKey.equalsIgnoreCase(orgFieldKey)) {
                            return String.format(
                                    ResManager.loadKDString("主业务组织 %1$s 不允许配置委托关系。",
                                            "ComplexPropertyService_ORL_5", "bos-designer-ai", new Object[0]),
                                    orgFieldKey);
                        }

                        // 提取 Type、Org、Direct
                        Map<String, Object> typeMap = (Map<String, Object>) item.get("Type");
                        Map<String, Object> orgMap = (Map<String, Object>) item.get("Org");
                        Map<String, Object> directMap = (Map<String, Object>) item.get("Direct");

                        // 校验 Type/Org/Direct 不能单独传某一个
                        boolean hasType = typeMap != null && !typeMap.isEmpty();
                        boolean hasOrg = orgMap != null && !orgMap.isEmpty();
                        boolean hasDirect = directMap != null && !directMap.isEmpty();

                        // Type, Org and Direct must agree: all non-empty or all null or empty.
                        // Type and Org without Direct gives hasType true and hasDirect false, so
                        // it is rejected. An entry with none of them is valid and means clear this
                        // field's relation.
                        if (hasType != hasOrg || hasType != hasDirect) {
                            return ResManager.loadKDString(
                                    "Type、Org、Direct 必须同时提供或同时缺省。",
                                    "ComplexPropertyService_ORL_6", "bos-designer-ai", new Object[0]);
                        }

                        if (hasType) {
                            // 校验 Direct.Index 只能填 toorg 或 fromorg
                            String directIndex = toStr(directMap.get("Index"));
                            // Direction codes compare case-sensitively, so "ToOrg" fails.
                            if (!"toorg".equals(directIndex) && !"fromorg".equals(directIndex)) {
                                return ResManager.loadKDString(
                                        "协作方向编码必须为 'toorg' 或 'fromorg'。",
                                        "ComplexPropertyService_ORL_7", "bos-designer-ai", new Object[0]);
                            }

                            // 校验关联组织字段存在
                            String targetKey = resolveOrgFieldKey(orgMap, orgFieldMap, ctx.entityMetadata);
                            // The target is resolved by Org.Id first, then Org.Number. When both
                            // fail, the message shows the Id if present, otherwise the Number.
                            // targetKey is the field's own key, so the self-reference check below
                            // still catches a source pointing at itself when the input named it by
                            // Id.
                            if (targetKey == null) {
                                String orgId = toStr(orgMap.get("Id"));
                                String orgNumber = toStr(orgMap.get("Number"));
                                String hint = StringUtils.isNotBlank(orgId) ? orgId : orgNumber;
                                return String.format(
                                        ResManager.loadKDString("关联组织字段不存在: %1$s。",
                                                "ComplexPropertyService_ORL_8", "bos-designer-ai", new Object[0]), hint);
                            }

                            // 校验源组织字段不能与关联组织字段相同
                            if (orgFieldKey.equalsIgnoreCase(targetKey)) {
                                return String.format(
                                        ResManager.loadKDString(
                                                "源组织字段 %1$s 不能与关联组织字段 %2$s 相同。",
                                                "ComplexPropertyService_ORL_9", "bos-designer-ai", new Object[0]),
                                        orgFieldKey, targetKey);
                            }

                            // 记录映射用于循环检测（源 → 目标）
                            batchRelationMap.put(orgFieldKey.toLowerCase(), targetKey.toLowerCase());
                        }
                    }

                    // 4. 循环检测（批次内 + 批次外已有配置）
                    String circularErr = checkCircularRelations(batchRelationMap, orgFieldMap, ctx.entityMetadata);
                    if (circularErr != null) {
                        return circularErr;
                    }

                    // 5. Layer 2：写入/覆盖字段级 orgRelation
                    for (Map<String, Object> item : orgRelationItems) {
                        // Writing starts only after all checks passed, so a failure anywhere
                        // leaves every field unchanged. The source field lookup cannot miss here
                        // because the same key was validated above.
                        String orgFieldKey = toStr(item.get("OrgFieldKey"));
                        OrgField sourceField = orgFieldMap.get(orgFieldKey.toLowerCase());

                        Map<String, Object> typeMap = (Map<String, Object>) item.get("Type");
                        Map<String, Object> orgMap = (Map<String, Object>) item.get("Org");
                        Map<String, Object> directMap = (Map<String, Object>) item.get("Direct");

                        // Type alone decides between write and clear, because validation already
                        // forced Org and Direct to match its presence.
                        boolean hasContent = typeMap != null && !typeMap.isEmpty();

                        // The two helpers below change the caller's maps in place, filling
                        // Display, Id, Number and Name before the maps are turned into relation
                        // objects.
                        if (hasContent) {
                            // Display 为空时补全
                            ensureDirectDisplay(directMap);
                            // Org.Id / Org.Number / Org.Name 缺失时从字段补全
                            ensureOrgInfo(orgMap, orgFieldMap, ctx.entityMetadata);

                            // 构建 Layer 2 OrgRelationItem 并设置到字段
                            OrgRelationItem fieldItem = new OrgRelationItem();
                            fieldItem.setType(buildRelationType(typeMap));
                            fieldItem.setOrg(buildRelationOrg(orgMap));
                            fieldItem.setDirect(buildRelationDirect(directMap));

                            // The field gets a new single-element list that replaces whatever it
                            // held, so each field carries one relation after this method writes
                            // it.
                            List<OrgRelationItem> fieldRelation = new ArrayList<>();
                            fieldRelation.add(fieldItem);
                            sourceField.setOrgRelation(fieldRelation);
                        } else {
                            // Type 为空 → 清除该字段已有配置
                            sourceField.setOrgRelation(null);
                        }
                    }

                    // 6. Layer 1：从全量 orgFieldMap 重建聚合标记
                    List<OrgRelationConfig> entityLevelList = new ArrayList<>();
                    // The summary is rebuilt from every org field, not only those in this request,
                    // which is how untouched fields keep their relations in the merge. Each field
                    // contributes its last relation, and an empty result is stored as null rather
                    // than as an empty list.
                    for (OrgField orgField : orgFieldMap.values()) {
                        List<OrgRelationItem> relations = orgField.getOrgRelation();
                        if (relations != null && !relations.isEmpty()) {
                            entityLevelList.add(buildConfigFromFieldRelation(
                                    relations.get(relations.size() - 1), orgField));
                        }
                    }
                    billEntity.setOrgRelationConfigList(
                            entityLevelList.isEmpty() ? null : entityLevelList);

                    return null;
                });
    }

    /**
     * 清空所有委托关系（Layer 2 字段级 + Layer 1 实体级聚合标记）。
     */
    private static String clearAllOrgRelations(EntityMetadata entityMetadata, BillEntity billEntity) {
        billEntity.setOrgRelationConfigList(null);
        // Every OrgField among the entity items is reset, whether or not it held a relation. The
        // null return lets the caller's callback report success.
        for (EntityItem<?> entityItem : entityMetadata.getItems()) {
            if (entityItem instanceof OrgField) {
                ((OrgField) entityItem).setOrgRelation(null);
            }
        }
        return null;
    }

    /**
     * 构建组织字段索引：以 OrgField.key（小写）为键。
     */
    private static Map<String, OrgField> buildOrgFieldMap(EntityMetadata entityMetadata) {
        Map<String, OrgField> map = new HashMap<>();
        for (EntityItem<?> entityItem : entityMetadata.getItems()) {
            if (entityItem instanceof OrgField) {
                OrgField orgField = (OrgField) entityItem;
                // Fields with blank keys are skipped, and keys equal ignoring case collapse to the
                // later field.
                if (StringUtils.isNotBlank(orgField.getKey())) {
                    map.put(orgField.getKey().toLowerCase(), orgField);
                }
            }
        }
        return map;
    }

    /**
     * 获取主业务组织字段的 Key。
     *
     * <p>通过 BillEntity.getMainOrg() 获取主业务组织 ID，
     * 然后从 EntityMetadata 中查找对应的 EntityItem；找不到组织字段时返回空串。
     */
    private static String getMainOrgKey(EntityMetadata entityMetadata, BillEntity billEntity) {
        String mainOrgId = billEntity.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgId)) {
            EntityItem<?> mainOrgItem = entityMetadata.getItemById(mainOrgId);
            // The main org is stored as an item id. An id that resolves to an item other than an
            // OrgField also yields the empty string.
            if (mainOrgItem instanceof OrgField) {
                return ((OrgField) mainOrgItem).getKey();
            }
        }
        return "";
    }

    /**
     * 解析关联组织字段的 Key。使用 Org.Id 优先，Org.Number 兜底。
     *
     * @return 组织字段 Key，找不到时返回 null
     */
    private static String resolveOrgFieldKey(
            Map<String, Object> orgMap,
            Map<String, OrgField> orgFieldMap,
            EntityMetadata entityMetadata) {
        String orgId = toStr(orgMap.get("Id"));
        if (StringUtils.isNotBlank(orgId)) {
            // 优先按 Id 查找
            EntityItem<?> item = entityMetadata.getItemById(orgId);
            // The Id must resolve to an OrgField. An id pointing at another kind of item falls
            // through to the Number lookup.
            if (item instanceof OrgField) {
                return item.getKey();
            }
        }
        // 兜底按 Number（OrgField.key）查找
        String orgNumber = toStr(orgMap.get("Number"));
        // Number is matched ignoring case, but the returned key keeps the field's own casing:
        // Number "SettleOrg" against field key "settleorg" returns "settleorg".
        if (StringUtils.isNotBlank(orgNumber) && orgFieldMap.containsKey(orgNumber.toLowerCase())) {
            return orgFieldMap.get(orgNumber.toLowerCase()).getKey();
        }
        return null;
    }

    /**
     * 确保 Org 包含 Id、Number 和 Name。缺失时从 OrgField 补全。
     */
    private static void ensureOrgInfo(
            Map<String, Object> orgMap,
            Map<String, OrgField> orgFieldMap,
            EntityMetadata entityMetadata) {
        // When the target cannot be resolved, the map is left as it is; entries that reach this
        // point have already passed that check.
        String resolvedKey = resolveOrgFieldKey(orgMap, orgFieldMap, entityMetadata);
        if (resolvedKey != null) {
            OrgField targetField = orgFieldMap.get(resolvedKey.toLowerCase());
            if (targetField != null) {
                // putIfAbsent keeps values the caller supplied and fills only missing or null
                // entries. Name uses the field's name text, or an empty string when the field has
                // none.
                orgMap.putIfAbsent("Id", targetField.getId());
                orgMap.putIfAbsent("Number", targetField.getKey());
                orgMap.putIfAbsent("Name", targetField.getName() != null ? targetField.getName().toString() : "");
            }
        }
    }

    /**
     * 确保 Direct 中包含 Display（仅当缺失或为空时按 Index 生成）。
     */
    private static void ensureDirectDisplay(Map<String, Object> directMap) {
        if (directMap == null) {
            return;
        }
        // Display is generated only for toorg and fromorg; any other Index leaves the map
        // unchanged, though validation admits only those two here.
        String index = toStr(directMap.get("Index"));
        // 仅当 Display 未提供或为空时自动生成
        if (!directMap.containsKey("Display") || StringUtils.isBlank(directMap.get("Display"))) {
            if ("toorg".equals(index)) {
                directMap.put("Display", ResManager.loadKDString(
                        "本组织是受托方",
                        "ComplexPropertyService_ORL_10", "bos-designer-ai", new Object[0]));
            } else if ("fromorg".equals(index)) {
                directMap.put("Display", ResManager.loadKDString(
                        "本组织是委托方",
                        "ComplexPropertyService_ORL_11", "bos-designer-ai", new Object[0]));
            }
        }
    }

    /**
     * 循环检测：不能形成组织相互配置委托关系。
     *
     * <p>检测两类循环：
     * <ol>
     *   <li>批次内双向：本次请求同时配置了 A→B 和 B→A</li>
     *   <li>本批次配置的源字段，与已有委托关系形成反向对</li>
     * </ol>
     *
     * @param batchRelationMap 本次配置的源→目标映射（key 和 value 均为小写组织字段 Key）
     * @param orgFieldMap      所有组织字段索引
     * @param entityMetadata   实体元数据
     * @return 错误信息，无循环返回 null
     */
    private static String checkCircularRelations(
            Map<String, String> batchRelationMap,
            Map<String, OrgField> orgFieldMap,
            EntityMetadata entityMetadata) {

        // 类型 1：批次内双向循环检测
        // 遍历批次内每条 A→B，检查是否有 B→A
        for (Map.Entry<String, String> entry : batchRelationMap.entrySet()) {
            // Pass one, worked example: batch {a→b, b→a}. Visiting a, batchRelationMap.get("b")
            // returns "a", which equals src, so the call fails. Names fall back to the key when
            // the field or its name is missing, and the message names the target first.
            String src = entry.getKey();
            String tgt = entry.getValue();
            String tgtTarget = batchRelationMap.get(tgt);
            if (tgtTarget != null && tgtTarget.equals(src)) {
                // 构建清晰的错误信息
                OrgField srcField = orgFieldMap.get(src);
                OrgField tgtField = orgFieldMap.get(tgt);
                String srcName = srcField != null && srcField.getName() != null ? srcField.getName().toString() : src;
                String tgtName = tgtField != null && tgtField.getName() != null ? tgtField.getName().toString() : tgt;
                return String.format(
                        ResManager.loadKDString(
                                "%1$s(%2$s) 中已配 %3$s(%4$s) 的委托关系，禁止组织相互配置委托关系。",
                                "ComplexPropertyService_ORL_12", "bos-designer-ai", new Object[0]),
                        tgtName, tgt, srcName, src);
            }
        }

        // 类型 2：本批次配置与已有委托关系形成反向对
        // 遍历批次内每条 A→B：若 B 不在本批次中，且已有配置 B→A
        for (Map.Entry<String, String> entry : batchRelationMap.entrySet()) {
            // Pass two, worked example: batch {a→b}, b absent from the batch, and b's last stored
            // relation has Org Number "A". equalsIgnoreCase matches it to "a", so the call fails.
            // Only two-field reversals are checked: a chain a→b, b→c, c→a passes both loops.
            String src = entry.getKey();
            String tgt = entry.getValue();

            // 目标字段在本批次中会被覆盖，其已有配置不参与检测
            if (!batchRelationMap.containsKey(tgt)) {
                // A target that is also a source in this batch will have its relation replaced, so
                // its stored value is ignored. Stored b→a with batch {a→b, b→c} is therefore
                // accepted.
                OrgField tgtField = orgFieldMap.get(tgt);
                if (tgtField != null) {
                    List<OrgRelationItem> existingRelation = tgtField.getOrgRelation();
                    if (existingRelation != null && !existingRelation.isEmpty()) {
                        // Only the last stored relation of the target is considered, matching the
                        // entry the summary rebuild uses.
                        OrgRelationItem existRel = existingRelation.get(existingRelation.size() - 1);
                        OrgRelationItemOrg existOrg = existRel.getOrg();
                        if (existOrg != null) {
                            // 已有 B→Y，检查 Y 是否为当前源 src（反向循环）
                            String existOrgKey = existOrg.getNumber();
                            // The stored Org Number is compared as a field key. Relations written
                            // by this method carry the target key there whenever the caller gave
                            // no Number, because ensureOrgInfo fills it.
                            if (src.equalsIgnoreCase(existOrgKey)) {
                                OrgField srcField = orgFieldMap.get(src);
                                String srcName = srcField != null && srcField.getName() != null ? srcField.getName().toString() : src;
                                String tgtName = tgtField.getName() != null ? tgtField.getName().toString() : tgt;
                                return String.format(
                                        ResManager.loadKDString(
                                                "%1$s(%2$s) 中已配 %3$s(%4$s) 的委托关系，禁止组织相互配置委托关系。",
                                                "ComplexPropertyService_ORL_12", "bos-designer-ai", new Object[0]),
                                        tgtName, tgt, srcName, src);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

/*
 * Validates form-designer property values and writes them onto entity metadata: parameter-form
 * numbers (UserOption, BillTypePara, BillParameter), field Features, must-input conditions and
 * combo-box items. It also holds helpers that turn untyped maps and OrgField objects into
 * org-relation items. Each public setter passes a lambda to withMainEntity, withBillEntity or
 * withField; the lambda returns null on success or a localized error message. Parameter forms are
 * checked against bos_formmeta: the modeltype must match the one registered in
 * PARAM_FORM_MODEL_TYPE, and extension forms are refused. Replacing an existing parameter form
 * requires the old and new forms to share an inheritance chain. Combo items are filtered, checked
 * for duplicates and checked against extensibility locks before the whole list is replaced.
 */
/**
 * 复杂属性设置服务。
 * <p>
 * 提供 EntityMetadata 级别的参数设置、BillEntity 级别的参数设置、
 * 字段级别的扩展属性设置（Features、MustInputCondition）、ComboField 级别的下拉选项设置、
 * org 关系项的构建等操作。
 */
    // ==================== 常量 ====================

    // ==================== 配置 ====================

    // ==================== Helper 方法 ====================

    /**
     * 从 OrgRelationItem（目标字段的 org key）和 OrgField（源字段的 relation）构建 OrgRelationConfig。
     */
    private static OrgRelationConfig buildConfigFromFieldRelation(OrgRelationItem fieldItem, OrgField sourceField) {
        // The target item supplies the relation type and the principal org, while the source
        // OrgField becomes the trustee, so both sides of the relation come from different inputs.
        OrgRelationConfig config = new OrgRelationConfig();
        config.setType(fieldItem.getType());
        config.setPrincipal(fieldItem.getOrg());
        config.setTrustee(buildRelationOrgFromField(sourceField));
        // direct 复制
        config.setDirect(fieldItem.getDirect());
        return config;
    }

    /**
     * 从 Map 构建 OrgRelationItemType。
     */
    private static OrgRelationItemType buildRelationType(Map<String, Object> typeMap) {
        OrgRelationItemType t = new OrgRelationItemType();
        // The map keys are capitalized (Number, Name, Totype and so on), so lower-case keys from
        // another source would not be read.
        t.setNumber(toStr(typeMap.get("Number")));
        t.setName(toStr(typeMap.get("Name")));
        t.setTotype(toStr(typeMap.get("Totype")));
        t.setTotypename(toStr(typeMap.get("Totypename")));
        t.setFromtype(toStr(typeMap.get("Fromtype")));
        t.setFromtypename(toStr(typeMap.get("Fromtypename")));
        return t;
    }

    /**
     * 从 Map 构建 OrgRelationItemOrg。
     */
    private static OrgRelationItemOrg buildRelationOrg(Map<String, Object> orgMap) {
        OrgRelationItemOrg o = new OrgRelationItemOrg();
        o.setId(toStr(orgMap.get("Id")));
        o.setName(toStr(orgMap.get("Name")));
        o.setNumber(toStr(orgMap.get("Number")));
        // The type is always fixed to "OrgField", whatever the map holds, which matches what
        // buildRelationOrgFromField produces.
        o.setType("OrgField");
        return o;
    }

    /**
     * 从 OrgField 构建 OrgRelationItemOrg（trustee 字段侧）。
     */
    private static OrgRelationItemOrg buildRelationOrgFromField(OrgField field) {
        OrgRelationItemOrg o = new OrgRelationItemOrg();
        o.setId(field.getId());
        // A null LocaleString name becomes an empty string rather than null. The number slot takes
        // the field's key, not a separate number.
        o.setName(field.getName() != null ? field.getName().toString() : "");
        o.setNumber(field.getKey());
        o.setType("OrgField");
        return o;
    }

    /**
     * 从 Map 构建 OrgRelationItemDirect。
     */
    private static OrgRelationItemDirect buildRelationDirect(Map<String, Object> directMap) {
        OrgRelationItemDirect d = new OrgRelationItemDirect();
        // Index and Display are both stored as strings through toStr, even when the map holds
        // numbers.
        d.setIndex(toStr(directMap.get("Index")));
        d.setDisplay(toStr(directMap.get("Display")));
        return d;
    }

    /**
     * 列出指定类型的参数表单（排除扩展单，type=2）。
     *
     * @param propertyName 属性名称（UserOption、BillParameter）
     * @return 参数表单列表
     */
    public static List<Map<String, Object>> listParameterForms(String propertyName) {
        // An unregistered property name returns an empty list without running any query.
        final String expectedModelType = PARAM_FORM_MODEL_TYPE.get(propertyName);
        if (expectedModelType == null) {
            return Collections.emptyList();
        }

        // 查询 bos_formmeta，过滤 modeltype 和 type
        QFilter modelTypeFilter = new QFilter("modeltype", "=", expectedModelType);
        // The type column is compared as the string "2". Extension forms are hidden from the list
        // and are also refused later by validateParameterForm.
        QFilter notExtFilter = new QFilter("type", "!=", "2"); // 非扩展单

        DynamicObjectCollection data = QueryServiceHelper.query(
                "bos_formmeta",
                "id,number,name,modeltype",
                new QFilter[]{modelTypeFilter, notExtFilter}
        );

        // 构建结果列表
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : data) {
            // Each result map carries exactly three keys: number, name and modelType.
            Map<String, Object> item = new HashMap<>(4);
            item.put("number", obj.getString("number"));
            String name = obj.getString("name");
            String number = obj.getString("number");
            // A blank name falls back to the number, so every entry still has a display label.
            item.put("name", StringUtils.isNotBlank(name) ? name : number);
            item.put("modelType", obj.getString("modeltype"));
            result.add(item);
        }

        return result;
    }

    /**
     * 设置实体的 UserOption（用户选项表单）。
     * <p>
     * 空字符串或 null = 清空该属性。
     *
     * @param formNumber          表单编码
     * @param userOptionFormNumber 用户选项表单编码
     * @return PropertyResult
     */
    public static PropertyResult setUserOption(String formNumber, String userOptionFormNumber) {
        // The lambda's contract is that null means the change succeeded and a string is an error
        // message to report.
        return withMainEntity(formNumber, "UserOption", (ctx, mainEntity) -> {
            // 空值 → 清空
            if (StringUtils.isBlank(userOptionFormNumber)) {
                mainEntity.setUserOption(null);
                return null;
            }
            // 校验参数表单
            String err = validateParameterForm(userOptionFormNumber, "UserOption", mainEntity.getUserOption());
            if (err != null) {
                return err;
            }
            mainEntity.setUserOption(userOptionFormNumber);
            return null;
        });
    }

    /**
     * 设置单据的 BillTypePara（单据类型参数表单）。
     * <p>
     * BaseEntity 不支持此参数。空字符串或 null = 清空该属性。
     *
     * @param formNumber               表单编码
     * @param billTypeParaFormNumber    单据类型参数表单编码
     * @return PropertyResult
     */
    public static PropertyResult setBillTypePara(String formNumber, String billTypeParaFormNumber) {
        return withBillEntity(formNumber, "BillTypePara", (ctx, billEntity) -> {
            // 前置校验：BaseEntity 不适用
            if (billEntity instanceof BaseEntity) {
                return ResManager.loadKDString("BillTypePara（单据类型参数）仅适用于单据实体（BillEntity），不适用于基础资料实体（BaseEntity）。",
                        "ComplexPropertyService_PFS_5", "bos-designer-ai", new Object[0]);
            }
            // 空值 → 清空
            if (StringUtils.isBlank(billTypeParaFormNumber)) {
                billEntity.setBillTypePara(null);
                return null;
            }
            // 校验参数表单
            String err = validateParameterForm(billTypeParaFormNumber, "BillTypePara", billEntity.getBillTypePara());
            if (err != null) {
                return err;
            }
            billEntity.setBillTypePara(billTypeParaFormNumber);
            return null;
        });
    }

    /**
     * 设置单据的 BillParameter（业务规则表单）。
     * <p>
     * 空字符串或 null = 清空该属性。
     *
     * @param formNumber                业务实体表单编码
     * @param billParameterFormNumber   业务规则表单编码
     * @return PropertyResult
     */
    public static PropertyResult setBillParameter(String formNumber, String billParameterFormNumber) {
        return withBillEntity(formNumber, "BillParameter", (ctx, billEntity) -> {
            // 空值 → 清空
            if (StringUtils.isBlank(billParameterFormNumber)) {
                billEntity.setBillParameter(null);
                return null;
            }
            // 校验参数表单
            String err = validateParameterForm(billParameterFormNumber, "BillParameter", billEntity.getBillParameter());
            if (err != null) {
                return err;
            }
            billEntity.setBillParameter(billParameterFormNumber);
            return null;
        });
    }

    /**
     * 校验参数表单有效性。
     * <p>
     * 包含以下检查：
     * <ul>
     *   <li>属性名是否在映射表中存在</li>
     *   <li>表单是否存在于 bos_formmeta</li>
     *   <li>modeltype 是否匹配预期类型</li>
     *   <li>是否为扩展单（type=2，不允许）</li>
     *   <li>如果已有值，是否为继承关系（非继承关系返回错误）</li>
     * </ul>
     *
     * @param paramFormNumber 参数表单编码
     * @param propertyName    属性名称（UserOption、BillParameter）
     * @param currentValue    当前属性值（用于重复设置检查）
     * @return null 表示校验通过，否则返回错误消息
     */
    private static String validateParameterForm(String paramFormNumber, String propertyName, String currentValue) {
        // ① 检查属性名是否已注册
        final String expectedModelType = PARAM_FORM_MODEL_TYPE.get(propertyName);
        // Only property names registered in the map are accepted; any other name fails here before
        // any query runs.
        if (expectedModelType == null) {
            return String.format(ResManager.loadKDString("不支持的参数属性类型: %1$s。",
                    "ComplexPropertyService_PFS_0", "bos-designer-ai", new Object[0]), propertyName);
        }

        // ② 基础品控：检查表单是否存在
        QFilter numberFilter = new QFilter("number", "=", paramFormNumber);
        // The lookup is by number alone; modeltype, type and inheritpath are read from the
        // returned row in the checks that follow.
        DynamicObject formMeta = QueryServiceHelper.queryOne(
                "bos_formmeta",
                "id,number,modeltype,type,inheritpath",
                new QFilter[]{numberFilter}
        );

        if (formMeta == null) {
            return String.format(ResManager.loadKDString("参数表单不存在: %1$s。",
                    "ComplexPropertyService_PFS_1", "bos-designer-ai", new Object[0]), paramFormNumber);
        }

        // ③ 检查 modeltype 是否匹配
        String actualModelType = formMeta.getString("modeltype");
        if (!expectedModelType.equals(actualModelType)) {
            return String.format(ResManager.loadKDString("参数表单 '%1$s' 的模型类型为 '%2$s'，不匹配 %3$s 所需的 '%4$s'。",
                    "ComplexPropertyService_PFS_2", "bos-designer-ai", new Object[0]),
                    paramFormNumber, actualModelType, propertyName, expectedModelType);
        }

        // ④ 检查是否为扩展单（type=2，不允许）
        String formType = formMeta.getString("type");
        // A form can match the expected modeltype and still be refused here if it is an extension
        // form.
        if ("2".equals(formType)) {
            return String.format(ResManager.loadKDString("参数表单 '%1$s' 是扩展单（type=2），不允许选择。",
                    "ComplexPropertyService_PFS_3", "bos-designer-ai", new Object[0]), paramFormNumber);
        }

        // ⑤ 重复设置检查：如果已有值且与新值不同，检查继承关系
        if (StringUtils.isNotBlank(currentValue) && !currentValue.equals(paramFormNumber)) {
            String err = checkParameterFormInheritance(currentValue, paramFormNumber);
            if (err != null) {
                return err;
            }
        }

        return null;
    }

    /**
     * 检查参数表单是否为继承关系。
     * <p>
     * 两个表单的继承路径中，较长者须以较短者开头（任一方向的继承均可）。
     *
     * @param currentNumber 当前配置的表单编码
     * @param newNumber     新选择的表单编码
     * @return null 表示校验通过（是继承关系），否则返回错误消息
     */
    private static String checkParameterFormInheritance(String currentNumber, String newNumber) {
        // Both numbers are fetched in a single IN query, so the order of the returned rows is not
        // guaranteed.
        List<String> numbers = new ArrayList<>(2);
        numbers.add(newNumber);
        numbers.add(currentNumber);

        QFilter qFilter = new QFilter("number", "in", numbers);
        DynamicObjectCollection data = QueryServiceHelper.query(
                "bos_formmeta",
                "id,number,inheritpath",
                new QFilter[]{qFilter}
        );

        // Any count other than two, such as one form having been deleted, lets the change pass
        // without an inheritance check.
        if (data.size() != 2) {
            // 查询结果不足两条（新表单或原表单已不存在），跳过继承检查
            return null;
        }

        // 构建完整继承路径列表
        List<String> inheritPaths = new ArrayList<>(2);
        for (DynamicObject obj : data) {
            String id = obj.getString("id");
            String inheritPath = obj.getString("inheritpath");
            if (StringUtils.isNotBlank(inheritPath)) {
                // The full path is the ancestor ids plus the form's own id, so a parent's full
                // path is a prefix of its child's. Example: a parent with id A and an empty
                // inheritpath gives "A"; a child with inheritpath "A" and id B gives "A,B".
                inheritPaths.add(inheritPath + "," + id);
            } else {
                inheritPaths.add(id);
            }
        }

        // This can only differ from two if the row count changed, since every row adds exactly one
        // path; it stays as a guard.
        if (inheritPaths.size() != 2) {
            return null;
        }

        String path1 = inheritPaths.get(0);
        String path2 = inheritPaths.get(1);

        // 判断继承关系：较长路径以较短路径开头（较短路径是父继承关系）
        boolean isInherited = path1.length() > path2.length()
                ? path1.startsWith(path2)
                : path2.startsWith(path1);

        if (!isInherited) {
            return String.format(ResManager.loadKDString("选择参数需要和原先配置参数（%1$s）是继承关系。",
                    "ComplexPropertyService_PFS_4", "bos-designer-ai", new Object[0]), currentNumber);
        }

        return null;
    }

    // ==================== 字段扩展属性 ====================

    /**
     * 设置字段的扩展属性（Features）。
     * <p>
     * 支持：Copyable、Importable、Exportable、BulkEditable、MultiFillable、
     * SeriesNewTote、ConvertTote、AllowVoucher、F7BatchFill。
     *
     * @param formNumber 表单编码
     * @param elementKey 字段 key
     * @param props      要设置的扩展属性（仅包含需要设置的字段，自动保留未指定的已有属性）
     * @return PropertyResult
     */
    public static PropertyResult setFeatures(String formNumber, String elementKey, Map<String, Object> props) {
        return withField(formNumber, elementKey, "Features", (ctx, field) -> {
            // Features is created and attached on first use, so later writes always have a target
            // object.
            Features f = field.getFeatures();
            if (f == null) {
                f = new Features();
                field.setFeatures(f);
            }
            // Only keys present in props are applied; absent keys keep their previous values. A
            // key that is present with a null value is still passed to toBool.
            if (props.containsKey("Copyable")) {
                f.setCopyable(toBool(props.get("Copyable")));
            }
            if (props.containsKey("Importable")) {
                f.setImportable(toBool(props.get("Importable")));
            }
            if (props.containsKey("Exportable")) {
                f.setExportable(toBool(props.get("Exportable")));
            }
            if (props.containsKey("BulkEditable")) {
                f.setBulkEditable(toBool(props.get("BulkEditable")));
            }
            if (props.containsKey("MultiFillable")) {
                f.setMultiFillable(toBool(props.get("MultiFillable")));
            }
            if (props.containsKey("SeriesNewTote")) {
                f.setSeriesNewTote(toBool(props.get("SeriesNewTote")));
            }
            if (props.containsKey("ConvertTote")) {
                f.setConvertTote(toBool(props.get("ConvertTote")));
            }
            if (props.containsKey("AllowVoucher")) {
                // The input key "AllowVoucher" maps onto the setter spelled setAllowvoucher.
                f.setAllowvoucher(toBool(props.get("AllowVoucher")));
            }
            if (props.containsKey("F7BatchFill")) {
                f.setF7BatchFill(toBool(props.get("F7BatchFill")));
            }
            return null;
        });
    }

    // ==================== 条件必录 ====================

    /**
     * 设置字段的条件必录。
     *
     * @param formNumber  表单编码
     * @param elementKey  字段 key
     * @param condition   条件配置
     * @return PropertyResult
     */
    public static PropertyResult setMustInputCondition(String formNumber, String elementKey, Map<String, Object> condition) {
        return withField(formNumber, elementKey, "MustInputCondition", (ctx, field) -> {
            // The condition map is stored as given, with no validation of its contents.
            field.setMustInputCondition(condition);
            return null;
        });
    }

    // ==================== ComboField.Items ====================

    /**
     * 设置 ComboField 的选项列表。
     * <p>
     * 支持：value、caption（LocaleString 多语言值）、seq、imageKey、itemVisible（5 个字段）。
     * 始终是全量覆盖；包含重复校验与可扩展性锁校验。
     *
     * @param formNumber  表单编码
     * @param elementKey  字段 key
     * @param items       选项列表，每个元素含 value、caption(LocaleString)、seq、imageKey、itemVisible
     * @return PropertyResult
     */
    public static PropertyResult setComboItems(String formNumber, String elementKey, List<Map<String, Object>> items) {
        return withField(formNumber, elementKey, "Items", (ctx, field) -> {
            // 类型校验
            if (!(field instanceof ComboField)) {
                // A field of any other type returns this message and is left unchanged.
                return ResManager.loadKDString("该字段不是下拉列表类型，无法设置选项。",
                        "ComplexPropertyService_CI_0", "bos-designer-ai", new Object[0]);
            }
            ComboField comboField = (ComboField) field;
            // A null list is treated as empty. Unless a lock check refuses it, an empty list
            // removes all options.
            List<Map<String, Object>> inputItems = items != null ? items : Collections.emptyList();

            // 过滤空行
            List<Map<String, Object>> effectiveItems = new ArrayList<>(inputItems.size());
            for (Map<String, Object> m : inputItems) {
                String val = toStr(m.get("value"));
                String cap = toStr(m.getOrDefault("caption", ""));
                String img = toStr(m.getOrDefault("imageKey", ""));
                // A row is kept if value, caption or imageKey is non-blank. A row with only seq or
                // itemVisible is dropped.
                if (StringUtils.isNotBlank(val) || StringUtils.isNotBlank(cap) || StringUtils.isNotBlank(img)) {
                    effectiveItems.add(m);
                }
            }

            // 重复校验：检查 value 重复
            Map<String, List<Integer>> valueToRows = new LinkedHashMap<>();
            // Row numbers are 1-based positions in the filtered list. If blank rows came earlier
            // in the input, the reported rows are lower than the input positions.
            for (int i = 0; i < effectiveItems.size(); i++) {
                String val = toStr(effectiveItems.get(i).get("value"));
                // LinkedHashMap keeps the order in which values first appear. Example: the values
                // a, b, a give a → [1, 3], which produces "第 1、3 行下拉值重复。".
                valueToRows.computeIfAbsent(val, k -> new ArrayList<>()).add(i + 1);
            }
            StringBuilder dupTips = new StringBuilder();
            for (Map.Entry<String, List<Integer>> entry : valueToRows.entrySet()) {
                if (entry.getValue().size() > 1) {
                    StringBuilder rows = new StringBuilder();
                    for (Integer row : entry.getValue()) {
                        rows.append(row).append("、");
                    }
                    dupTips.append(String.format(
                            ResManager.loadKDString("第 %1$s 行下拉值重复",
                                    "ComplexPropertyService_CI_1", "bos-designer-ai", new Object[0]),
                            rows.substring(0, rows.length() - 1)))
                            .append("；");
                }
            }
            if (dupTips.length() > 0) {
                // The last "；" separator is swapped for "。" so the combined message ends as a
                // sentence.
                dupTips.replace(dupTips.length() - 1, dupTips.length(), "。");
                return dupTips.toString();
            }

            // 可扩展性锁校验
            List<ComboItem> existingItems = comboField.getItems();
            try {
                // The lock check needs entity metadata; without it, items are overwritten with no
                // lock check.
                EntityMetadata entityMetadata = ctx.entityMetadata;
                if (entityMetadata != null) {
                    String fieldIsv = field.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    // The lock applies only when the field belongs to an ISV in ISV_LIST and that
                    // ISV differs from the one saving the metadata. A field owned by the current
                    // ISV is never lock-checked.
                    if (isvList.contains(fieldIsv) && !StringUtils.equals(fieldIsv, entityMetadata.getIsv())) {
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(
                                entityMetadata, "Field", entityMetadata.getModelType(),
                                field.getId(), "Items");
                        // The lock mode decides strictness: lock forbids adding options,
                        // speciallock allows it, and any other lock type skips the check.
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            String lockErr = checkComboItemsLock(existingItems, effectiveItems, isvList,
                                    entityMetadata.getIsv(), true);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            String lockErr = checkComboItemsLock(existingItems, effectiveItems, isvList,
                                    entityMetadata.getIsv(), false);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception during the lock check is logged at debug level, and the overwrite
                // below still runs.
                logger.debug("Failed to check ComboItems extensibility lock, skipping: {}", ex.getMessage());
            }

            // 全量覆盖
            List<ComboItem> comboItems = new ArrayList<>(effectiveItems.size());
            for (int i = 0; i < effectiveItems.size(); i++) {
                Map<String, Object> m = effectiveItems.get(i);
                ComboItem item = new ComboItem();
                item.setValue(toStr(m.get("value")));
                item.setCaption(new LocaleString(toStr(m.getOrDefault("caption", ""))));
                // Without seq, the order is the 0-based position in the filtered list. Example:
                // the third kept row gets 2.
                item.setSeq(m.containsKey("seq") ? toInt(m.get("seq")) : i);
                // imageKey and itemVisible are set only when their keys are present; otherwise the
                // ComboItem keeps its own default.
                if (m.containsKey("imageKey")) {
                    item.setImageKey(toStr(m.get("imageKey")));
                }
                if (m.containsKey("itemVisible")) {
                    item.setItemVisible(toBool(m.get("itemVisible")));
                }
                comboItems.add(item);
            }
            comboField.setItems(comboItems);
            return null;
        });
    }

    /**
     * 检查 ComboField.Items 的可扩展性锁规则。
     * <p>
     * lock 模式（strictLock=true）：不允许删除被 ISV 锁定的旧选项，也不允许新增选项。
     * speciallock 模式（strictLock=false）：不允许删除被 ISV 锁定的旧选项，允许新增。
     * 两者都检查：被锁定选项的相对排序不可调整。
     *
     * @param existingItems 已保存的旧选项列表
     * @param newItems      新的选项列表（每项含 value、caption 等）
     * @param isvList       ISV 标识列表
     * @param currentIsv    当前保存方 ISV 标识
     * @param strictLock    是否为 lock 模式（strictLock=true 禁止新增，speciallock 允许新增）
     * @return null 表示校验通过，否则返回错误消息
     */
    private static String checkComboItemsLock(
            List<ComboItem> existingItems,
            List<Map<String, Object>> newItems,
            List<String> isvList,
            String currentIsv,
            boolean strictLock) {
        // With no existing options nothing can be locked, which also covers adding options to a
        // field that has none.
        if (existingItems == null || existingItems.isEmpty()) {
            return null;
        }

        // 找出旧选项中被其他 ISV 锁定的项目（按 value 匹配）
        List<String> lockedValues = new ArrayList<>();
        for (ComboItem ci : existingItems) {
            String ciIsv = ci.getIsv();
            // An option is locked when it is owned by a listed ISV other than the one saving. Its
            // position in lockedValues follows the old order, which the ordering check below
            // relies on.
            if (isvList.contains(ciIsv) && !StringUtils.equals(ciIsv, currentIsv)) {
                lockedValues.add(ci.getValue());
            }
        }
        if (lockedValues.isEmpty()) {
            return null;
        }

        // 收集新选项的 value 列表
        List<String> newValues = new ArrayList<>(newItems.size());
        for (Map<String, Object> m : newItems) {
            newValues.add(toStr(m.get("value")));
        }

        // 检查：被锁定的旧选项必须保留（不能被删除）
        for (String lockedVal : lockedValues) {
            // The checks run in this order: deletion first, then additions, then order. The first
            // failure is returned, so only one lock error is reported at a time.
            if (!newValues.contains(lockedVal)) {
                String modeName = strictLock ? "lock" : "speciallock";
                return String.format(
                        ResManager.loadKDString("选项（value: %1$s）因可扩展性锁定（%2$s）无法删除。",
                                "ComplexPropertyService_CI_2", "bos-designer-ai", new Object[0]),
                        lockedVal, modeName);
            }
        }

        // strictLock（lock 模式）：不允许新增选项
        if (strictLock) {
            // In strict mode, every new value must match some old option, locked or not; an
            // unlocked old value may still be removed.
            for (String newVal : newValues) {
                boolean existsInOld = false;
                for (ComboItem ci : existingItems) {
                    if (StringUtils.equals(ci.getValue(), newVal)) {
                        existsInOld = true;
                        break;
                    }
                }
                if (!existsInOld) {
                    return ResManager.loadKDString("可扩展性锁定（lock）模式下不允许新增选项。",
                            "ComplexPropertyService_CI_4", "bos-designer-ai", new Object[0]);
                }
            }
        }

        // 检查被锁定选项的相对排序不可调整
        List<String> newLockedOrder = new ArrayList<>();
        // The locked values are taken out of the new list in their new order. Duplicates were
        // already refused, so each locked value appears at most once.
        for (String val : newValues) {
            if (lockedValues.contains(val)) {
                newLockedOrder.add(val);
            }
        }
        // Example: locked [x, y] against new values [y, a, x] gives [y, x], which does not match
        // and is refused. Unlocked options may move freely around the locked ones.
        if (!newLockedOrder.equals(lockedValues)) {
            return ResManager.loadKDString("被锁定的选项相对顺序不可调整。",
                    "ComplexPropertyService_CI_3", "bos-designer-ai", new Object[0]);
        }

        return null;
    }

/*
 * Applies structured edits to individual fields of a form's entity metadata: the state list of a
 * bill-status field, the bound basedata type, the bound bill type, and a basedata filter. Each
 * public setter passes withField the property name and a lambda. The lambda receives a context,
 * whose entityMetadata is read for lock checks, and the field. It returns a localized message to
 * reject the edit, or null after changing the field in place. Type bindings are resolved from a
 * number or an id against bos_formmeta, and when they change the dependent properties are reset
 * through the clear helpers. listBaseEntityTypes is a read-only query that lists candidate values
 * for setBaseEntityId.
 */
/**
 * Holds only static operations; all mutable state lives in the field objects that withField hands
 * to the lambdas.
 */
    // ==================== StatusItems（状态列表） ====================

    /** 设置状态列表。
     *  @param formNumber       表单编码
     *  @param elementKey       字段标识
     *  @param items            状态项列表，每项为 Map，键包括：
     *    - Id (String)
     *    - statuskey (String，必填)
     *    - statusname (String，必填)
     *    - operationerkey (String)
     *    - operationdatekey (String)
     *    - clearoperationkey (boolean)
     *    - statusimage (String)
     *  @return 设置结果 */
    public static PropertyResult setStatusItems(String formNumber, String elementKey, List<Map<String, Object>> items) {
        // Every validation runs before the single setStatusItems call at the end, so a returned
        // message leaves the field's current states untouched.
        return withField(formNumber, elementKey, "StatusItems", (ctx, field) -> {
            if (!(field instanceof BillStatusField)) {
                return ResManager.loadKDString("该字段不是单据状态类型，无法设置状态列表。", "ComplexPropertyService_SI_0", "bos-designer-ai");
            }
            BillStatusField statusField = (BillStatusField) field;
            // 过滤掉状态码和状态名称都为空的无效行
            List<Map<String, Object>> inputItems = (items != null) ? items : java.util.Collections.<Map<String, Object>>emptyList();
            List<Map<String, Object>> effectiveItems = new ArrayList<>(inputItems.size());
            for (Map<String, Object> m : inputItems) {
                String key = toStr(m.get("statuskey"));
                String name = toStr(m.getOrDefault("statusname", ""));
                // A row is dropped only when both key and name are blank; a row with just one of
                // them stays and fails the required check below. Row numbers in later messages
                // count only the kept rows, so with input [blank, X, blank, Y] the item Y is
                // reported as row 2.
                if (StringUtils.isBlank(key) && StringUtils.isBlank(name)) {
                    continue; // 跳过完全为空的行
                }
                effectiveItems.add(m);
            }
            // 校验必填：statuskey 和 statusname 不能为空
            for (int i = 0; i < effectiveItems.size(); i++) {
                String key = toStr(effectiveItems.get(i).get("statuskey"));
                String name = toStr(effectiveItems.get(i).getOrDefault("statusname", ""));
                if (StringUtils.isBlank(key)) {
                    return String.format(ResManager.loadKDString("第 %1$s 个状态项的 statuskey 不能为空。", "ComplexPropertyService_SI_1", "bos-designer-ai"), String.valueOf(i + 1));
                }
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("第 %1$s 个状态项的 statusname 不能为空。", "ComplexPropertyService_SI_1b", "bos-designer-ai"), String.valueOf(i + 1));
                }
            }
            // 校验状态码和状态名称不重复（忽略大小写和首尾空白）
            Map<String, java.util.List<Integer>> keyToRows = new java.util.LinkedHashMap<>();
            // LinkedHashMap keeps first-seen order, so duplicate groups are reported in input
            // order. Keys are lowercased and then trimmed, so 'Open ' and 'open' collide: keys A,
            // 'a ', B give {a: [1, 2], b: [3]}.
            Map<String, java.util.List<Integer>> nameToRows = new java.util.LinkedHashMap<>();
            for (int i = 0; i < effectiveItems.size(); i++) {
                String key = toStr(effectiveItems.get(i).get("statuskey")).toLowerCase().trim();
                String name = toStr(effectiveItems.get(i).getOrDefault("statusname", "")).toLowerCase().trim();
                keyToRows.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(i + 1);
                if (StringUtils.isNotBlank(name)) {
                    nameToRows.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(i + 1);
                }
            }
            // All duplicate groups, keys first and then names, are gathered into one message
            // rather than stopping at the first group.
            StringBuilder dupTips = new StringBuilder();
            for (Map.Entry<String, java.util.List<Integer>> entry : keyToRows.entrySet()) {
                if (entry.getValue().size() > 1) {
                    StringBuilder rows = new StringBuilder();
                    for (Integer row : entry.getValue()) {
                        rows.append(row).append("、");
                    }
                    // Row numbers are joined with 、 and substring drops the separator after the
                    // last one, so rows 1 and 2 appear as '1、2'.
                    dupTips.append(String.format(ResManager.loadKDString("第 %1$s 行状态值重复", "ComplexPropertyService_SI_2", "bos-designer-ai"), rows.substring(0, rows.length() - 1))).append("；");
                }
            }
            for (Map.Entry<String, java.util.List<Integer>> entry : nameToRows.entrySet()) {
                if (entry.getValue().size() > 1) {
                    StringBuilder rows = new StringBuilder();
                    for (Integer row : entry.getValue()) {
                        rows.append(row).append("、");
                    }
                    dupTips.append(String.format(ResManager.loadKDString("第 %1$s 行状态名称重复", "ComplexPropertyService_SI_2b", "bos-designer-ai"), rows.substring(0, rows.length() - 1))).append("；");
                }
            }
            if (dupTips.length() > 0) {
                // Turns the final ； separator into 。 so the combined message ends as a sentence.
                dupTips.replace(dupTips.length() - 1, dupTips.length(), "。");
                return dupTips.toString();
            }
            // 已有状态项，用于可扩展性锁检查
            List<StatusItem> existingItems = statusField.getStatusItems();

            try {
                EntityMetadata entityMetadata = ctx.entityMetadata;
                if (entityMetadata != null) {
                    String fieldIsv = field.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    // 检查字段本身是否被扩展性锁定
                    if (isvList.contains(fieldIsv) && !StringUtils.equals(fieldIsv, entityMetadata.getIsv())) {
                        // The lock type is looked up for this field id and the StatusItems
                        // property. lock forbids removing locked items, adding new keys and
                        // reordering locked items. speciallock allows additions. Any other result
                        // adds no restriction.
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), field.getId(), "StatusItems");
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            String lockErr = checkStatusItemsLock(existingItems, effectiveItems, isvList, entityMetadata.getIsv(), true);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            String lockErr = checkStatusItemsLock(existingItems, effectiveItems, isvList, entityMetadata.getIsv(), false);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // 扩展性检查失败不阻断主流程
                logger.debug("Failed to check StatusItems extensibility lock, skipping: {}", ex.getMessage());
            }
            // This point is also reached when the lock lookup throws: the exception message is
            // only logged at debug level and the new list is still applied.
            List<StatusItem> statusItems = new ArrayList<>(effectiveItems.size());
            for (Map<String, Object> m : effectiveItems) {
                StatusItem item = new StatusItem();
                // 保留已有 Id
                if (m.containsKey("Id") && StringUtils.isNotBlank(toStr(m.get("Id")))) {
                    item.setId(toStr(m.get("Id")));
                }
                item.setStatusKey(toStr(m.get("statuskey")));
                // The name becomes a new LocaleString built from the single input string.
                item.setStatusName(new LocaleString(toStr(m.getOrDefault("statusname", ""))));
                // Optional attributes are set only when their key is present. An absent key leaves
                // the new StatusItem's default and copies nothing from an old item with the same
                // key.
                if (m.containsKey("operationerkey")) {
                    item.setOperationerKey(toStr(m.get("operationerkey")));
                }
                if (m.containsKey("operationdatekey")) {
                    item.setOperationDateKey(toStr(m.get("operationdatekey")));
                }
                if (m.containsKey("clearoperationkey")) {
                    item.setClearOperationKey(toBool(m.get("clearoperationkey")));
                }
                if (m.containsKey("statusimage")) {
                    item.setStatusimage(toStr(m.get("statusimage")));
                }
                statusItems.add(item);
            }
            // Replaces the whole list; nothing from the old items is merged into the new ones.
            statusField.setStatusItems(statusItems);
            return null;
        });
    }

    /** 检查状态列表的可扩展性锁 */
    private static String checkStatusItemsLock(java.util.List<StatusItem> existingItems, java.util.List<Map<String, Object>> newItems,
                                                java.util.List<String> isvList, String currentIsv, boolean strictLock) {
        // With no existing items nothing can be locked, so any new list is accepted.
        if (existingItems == null || existingItems.isEmpty()) return null;
        // 检查被锁定的状态项是否被删除或修改顺序
        java.util.List<String> lockedKeys = new ArrayList<>();
        for (StatusItem si : existingItems) {
            String siIsv = si.getIsv();
            // An existing item counts as locked by the same rule used for the field: its ISV is in
            // the list and differs from the current metadata's ISV.
            if (isvList.contains(siIsv) && !StringUtils.equals(siIsv, currentIsv)) {
                lockedKeys.add(si.getStatusKey());
            }
        }
        if (lockedKeys.isEmpty()) return null;

        // Keys are compared exactly as given, without the lowercasing and trimming used by the
        // duplicate check, so a locked key 'A' sent back as 'a' counts as deleted.
        java.util.List<String> newKeys = new ArrayList<>(newItems.size());
        for (Map<String, Object> m : newItems) {
            newKeys.add(toStr(m.get("statuskey")));
        }
        // 检查被锁定的状态项是否被删除
        for (String lockedKey : lockedKeys) {
            // Example: locked keys [x, y] with new keys [y, z] fail here, naming x as the deleted
            // item.
            if (!newKeys.contains(lockedKey)) {
                String modeName = strictLock ? "lock" : "speciallock";
                return String.format(ResManager.loadKDString("状态项（statuskey: %1$s）因可扩展性锁定（%2$s）无法删除。", "ComplexPropertyService_SI_3", "bos-designer-ai"), lockedKey, modeName);
            }
        }
        // lock 模式下不允许新增
        if (strictLock) {
            // In strict mode every new key must match some old item, locked or not. A single
            // unseen key rejects the whole edit.
            for (String newKey : newKeys) {
                boolean existsInOld = false;
                for (StatusItem si : existingItems) {
                    if (StringUtils.equals(si.getStatusKey(), newKey)) {
                        existsInOld = true;
                        break;
                    }
                }
                if (!existsInOld) {
                    return ResManager.loadKDString("可扩展性锁定（lock）模式下不允许新增状态项。", "ComplexPropertyService_SI_5", "bos-designer-ai");
                }
            }
        }
        // 检查被锁定的状态项相对顺序是否变化
        java.util.List<String> newLockedOrder = new ArrayList<>();
        // Keeps the locked keys in their new order. Example: locked [x, y] with new [y, q, x]
        // gives [y, x], which differs and is rejected; new [x, q, y] gives [x, y] and passes under
        // speciallock.
        for (String key : newKeys) {
            if (lockedKeys.contains(key)) {
                newLockedOrder.add(key);
            }
        }
        // By now every locked key is present, so a mismatch here comes from a change in their
        // relative order.
        if (!newLockedOrder.equals(lockedKeys)) {
            return ResManager.loadKDString("被锁定的状态项相对顺序不可调整。", "ComplexPropertyService_SI_4", "bos-designer-ai");
        }
        return null;
    }

    // ==================== BaseEntityId（设置基础资料类型） ====================

    /** 查询可选择的基础资料类型列表。
     *  @param keyword 搜索关键字，支持按编码、名称模糊过滤，可为 null 或空串（不过滤）
     *  @return 基础资料类型列表，每项含 id / number / name */
    public static List<Map<String, String>> listBaseEntityTypes(String keyword) {
        // Any exception is logged and swallowed, so callers get an empty or partial list instead
        // of an error.
        List<Map<String, String>> result = new ArrayList<>();
        try {
            // 查询条件：modeltype 为 BaseFormModel 或 WideTableBaseFormModel
            // 过滤掉 type='2' 的实体
            QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel")
                    .or(new QFilter("modeltype", "=", "WideTableBaseFormModel"));
            QFilter typeFilter = new QFilter("type", "!=", "2");

            // The modeltype pair and the keyword pair are each built as one OR filter, so each
            // counts as a single entry in the filter array next to the type filter.
            List<QFilter> filters = new ArrayList<>();
            filters.add(modelTypeFilter);
            filters.add(typeFilter);
            if (StringUtils.isNotBlank(keyword)) {
                String kw = keyword.trim();
                // The trimmed keyword is wrapped in % on both sides, so 'mat' matches any number
                // or name that contains it.
                QFilter keywordFilter = new QFilter("number", "like", "%" + kw + "%")
                        .or(new QFilter("name", "like", "%" + kw + "%"));
                filters.add(keywordFilter);
            }

            DynamicObjectCollection data = QueryServiceHelper.query(
                    "bos_formmeta",
                    "id,number,name",
                    filters.toArray(new QFilter[0])
            );
            for (DynamicObject obj : data) {
                Map<String, String> item = new HashMap<>(4);
                item.put("id", obj.getString("id"));
                item.put("number", obj.getString("number"));
                String name = obj.getString("name");
                // A null name is stored as an empty string, so every entry carries all three keys
                // with non-null values.
                item.put("name", name != null ? name : "");
                result.add(item);
            }
        } catch (Exception e) {
            // The keyword passes through sanitizeLogParam before it is logged.
            logger.error("listBaseEntityTypes error, keyword={}", sanitizeLogParam(keyword != null ? keyword : ""), e);
        }
        return result;
    }

    /** 设置基础资料字段绑定的基础资料类型。
     *  @param formNumber   表单编码
     *  @param elementKey   字段标识
     *  @param baseEntityId 基础资料类型 ID 或编码（bos_formmeta），传空串=清空
     *  @return 设置结果 */
    public static PropertyResult setBaseEntityId(String formNumber, String elementKey, String baseEntityId) {
        return withField(formNumber, elementKey, "BaseEntityId", (ctx, field) -> {
            // CityField is tested before the general type checks so that it is rejected with its
            // own message.
            if (field instanceof CityField) {
                return ResManager.loadKDString("CityField 的基础资料类型为固定值，不支持修改。", "ComplexPropertyService_BEI_CITY", "bos-designer-ai");
            }
            final boolean isAbstractBd = field instanceof AbstractBasedataField;
            final boolean isMulBd = field instanceof MulBasedataField;
            if (!isAbstractBd && !isMulBd) {
                return ResManager.loadKDString("该字段不支持设置基础资料类型。", "ComplexPropertyService_BEI_0", "bos-designer-ai");
            }
            // Blank or null input clears the binding and the dependent properties and is not
            // treated as an error.
            if (StringUtils.isBlank(baseEntityId)) {
                // 清空而非报错
                if (isAbstractBd) {
                    ((AbstractBasedataField<?>) field).setBaseEntityId("");
                    clearBasedataRelatedProps((AbstractBasedataField<?>) field);
                } else {
                    ((MulBasedataField) field).setBaseEntityId("");
                    clearMulBasedataRelatedProps((MulBasedataField) field);
                }
                return null;
            }
            String resolvedId = baseEntityId.trim();
            // 先按编码解析，未找到则当作 ID
            String idByNumber = MetadataDao.getIdByNumber(resolvedId, MetaCategory.Form);
            if (StringUtils.isNotBlank(idByNumber)) {
                resolvedId = idByNumber;
            }
            // 校验该 ID 存在于 bos_formmeta 且为基础资料类型
            DynamicObject formMeta = QueryServiceHelper.queryOne(
                    "bos_formmeta",
                    "number,modeltype",
                    new QFilter[]{new QFilter("id", "=", resolvedId)}
            );
            // Error messages quote the caller's original input, not the resolved id.
            if (formMeta == null) {
                return String.format(ResManager.loadKDString("基础资料实体不存在: %1$s。", "ComplexPropertyService_BEI_1", "bos-designer-ai"), baseEntityId);
            }
            String modeltype = formMeta.getString("modeltype");
            // Both plain and wide-table basedata model types are accepted, the same two types that
            // listBaseEntityTypes offers.
            if (!"BaseFormModel".equals(modeltype) && !"WideTableBaseFormModel".equals(modeltype)) {
                return String.format(ResManager.loadKDString("目标实体不是基础资料类型（BaseFormModel）: %1$s。",
                        "ComplexPropertyService_BEI_MT", "bos-designer-ai"), baseEntityId);
            }
            // 类型未变化时不做处理
            final String oldId = isAbstractBd
                    ? ((AbstractBasedataField<?>) field).getBaseEntityId()
                    : ((MulBasedataField) field).getBaseEntityId();
            // Setting the same id again returns early, so the reference properties, layout and
            // defaults already set for that type are kept, and bizBasedata is not recomputed.
            if (resolvedId.equals(oldId)) {
                return null;
            }
            // 切换类型后重置依赖于基础资料类型的属性，并同步更新 bizBasedata
            if (isAbstractBd) {
                AbstractBasedataField<?> bdField = (AbstractBasedataField<?>) field;
                bdField.setBaseEntityId(resolvedId);
                // Dependent properties are cleared after the new id is set. bizBasedata is
                // recomputed only when the field is a BasedataField.
                clearBasedataRelatedProps(bdField);
                if (bdField instanceof BasedataField) {
                    ((BasedataField) bdField).setBizBasedata(computeBizBasedata(resolvedId));
                }
            } else {
                MulBasedataField mulField = (MulBasedataField) field;
                mulField.setBaseEntityId(resolvedId);
                clearMulBasedataRelatedProps(mulField);
            }
            return null;
        });
    }

    /** 清除 AbstractBasedataField（单选基础资料）中与基础资料类型耦合的属性。 */
    private static void clearBasedataRelatedProps(AbstractBasedataField<?> bdField) {
        // The referenced-property list is emptied in place rather than replaced; the null check
        // covers a field that has no list.
        if (bdField.getRefProps() != null) {
            bdField.getRefProps().clear();
        }
        bdField.setDefValue("");
        bdField.setLayoutId("");
        // Display and search fall back to name and number, and the default value, layout and
        // design-time default are cleared.
        bdField.setDisplayProp("name");
        bdField.setEditSearchProp("number");
        bdField.setDefValueDesign(null);
    }

    /** 清除 MulBasedataField（多选基础资料）中与基础资料类型耦合的属性 */
    private static void clearMulBasedataRelatedProps(MulBasedataField mulField) {
        if (mulField.getRefProps() != null) {
            mulField.getRefProps().clear();
        }
        // The multi-select variant resets fewer settings: its default value and edit search
        // property are left as they are.
        mulField.setLayoutId("");
        mulField.setDisplayProp("name");
        mulField.setDefValueDesign(null);
    }

    // ==================== BillEntityId（设置单据类型） ====================

    /** 设置单据关联字段绑定的单据类型。
     *  @param formNumber   表单编码
     *  @param elementKey   字段标识
     *  @param billEntityId 单据类型 ID（bos_formmeta 的 id 或编码），传空串=清空
     *  @return 设置结果 */
    public static PropertyResult setBillEntityId(String formNumber, String elementKey, String billEntityId) {
        return withField(formNumber, elementKey, "BillEntityId", (ctx, field) -> {
            if (!(field instanceof AbstractRefBillField)) {
                return ResManager.loadKDString("该字段不支持设置单据类型。", "ComplexPropertyService_RBEI_0", "bos-designer-ai");
            }
            AbstractRefBillField<?> refBillField = (AbstractRefBillField<?>) field;
            // As in setBaseEntityId, blank input clears the binding and its dependent properties
            // rather than failing.
            if (StringUtils.isBlank(billEntityId)) {
                // 清空而非报错
                refBillField.setBillEntityId("");
                clearRefBillRelatedProps(refBillField);
                return null;
            }
            // 先按编码解析，未找到则当作 ID
            String resolvedId = billEntityId.trim();
            // The value is tried as a form number first; if none matches it is used as an id, and
            // that id must then exist.
            String idByNumber = MetadataDao.getIdByNumber(resolvedId, MetaCategory.Form);
            if (StringUtils.isNotBlank(idByNumber)) {
                resolvedId = idByNumber;
            }
            // 校验该 ID 存在于 bos_formmeta 且为单据类型
            DynamicObject formMeta = QueryServiceHelper.queryOne(
                    "bos_formmeta",
                    "number,modeltype",
                    new QFilter[]{new QFilter("id", "=", resolvedId)}
            );
            if (formMeta == null) {
                return String.format(ResManager.loadKDString("单据实体不存在: %1$s。", "ComplexPropertyService_RBEI_1", "bos-designer-ai"), billEntityId);
            }
            String modeltype = formMeta.getString("modeltype");
            // Only BillFormModel is accepted, and the message reports the model type that was
            // actually found.
            if (!"BillFormModel".equals(modeltype)) {
                return String.format(ResManager.loadKDString("目标实体不是单据类型（BillFormModel）: %1$s，实际类型为 %2$s。",
                        "ComplexPropertyService_RBEI_2", "bos-designer-ai"), billEntityId, modeltype);
            }
            // 类型未变化时不做处理，否则切换后重置依赖于关联单据类型的属性
            final String oldId = refBillField.getBillEntityId();
            // An unchanged id returns before clearing, so refProps, filter and layout survive a
            // repeated call.
            if (resolvedId.equals(oldId)) {
                return null;
            }
            refBillField.setBillEntityId(resolvedId);
            clearRefBillRelatedProps(refBillField);
            return null;
        });
    }

    /** 清除 AbstractRefBillField 中与关联单据类型耦合的属性，
     *  包含 RefProps 和 Filter。 */
    private static void clearRefBillRelatedProps(AbstractRefBillField<?> refBillField) {
        if (refBillField.getRefProps() != null) {
            refBillField.getRefProps().clear();
        }
        // The filter is dropped along with the other coupled settings, and display and search both
        // reset to billno.
        refBillField.setFilter(null);
        refBillField.setLayoutId("");
        refBillField.setDisplayProp("billno");
        refBillField.setEditSearchProp("billno");
    }

    /** 根据 baseEntityId 判断基础资料类型是否为业务基础资料（masterIdType=2）。
     *  通过 EntityMetadataCache 获取 MainEntityType，若是 BasedataEntityType 则
     *  检查 masterIdType == 2，否则返回 false。
     *  @param baseEntityId 基础资料类型 ID（bos_formmeta 的 id） */
    private static boolean computeBizBasedata(String baseEntityId) {
        // A blank id, an unresolvable number or any failure gives false, so setBaseEntityId still
        // succeeds and marks the field as not business basedata.
        if (StringUtils.isBlank(baseEntityId)) {
            return false;
        }
        try {
            // The id is converted to a form number because EntityMetadataCache is looked up by
            // number.
            String entityNumber = MetadataDao.getNumberById(baseEntityId);
            if (StringUtils.isBlank(entityNumber)) {
                return false;
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainType instanceof BasedataEntityType) {
                return ((BasedataEntityType) mainType).getMasteridType() == 2;
            }
        } catch (Exception e) {
            // Only the sanitized id is logged here, without the exception itself.
            logger.warn("computeBizBasedata check failed for baseEntityId={}", sanitizeLogParam(baseEntityId));
        }
        return false;
    }

    // ==================== Filter（设置过滤条件） ====================

    /**
     * 设置过滤条件（仅 AbstractBasedataField 字段支持）
     * filterData 格式: { Filter: "该字段的过滤条件字符串", ForList: false, FilterRow: [{ FieldName, CompareType, Logic, LeftBracket, RightBracket }] }
     */
    public static PropertyResult setFilter(String formNumber, String elementKey, Map<String, Object> filterData) {
        return withField(formNumber, elementKey, "Filter", (ctx, field) -> {
            // Fields of other kinds are rejected before any condition is built.
            if (!(field instanceof AbstractBasedataField)) {
                return ResManager.loadKDString("该字段不支持设置过滤条件。", "ComplexPropertyService_2", "bos-designer-ai");
            }
            // A new FilterCondition replaces the field's existing one completely. A key missing
            // from filterData leaves the new condition's default rather than keeping the old
            // value.
            FilterCondition fc = new FilterCondition();
            if (filterData.containsKey("Filter")) {
                fc.setFilter(toStr(filterData.get("Filter")));
            }
            if (filterData.containsKey("ForList")) {
                fc.setForList(toBool(filterData.get("ForList")));
            }
            if (filterData.containsKey("FilterRow")) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rows = (List<Map<String, Object>>) filterData.get("FilterRow");
                // Rows are added in input order, which matters because each row's Logic and
                // brackets combine it with the rows next to it.
                for (Map<String, Object> row : rows) {
                    SimpleFilterRow sfr = new SimpleFilterRow();
                    if (row.containsKey("FieldName")) {
                        sfr.setFieldName(toStr(row.get("FieldName")));
                    }
                    if (row.containsKey("CompareType")) {
                        sfr.setCompareType(toStr(row.get("CompareType")));
                    }
                    if (row.containsKey("Logic")) {
                        sfr.setLogic(toStr(row.get("Logic")));
                    }
                    if (row.containsKey("LeftBracket")) {
                        sfr.setLeftBracket(toStr(row.get("LeftBracket")));
                    }
                    if (row.containsKey("RightBracket")) {
                        sfr.setRightBracket(toStr(row.get("RightBracket")));
                    }
                    fc.addFilterRow(sfr);
                }
            }
            ((AbstractBasedataField<?>) field).setFilter(fc);
            return null;
        });
    }

/*
 * Applies complex designer properties to a single field of a form's entity metadata. These are
 * conditional filter rules, referenced properties, display and edit-search properties, list
 * layouts and organization functions. Each setter passes a callback to withField, which supplies
 * the resolved context and field. The callback returns null on success or a localized message
 * explaining why the value was refused. The two listing methods feed the same checks the setters
 * apply: setRefLayout accepts only layouts that listRefLayouts would return, and setOrgFuncs
 * accepts only keys that listOrgFuncs would return. Both listing methods log failures and return
 * an empty or partial list instead of throwing.
 */
/**
 * 复杂属性服务：高级过滤条件、引用属性、编辑显示属性、列表布局、组织职能。
 *
 * 部分写入采用反射；方法不存在时明确告知。
 */
	/**
	 * The whole rule list replaces the field's rules, so a null or empty input sets an empty list
	 * and clears them. Rules are built through reflection, so a missing rule class or setter
	 * produces the "not released" message instead of a linkage failure.
	 */
	public static PropertyResult setConditionalFilterRule(String formNumber, String elementKey,
			List<Map<String, Object>> rules) {
		return withField(formNumber, elementKey, "ConditionalFilterRule", (ctx, field) -> {
			if (!(field instanceof AbstractBasedataField)) {
				return ResManager.loadKDString("该字段不支持设置高级过滤条件。",
						"ComplexPropertyService_CFR_0", "bos-designer-ai");
			}
			try {
				Class<?> ruleClass = Class.forName("kd.bos.entity.filter.ConditionalFilterRule");
				List<Object> ruleList = new ArrayList<>();
				if (rules != null) {
					// Each map yields one rule; any key it lacks leaves that property at the
					// rule's constructor default.
					for (int i = 0; i < rules.size(); i++) {
						Map<String, Object> ruleMap = rules.get(i);
						// The rule class must offer a public no-argument constructor; otherwise
						// NoSuchMethodException sends the call to the "not released" branch.
						Object rule = ruleClass.getDeclaredConstructor().newInstance();

						// Id
						if (ruleMap.containsKey("Id") && !StringUtils.isBlank(ruleMap.get("Id"))) {
							ruleClass.getMethod("setId", String.class)
									.invoke(rule, toStr(ruleMap.get("Id")));
						}
						// PreCondition
						if (ruleMap.containsKey("PreCondition")) {
							ruleClass.getMethod("setPreCondition", String.class)
									.invoke(rule, toStr(ruleMap.get("PreCondition")));
						}
						// PreDescription
						if (ruleMap.containsKey("PreDescription")) {
							ruleClass.getMethod("setPreDescription", String.class)
									.invoke(rule, toStr(ruleMap.get("PreDescription")));
						}
						// Description
						if (ruleMap.containsKey("Description")) {
							ruleClass.getMethod("setDescription", String.class)
									.invoke(rule, toStr(ruleMap.get("Description")));
						}
						// Enabled
						if (ruleMap.containsKey("Enabled")) {
							ruleClass.getMethod("setEnabled", boolean.class)
									.invoke(rule, toBool(ruleMap.get("Enabled")));
						}
						// Seq (int)
						if (ruleMap.containsKey("Seq")) {
							ruleClass.getMethod("setSeq", int.class)
									.invoke(rule, toInt(ruleMap.get("Seq")));
						} else {
							// Without an explicit Seq the list position is used, so the third map
							// without Seq gets sequence 2.
							ruleClass.getMethod("setSeq", int.class).invoke(rule, i);
						}
						// TrueFilterCondition
						if (ruleMap.containsKey("TrueFilterCondition")) {
							Object trueObj = ruleMap.get("TrueFilterCondition");
							// A value that is not a map, null included, is silently ignored and
							// the condition stays unset.
							if (trueObj instanceof Map) {
								FilterCondition trueFC = buildFilterCondition((Map<String, Object>) trueObj);
								ruleClass.getMethod("setTrueFilterCondition", FilterCondition.class)
										.invoke(rule, trueFC);
							}
						}
						// FalseFilterCondition
						if (ruleMap.containsKey("FalseFilterCondition")) {
							Object falseObj = ruleMap.get("FalseFilterCondition");
							if (falseObj instanceof Map) {
								FilterCondition falseFC = buildFilterCondition((Map<String, Object>) falseObj);
								ruleClass.getMethod("setFalseFilterCondition", FilterCondition.class)
										.invoke(rule, falseFC);
							}
						}
						ruleList.add(rule);
					}
				}
				// The setter is looked up on the field's runtime class; its absence is reported
				// the same way as a missing rule class.
				field.getClass().getMethod("setConditionalFilterRules", List.class).invoke(field, ruleList);
				return null;
			} catch (ClassNotFoundException e) {
				return ResManager.loadKDString("高级过滤条件功能尚未发布，暂不支持设置。",
						"ComplexPropertyService_CFR_1", "bos-designer-ai");
			} catch (NoSuchMethodException e) {
				return ResManager.loadKDString("高级过滤条件功能尚未发布，暂不支持设置。",
						"ComplexPropertyService_CFR_1", "bos-designer-ai");
			} catch (Exception e) {
				return String.format(ResManager.loadKDString("设置高级过滤条件异常: %1$s。",
						"ComplexPropertyService_CFR_2", "bos-designer-ai"), e.getMessage());
			}
		});
	}

	/**
	 * Copies only the recognized keys into a new FilterCondition and ignores the rest. FilterRow
	 * must be a list of maps, and Value and BaseDataIds must be lists. Any other shape fails with
	 * a runtime exception that the caller's generic catch turns into a message.
	 */
	private static FilterCondition buildFilterCondition(Map<String, Object> fcMap) {
		FilterCondition fc = new FilterCondition();
		if (fcMap.containsKey("Filter")) {
			fc.setFilter(toStr(fcMap.get("Filter")));
		}
		if (fcMap.containsKey("ForList")) {
			fc.setForList(toBool(fcMap.get("ForList")));
		}
		if (fcMap.containsKey("FilterRow")) {
			List<Map<String, Object>> rows = (List<Map<String, Object>>) fcMap.get("FilterRow");
			for (Map<String, Object> row : rows) {
				SimpleFilterRow sfr = new SimpleFilterRow();
				if (row.containsKey("FieldName")) {
					sfr.setFieldName(toStr(row.get("FieldName")));
				}
				if (row.containsKey("CompareType")) {
					sfr.setCompareType(toStr(row.get("CompareType")));
				}
				if (row.containsKey("CompareTypeDesc")) {
					sfr.setCompareTypeDesc(toStr(row.get("CompareTypeDesc")));
				}
				if (row.containsKey("Logic")) {
					sfr.setLogic(toStr(row.get("Logic")));
				}
				if (row.containsKey("LeftBracket")) {
					sfr.setLeftBracket(toStr(row.get("LeftBracket")));
				}
				if (row.containsKey("RightBracket")) {
					sfr.setRightBracket(toStr(row.get("RightBracket")));
				}
				if (row.containsKey("Lock")) {
					sfr.setLock(toBool(row.get("Lock")));
				}
				if (row.containsKey("Fixed")) {
					sfr.setFixed(toBool(row.get("Fixed")));
				}
				if (row.containsKey("Value")) {
					// Each raw element is wrapped in its own FilterValue, keeping input order; no
					// type conversion is done on the element.
					List<Object> values = (List<Object>) row.get("Value");
					List<FilterValue> fvList = new ArrayList<>(values.size());
					for (Object v : values) {
						FilterValue fv = new FilterValue();
						fv.setValue(v);
						fvList.add(fv);
					}
					sfr.setValue(fvList);
				}
				if (row.containsKey("BaseDataIds")) {
					List<Object> ids = (List<Object>) row.get("BaseDataIds");
					List<FilterValue> idList = new ArrayList<>(ids.size());
					for (Object id : ids) {
						FilterValue fv = new FilterValue();
						fv.setValue(id);
						idList.add(fv);
					}
					sfr.setBaseDataIds(idList);
				}
				// Rows are appended in input order, which keeps the brackets and logic operators
				// of consecutive rows aligned.
				fc.addFilterRow(sfr);
			}
		}
		return fc;
	}

	/**
	 * Parses the names first, so a malformed JSON array is reported before the field is touched.
	 * The list returned by getRefProps is then cleared and refilled in place; an empty name list
	 * therefore just clears it.
	 */
	public static PropertyResult setRefProps(String formNumber, String elementKey, String refProps) {
		return withField(formNumber, elementKey, "RefProps", (ctx, field) -> {
			List<String> propNames;
			try {
				propNames = parseRefPropNames(refProps);
			} catch (IllegalArgumentException e) {
				return e.getMessage();
			}
			try {
				Method getter = field.getClass().getMethod("getRefProps");
				List<Object> refPropList = (List<Object>) getter.invoke(field);
				// A null list is treated as the field not supporting referenced properties.
				if (refPropList == null) {
					return ResManager.loadKDString("该字段不支持设置引用属性。",
							"ComplexPropertyService_3", "bos-designer-ai");
				}
				refPropList.clear();
				if (!propNames.isEmpty()) {
					// RefProp is loaded by name and built through its String constructor, one
					// instance per parsed name.
					Class<?> refPropClass = Class.forName("kd.bos.entity.property.RefProp");
					Constructor<?> ctor = refPropClass.getConstructor(String.class);
					for (String propName : propNames) {
						refPropList.add(ctor.newInstance(propName));
					}
				}
				return null;
			} catch (NoSuchMethodException e) {
				return ResManager.loadKDString("该字段不支持设置引用属性。",
						"ComplexPropertyService_3", "bos-designer-ai");
			}
		});
	}

	/**
	 * Accepts either a JSON array or a comma-separated string. For example, " a, ,b " gives [a,
	 * b], and [{"Name":"a"},"b",3] gives [a, b] because the number is dropped. Null or blank input
	 * gives an empty list. A JSON parse failure becomes an IllegalArgumentException carrying a
	 * localized message, which setRefProps returns as its result.
	 */
	private static List<String> parseRefPropNames(String input) {
		List<String> result = new ArrayList<>();
		if (input == null) {
			return result;
		}
		String trimmed = input.trim();
		if (trimmed.isEmpty()) {
			return result;
		}
		// A leading bracket is the only signal for JSON, so a comma list whose first name starts
		// with "[" would be parsed as JSON.
		if (trimmed.startsWith("[")) {
			List<?> list;
			try {
				list = SerializationUtils.fromJsonString(trimmed, List.class);
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format(
						ResManager.loadKDString("引用属性 JSON 格式解析失败：%1$s。",
								"ComplexPropertyService_RP_JSON", "bos-designer-ai"),
						e.getMessage()));
			}
			if (list == null) {
				return result;
			}
			for (Object raw : list) {
				String name = extractRefPropName(raw);
				if (name != null && !name.isEmpty()) {
					result.add(name);
				}
			}
			return result;
		}
		for (String propName : trimmed.split(",")) {
			String name = propName.trim();
			if (!name.isEmpty()) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Takes the "Name" key, falling back to "name", or a plain string. It returns the trimmed
	 * name, or null for blanks and other types so the caller can skip them.
	 */
	private static String extractRefPropName(Object raw) {
		if (raw == null) {
			return null;
		}
		if (raw instanceof Map) {
			Map<?, ?> item = (Map<?, ?>) raw;
			Object v = item.get("Name");
			if (v == null) {
				v = item.get("name");
			}
			return v != null && !StringUtils.isBlank(v.toString()) ? v.toString().trim() : null;
		}
		if (raw instanceof String) {
			String s = ((String) raw).trim();
			return s.isEmpty() ? null : s;
		}
		return null;
	}

	public static PropertyResult setDisplayProp(String formNumber, String elementKey, String displayProp) {
		return withField(formNumber, elementKey, "DisplayProp", (ctx, field) -> {
			if (!(field instanceof AbstractBasedataField)) {
				return ResManager.loadKDString("该字段不支持设置显示属性。",
						"ComplexPropertyService_4", "bos-designer-ai");
			}
			// validateDisplayPropValue returns a message when the value is not acceptable for this
			// basedata field; the value is stored untrimmed only after it passes.
			String err = validateDisplayPropValue(displayProp, (AbstractBasedataField<?>) field, ctx);
			if (err != null) {
				return err;
			}
			((AbstractBasedataField<?>) field).setDisplayProp(displayProp);
			return null;
		});
	}

	public static PropertyResult setEditSearchProp(String formNumber, String elementKey,
			String editSearchProp) {
		return withField(formNumber, elementKey, "EditSearchProp", (ctx, field) -> {
			if (!(field instanceof AbstractBasedataField)) {
				return ResManager.loadKDString("该字段不支持设置编辑显示属性。",
						"ComplexPropertyService_ESP_0", "bos-designer-ai");
			}
			// Edit-search differs from display by also rejecting CityField, even though it passes
			// the basedata check.
			if (field instanceof CityField) {
				return ResManager.loadKDString("CityField 不支持设置编辑显示属性。",
						"ComplexPropertyService_ESP_CITY", "bos-designer-ai");
			}
			String err = validateDisplayPropValue(editSearchProp, (AbstractBasedataField<?>) field, ctx);
			if (err != null) {
				return err;
			}
			((AbstractBasedataField<?>) field).setEditSearchProp(editSearchProp);
			return null;
		});
	}

	/**
	 * 查询指定字段可选的列表布局（BaseFormModel 类型单据，basedatafield = 字段的基础资料对象 id）
	 *
	 * @param formNumber  表单编码
	 * @param elementKey  字段标识
	 * @return 列表布局列表（id、number、name）；出错或未找到时返回空列表
	 */
	public static List<Map<String, String>> listRefLayouts(String formNumber, String elementKey) {
		// Any failure along the way leaves the list as it stands, so callers cannot tell "nothing
		// found" from "lookup failed" except by the log.
		List<Map<String, String>> result = new ArrayList<>();
		try {
			MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
			if (ctx == null || ctx.entityMetadata == null) {
				return result;
			}
			Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
			if (field == null) {
				return result;
			}
			String baseEntityId = resolveBaseEntityIdForRefLayout(field);
			if (StringUtils.isBlank(baseEntityId)) {
				return result;
			}
			// Candidate layouts must point to the same basedata entity, must not be that entity's
			// own form, must be BaseFormModel forms, and must have a type other than "2".
			String modelType = "BaseFormModel";
			QFilter[] filters = new QFilter[] {
					new QFilter("basedatafield", "=", baseEntityId),
					new QFilter("id", "!=", baseEntityId),
					new QFilter("modeltype", "=", modelType),
					new QFilter("type", "!=", "2")
			};
			DynamicObject[] formMetas = new DesignerMetaDao().getFormDesignMeta("id,name,number", filters);
			if (formMetas != null) {
				for (DynamicObject formMeta : formMetas) {
					Map<String, String> item = new HashMap<>(4);
					item.put("id", String.valueOf(formMeta.get("id")));
					item.put("number", String.valueOf(formMeta.get("number")));
					Object nameObj = formMeta.get("name");
					// A missing name becomes an empty string, so every item always carries all
					// three keys.
					item.put("name", nameObj != null ? String.valueOf(nameObj) : "");
					result.add(item);
				}
			}
		} catch (Exception e) {
			// Inputs pass through sanitizeLogParam before logging; items collected before an
			// exception are still returned.
			logger.error("listRefLayouts error, formNumber={}, elementKey={}",
					sanitizeLogParam(formNumber), sanitizeLogParam(elementKey), e);
		}
		return result;
	}

	/**
	 * 设置字段的列表布局（引用布局）
	 *
	 * @param formNumber      表单编码
	 * @param elementKey      字段标识
	 * @param refLayoutNumber 列表布局编码（清空时传空字符串或 null）
	 */
	public static PropertyResult setRefLayout(String formNumber, String elementKey, String refLayoutNumber) {
		// Accepts both single and multi basedata fields, then rejects specific subtypes. A blank
		// number clears the layout to an empty string rather than null.
		return withField(formNumber, elementKey, "RefLayout", (ctx, field) -> {
			boolean isAbstractBd = field instanceof AbstractBasedataField;
			boolean isMulBd = field instanceof MulBasedataField;
			if (!isAbstractBd && !isMulBd) {
				return ResManager.loadKDString("该字段不支持设置列表布局。",
						"ComplexPropertyService_RL_0", "bos-designer-ai");
			}
			String unsupportedErr = checkRefLayoutFieldSupport(field);
			if (unsupportedErr != null) {
				return unsupportedErr;
			}
			if (StringUtils.isBlank(refLayoutNumber)) {
				if (isAbstractBd) {
					((AbstractBasedataField<?>) field).setLayoutId("");
				} else {
					((MulBasedataField) field).setLayoutId("");
				}
				return null;
			}
			String baseEntityId = resolveBaseEntityIdForRefLayout(field);
			if (StringUtils.isBlank(baseEntityId)) {
				return ResManager.loadKDString("字段未设置基础资料类型，无法设置列表布局。",
						"ComplexPropertyService_RL_1", "bos-designer-ai");
			}
			String modelType = "BaseFormModel";
			// Uses the same filters as listRefLayouts plus the trimmed number, so only a layout
			// that listing would offer is accepted.
			QFilter[] filters = new QFilter[] {
					new QFilter("basedatafield", "=", baseEntityId),
					new QFilter("id", "!=", baseEntityId),
					new QFilter("modeltype", "=", modelType),
					new QFilter("type", "!=", "2"),
					new QFilter("number", "=", refLayoutNumber.trim())
			};
			DynamicObject[] results = new DesignerMetaDao().getFormDesignMeta("id,number", filters);
			if (results == null || results.length == 0) {
				// The message echoes the caller's original, untrimmed input.
				return String.format(
						ResManager.loadKDString("布局编码 '%1$s' 不是有效的可选列表布局。请确认该布局属于同一基础资料实体、模型类型为 BaseFormModel、非扩展单。",
								"ComplexPropertyService_RL_2", "bos-designer-ai"),
						refLayoutNumber);
			}
			// The layout number, not the form id, is what gets stored through setLayoutId.
			String layoutNumber = refLayoutNumber.trim();
			if (isAbstractBd) {
				((AbstractBasedataField<?>) field).setLayoutId(layoutNumber);
			} else {
				((MulBasedataField) field).setLayoutId(layoutNumber);
			}
			return null;
		});
	}

	/**
	 * UserField and OrgField are tested first and return fixed entity ids, so they take precedence
	 * over the generic branches for any field that matches more than one check. Other field types
	 * return null, which callers treat as "no basedata type".
	 */
	private static String resolveBaseEntityIdForRefLayout(Field<?> field) {
		if (field instanceof UserField) {
			return USER_FIELD_ENTITY_ID;
		}
		if (field instanceof OrgField) {
			return ORG_FIELD_ENTITY_ID;
		}
		if (field instanceof AbstractBasedataField) {
			return ((AbstractBasedataField<?>) field).getBaseEntityId();
		}
		if (field instanceof MulBasedataField) {
			return ((MulBasedataField) field).getBaseEntityId();
		}
		return null;
	}

	/**
	 * GroupField, AssistantField and PeriodField are matched by exact simple class name, so a
	 * subclass with a different name is not rejected here; CityField is matched with instanceof
	 * and so covers subclasses.
	 */
	private static String checkRefLayoutFieldSupport(Field<?> field) {
		String simpleName = field.getClass().getSimpleName();
		if ("GroupField".equals(simpleName)) {
			return ResManager.loadKDString("GroupField 不支持设置列表布局。",
					"ComplexPropertyService_RL_GF", "bos-designer-ai");
		} else if (field instanceof CityField) {
			return ResManager.loadKDString("CityField 不支持设置列表布局。",
					"ComplexPropertyService_RL_CF", "bos-designer-ai");
		} else if ("AssistantField".equals(simpleName)) {
			return ResManager.loadKDString("AssistantField 不支持设置列表布局。",
					"ComplexPropertyService_RL_AF", "bos-designer-ai");
		} else if ("PeriodField".equals(simpleName)) {
			return ResManager.loadKDString("PeriodField 不支持设置列表布局。",
					"ComplexPropertyService_RL_PF", "bos-designer-ai");
		}
		return null;
	}

	/**
	 * 查询可用的组织职能列表
	 *
	 * @return 组织职能列表（每项含 key、name）；出错时返回空列表
	 */
	public static List<Map<String, String>> listOrgFuncs() {
		// Each map from the service may hold several entries, and each entry becomes one key/name
		// item. For example, [{a=X, b=Y}] yields two items.
		List<Map<String, String>> result = new ArrayList<>();
		try {
			List<Map<String, String>> listMap = OrgUnitServiceHelper.getOrgBizSelectorList();
			if (listMap != null) {
				for (Map<String, String> map : listMap) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						Map<String, String> item = new HashMap<>(4);
						item.put("key", entry.getKey());
						item.put("name", entry.getValue());
						result.add(item);
					}
				}
			}
		} catch (Exception e) {
			logger.error("listOrgFuncs error", e);
		}
		return result;
	}

	/**
	 * 设置组织字段的组织职能（OrgFuncs）
	 * 只有 OrgField 支持此属性
	 *
	 * 业务规则：
	 * 如果改变了职能，会重置该字段的过滤方案（OrgViewSchemeProp）
	 *
	 * @param formNumber    表单编码
	 * @param elementKey    字段标识
	 * @param orgFuncsKey   组织职能编码
	 */
	public static PropertyResult setOrgFuncs(String formNumber, String elementKey, String orgFuncsKey) {
		// Only OrgField is accepted. A blank key clears the functions to null and leaves the view
		// scheme untouched.
		return withField(formNumber, elementKey, "OrgFuncs", (ctx, field) -> {
			if (!(field instanceof OrgField)) {
				return ResManager.loadKDString("该字段不是组织字段，无法设置组织职能。",
						"ComplexPropertyService_OF_0", "bos-designer-ai");
			}

			OrgField orgField = (OrgField) field;

			// 清空操作
			if (StringUtils.isBlank(orgFuncsKey)) {
				orgField.setOrgFuncs(null);
				return null;
			}

			String newKey = orgFuncsKey.trim();

			// 校验组织职能是否存在
			List<Map<String, String>> allFuncs = OrgUnitServiceHelper.getOrgBizSelectorList();
			boolean found = false;
			if (allFuncs != null) {
				for (Map<String, String> map : allFuncs) {
					// Existence is checked by exact, case-sensitive key match against the trimmed
					// input.
					if (map.containsKey(newKey)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return String.format(
						ResManager.loadKDString("组织职能编码 '%1$s' 不存在于可选的组织职能列表中。",
								"ComplexPropertyService_OF_1", "bos-designer-ai"),
						orgFuncsKey);
			}

			// 如果改变了职能，重置过滤方案
			String oldKey = orgField.getOrgFuncs();
			// Change detection is case-insensitive and null-tolerant. A field with no previous key
			// always gets a fresh view scheme, while changing "ab" to "AB" keeps the existing one.
			if (!newKey.equalsIgnoreCase(oldKey)) {
				orgField.setOrgViewScheme(new OrgViewSchemeProp());
			}

			// 设置新的职能
			orgField.setOrgFuncs(newKey);
			return null;
		});
	}

/*
 * Edits and lists the complex design-time properties of form fields: organization view schemes,
 * delegation relations between organization fields, assistant data groups, and checks on basedata
 * display property values. Each public method loads a MetaPropertyService.MetaContext for a form
 * number and finds the field by element key. It then either reads options from the org or query
 * services, or changes the field metadata in place. Setters run their logic in a callback passed
 * to withField or withMainEntity; the callback returns a localized error message to reject the
 * change, or null once the change has been applied. List methods never throw: any exception is
 * logged and whatever was collected so far is returned.
 */
/**
 * Stateless holder of static methods; the only shared state is the logger and the display
 * whitelists, which this code only reads.
 */
    // ==================== 显示属性 ====================

    /**
     * Returns the view schemes for the org functions of an OrgField as id/number/name string maps;
     * a form or field that cannot be resolved, or is not an OrgField, yields an empty list.
     */
    public static List<Map<String, String>> listOrgViewSchemes(String formNumber, String elementKey) {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null || ctx.entityMetadata == null) {
                return result;
            }
            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (!(field instanceof OrgField)) {
                return result;
            }
            OrgField orgField = (OrgField) field;
            String orgFuncs = orgField.getOrgFuncs();
            // Schemes are offered per org function string, so the candidate list changes whenever
            // the field's OrgFuncs changes.
            List<Map<String, Object>> schemes = OrgUnitServiceHelper.getViewSchemaByType(orgFuncs);
            if (schemes != null) {
                for (Map<String, Object> scheme : schemes) {
                    Map<String, String> item = new HashMap<>(4);
                    item.put("id", String.valueOf(scheme.get("id")));
                    item.put("number", String.valueOf(scheme.get("number")));
                    Object nameObj = scheme.get("name");
                    // A missing name becomes an empty string so callers always get a non-null
                    // name, while id and number go through String.valueOf.
                    item.put("name", nameObj != null ? String.valueOf(nameObj) : "");
                    result.add(item);
                }
            }
        } catch (Exception e) {
            // The exception is swallowed after logging, so callers cannot tell a failure from a
            // field that has no schemes.
            logger.error("listOrgViewSchemes error, formNumber={}, elementKey={}",
                    sanitizeLogParam(formNumber), sanitizeLogParam(elementKey), e);
        }
        return result;
    }

    /**
     * Sets the view scheme of an OrgField by scheme number and checks it against the schemes of
     * the field's current org functions; a blank number resets the field to an empty
     * OrgViewSchemeProp.
     */
    public static PropertyResult setOrgViewScheme(String formNumber, String elementKey, String viewSchemeNumber) {
        return withField(formNumber, elementKey, "OrgViewScheme", (ctx, field) -> {
            if (!(field instanceof OrgField)) {
                return ResManager.loadKDString("该字段不是组织字段，无法设置视图方案。",
                        "ComplexPropertyService_OVS_0", "bos-designer-ai");
            }
            OrgField orgField = (OrgField) field;
            if (StringUtils.isBlank(viewSchemeNumber)) {
                orgField.setOrgViewScheme(new OrgViewSchemeProp());
                return null;
            }
            String orgFuncs = orgField.getOrgFuncs();
            // OrgFuncs is required only when setting a scheme, because the clearing path above
            // returns before this check.
            if (StringUtils.isBlank(orgFuncs)) {
                return ResManager.loadKDString("组织字段未设置组织职能，无法设置视图方案。请先设置 OrgFuncs。",
                        "ComplexPropertyService_OVS_1", "bos-designer-ai");
            }
            List<Map<String, Object>> schemes = OrgUnitServiceHelper.getViewSchemaByType(orgFuncs);
            Map<String, Object> matched = null;
            // The number is trimmed for matching, so " 01 " matches a scheme numbered "01", while
            // the error message shows the value as given.
            String trimmedNumber = viewSchemeNumber.trim();
            if (schemes != null) {
                for (Map<String, Object> scheme : schemes) {
                    // Scheme numbers are compared as strings and case-sensitively; the first
                    // matching scheme wins.
                    if (trimmedNumber.equals(String.valueOf(scheme.get("number")))) {
                        matched = scheme;
                        break;
                    }
                }
            }
            if (matched == null) {
                return String.format(ResManager.loadKDString(
                        "视图方案编码 '%1$s' 不存在于当前组织职能 '%2$s' 的可选视图方案列表中。",
                        "ComplexPropertyService_OVS_2", "bos-designer-ai"), viewSchemeNumber, orgFuncs);
            }
            // A new prop is built from the matched scheme, so id, number and name always come from
            // the service rather than from the caller.
            OrgViewSchemeProp prop = new OrgViewSchemeProp();
            prop.setNumber(String.valueOf(matched.get("number")));
            prop.setName(String.valueOf(matched.get("name")));
            prop.setId(String.valueOf(matched.get("id")));
            orgField.setOrgViewScheme(prop);
            return null;
        });
    }

    // ==================== 委托关系 (OrgRelation) ====================

    public static PropertyResult setOrgRelation(String formNumber, String elementKey, Map<String, Object> relationData) {
        // Sets or clears the single delegation relation of an organization field on a bill entity,
        // then rebuilds the entity-level relation list from all organization fields. relationData
        // carries Type, Org and Direct maps; a null or empty map clears the relation.
        return withMainEntity(formNumber, ResManager.loadKDString("委托关系",
                        "ComplexPropertyService_OR_0", "bos-designer-ai"),
                (ctx, mainEntity) -> {
            if (!(mainEntity instanceof BillEntity)) {
                return ResManager.loadKDString("主实体不是单据实体，无法设置委托关系。",
                        "ComplexPropertyService_OR_1", "bos-designer-ai");
            }
            BillEntity billEntity = (BillEntity) mainEntity;

            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (field == null) {
                return String.format(ResManager.loadKDString("未找到字段: %1$s。",
                                "ComplexPropertyService_13", "bos-designer-ai"), elementKey);
            }
            if (!(field instanceof OrgField)) {
                return ResManager.loadKDString("该字段不是组织字段，无法设置委托关系。",
                        "ComplexPropertyService_OR_2", "bos-designer-ai");
            }
            OrgField orgField = (OrgField) field;

            // Clearing runs before the main-organization check, so a relation can always be
            // removed, even from the main business organization field.
            if (relationData == null || relationData.isEmpty()) {
                orgField.setOrgRelation(null);
                rebuildEntityOrgRelationList(ctx.entityMetadata, billEntity);
                return null;
            }

            // ---- 校验：不能关联主业务组织 ----
            String mainOrgKey = getMainOrgKey(ctx.entityMetadata, billEntity);
            // The comparison ignores case, so element key "Org" is rejected when the main org key
            // is "org".
            if (StringUtils.isNotBlank(mainOrgKey) && mainOrgKey.equalsIgnoreCase(elementKey)) {
                return String.format(ResManager.loadKDString(
                                "主业务组织 %1$s 不允许配置委托关系。",
                                "ComplexPropertyService_ORL_5", "bos-designer-ai"),
                        elementKey);
            }

            // These are unchecked casts: a value under Type, Org or Direct that is not a map
            // throws ClassCastException out of the callback.
            Map<String, Object> typeMap = (Map<String, Object>) relationData.get("Type");
            Map<String, Object> orgMap = (Map<String, Object>) relationData.get("Org");
            Map<String, Object> directMap = (Map<String, Object>) relationData.get("Direct");

            // Required parts are checked in the order Type, Direct, Org, so only the first missing
            // one is reported.
            if (typeMap == null || typeMap.isEmpty()) {
                return ResManager.loadKDString("请选择业务协作类型。",
                        "ComplexPropertyService_OR_3", "bos-designer-ai");
            }
            if (directMap == null || directMap.isEmpty()) {
                return ResManager.loadKDString("请选择业务协作关系方向。",
                        "ComplexPropertyService_OR_4", "bos-designer-ai");
            }
            if (orgMap == null || orgMap.isEmpty()) {
                return ResManager.loadKDString("请选择关联组织字段。",
                        "ComplexPropertyService_OR_5", "bos-designer-ai");
            }

            String directIndex = toStr(directMap.get("Index"));
            // The direction Index must be exactly "toorg" or "fromorg"; the check is
            // case-sensitive, so "ToOrg" is refused.
            if (!"toorg".equals(directIndex) && !"fromorg".equals(directIndex)) {
                return ResManager.loadKDString("协作方向编码必须为 'toorg' 或 'fromorg'。",
                        "ComplexPropertyService_ORL_7", "bos-designer-ai");
            }

            Map<String, OrgField> orgFieldMap = buildOrgFieldMap(ctx.entityMetadata);
            // ---- 校验目标组织字段有效性 ----
            String targetKey = resolveOrgFieldKey(orgMap, orgFieldMap, ctx.entityMetadata);
            if (targetKey == null) {
                // The error names the Org Id when it is not blank and falls back to its Number
                // otherwise.
                String hint = StringUtils.isNotBlank(toStr(orgMap.get("Id")))
                        ? toStr(orgMap.get("Id"))
                        : toStr(orgMap.get("Number"));
                return String.format(ResManager.loadKDString(
                                "关联组织字段不存在: %1$s。",
                                "ComplexPropertyService_ORL_8", "bos-designer-ai"),
                        hint);
            }

            // ---- 校验目标组织不能等于源字段 ----
            if (elementKey.equalsIgnoreCase(targetKey)) {
                return String.format(ResManager.loadKDString(
                                "源组织字段 %1$s 不能与关联组织字段 %2$s 相同。",
                                "ComplexPropertyService_ORL_9", "bos-designer-ai"),
                        elementKey, targetKey);
            }

            // ---- 校验目标组织未反向关联本字段 ----
            OrgField targetField = orgFieldMap.get(targetKey.toLowerCase());
            // The target field is looked up by its lowercased key, and the reverse-relation check
            // runs only when that lookup finds it.
            if (targetField != null) {
                List<OrgRelationItem> targetRelations = targetField.getOrgRelation();
                if (targetRelations != null && !targetRelations.isEmpty()) {
                    // Only the target's first relation is inspected, which matches the
                    // one-relation-per-field list written below. For example, if field b already
                    // delegates to org number "a" and field a now targets b, the change is
                    // rejected as mutual delegation.
                    OrgRelationItem existRel = targetRelations.get(0);
                    if (existRel.getOrg() != null && elementKey.equalsIgnoreCase(existRel.getOrg().getNumber())) {
                        // Display names fall back to the field keys when a field has no name.
                        String tgtName = targetField.getName() != null ? targetField.getName().toString() : targetKey;
                        String srcName = orgField.getName() != null ? orgField.getName().toString() : elementKey;
                        return String.format(ResManager.loadKDString(
                                        "%1$s(%2$s) 中已配 %3$s(%4$s) 的委托关系，禁止组织相互配置委托关系。",
                                        "ComplexPropertyService_ORL_12", "bos-designer-ai"),
                                tgtName, targetKey, srcName, elementKey);
                    }
                }
            }

            // ---- 配置完整性校验通过后，再补全显示关联信息 ----
            ensureDirectDisplay(directMap);
            ensureOrgInfo(orgMap, orgFieldMap, ctx.entityMetadata);

            OrgRelationItem item = new OrgRelationItem();
            item.setType(buildRelationType(typeMap));
            item.setOrg(buildRelationOrg(orgMap));
            item.setDirect(buildRelationDirect(directMap));

            // The field always ends up with a one-element list, which replaces any earlier
            // relation instead of adding to it.
            List<OrgRelationItem> fieldRelation = new ArrayList<>();
            fieldRelation.add(item);
            orgField.setOrgRelation(fieldRelation);

            // The entity-level list is rebuilt after every set or clear, so it always mirrors the
            // relations held on the fields.
            rebuildEntityOrgRelationList(ctx.entityMetadata, billEntity);
            return null;
        });
    }

    /**
     * 从实体所有 OrgField 重建 BillEntity.OrgRelationConfigList
     */
    private static void rebuildEntityOrgRelationList(EntityMetadata entityMetadata, BillEntity billEntity) {
        // Walks every organization field and builds one config from the first relation of each
        // field that has one; fields without relations contribute nothing.
        Map<String, OrgField> orgFieldMap = buildOrgFieldMap(entityMetadata);
        List<OrgRelationConfig> entityLevelList = new ArrayList<>();
        for (OrgField orgField : orgFieldMap.values()) {
            List<OrgRelationItem> relations = orgField.getOrgRelation();
            if (relations != null && !relations.isEmpty()) {
                entityLevelList.add(buildConfigFromFieldRelation(relations.get(0), orgField));
            }
        }
        // An empty result is stored as null rather than as an empty list, so removing the last
        // relation removes the entity-level config entirely.
        billEntity.setOrgRelationConfigList(entityLevelList.isEmpty() ? null : entityLevelList);
    }

    // ==================== 辅助资料类型 ====================

    public static List<Map<String, String>> listAsstTypes(String formNumber, String elementKey) {
        // Lists the assistant data groups that an AssistantField can use, as id/number/name maps,
        // restricted to children of the parent field's group when a parent assistant field is set.
        List<Map<String, String>> result = new ArrayList<>();
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null || ctx.entityMetadata == null) {
                return result;
            }
            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (!(field instanceof AssistantField)) {
                return result;
            }
            AssistantField asstField = (AssistantField) field;
            QFilter[] filters = null;
            String asstParentId = asstField.getAsstParentId();
            if (StringUtils.isNotBlank(asstParentId)) {
                EntityItem<?> parentItem = ctx.entityMetadata.getItemById(asstParentId);
                // The parent filter applies only when the parent item is itself an AssistantField
                // with a non-blank type id that parses as a long. For example, "1234" filters on
                // parent = 1234L; otherwise filters stays null and all groups are queried.
                if (parentItem instanceof AssistantField) {
                    String parentTypeId = ((AssistantField) parentItem).getAsstTypeId();
                    if (StringUtils.isNotBlank(parentTypeId)) {
                        try {
                            Long parentGroupId = Long.valueOf(parentTypeId);
                            filters = new QFilter[] { new QFilter("parent", "=", parentGroupId) };
                        } catch (NumberFormatException e) {
                            // Not a numeric ID, skip parent filter
                            logger.debug("listAsstTypes: invalid parentTypeId={}, skip parent filter", parentTypeId);
                        }
                    }
                }
            }
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "bos_assistantdatagroup",
                    "id,number,name",
                    filters);
            if (coll != null) {
                for (DynamicObject obj : coll) {
                    Map<String, String> item = new HashMap<>(4);
                    item.put("id", obj.getString("id"));
                    item.put("number", obj.getString("number"));
                    String name = obj.getString("name");
                    // Null group names become empty strings so every map has a non-null name.
                    item.put("name", name != null ? name : "");
                    result.add(item);
                }
            }
        } catch (Exception e) {
            logger.error("listAsstTypes error, formNumber={}, elementKey={}",
                    sanitizeLogParam(formNumber), sanitizeLogParam(elementKey), e);
        }
        return result;
    }

    /**
     * Sets the assistant data group of an AssistantField by group id and copies the group's number
     * and business cloud number; a blank id clears all three values to null.
     */
    public static PropertyResult setAsstTypeId(String formNumber, String elementKey, String asstTypeId) {
        return withField(formNumber, elementKey, "AsstTypeId", (ctx, field) -> {
            if (!(field instanceof AssistantField)) {
                return ResManager.loadKDString("该字段不是辅助资料字段，无法设置辅助资料类型。",
                        "ComplexPropertyService_AT_0", "bos-designer-ai");
            }
            AssistantField asstField = (AssistantField) field;
            if (StringUtils.isBlank(asstTypeId)) {
                asstField.setAsstTypeId(null);
                asstField.setAsstTypeNumber(null);
                asstField.setAsstCloudNumber(null);
                return null;
            }
            String newId = asstTypeId.trim();
            // 不修改
            String oldId = asstField.getAsstTypeId();
            // An unchanged id returns early without a query, so in that case the stored number and
            // cloud number are not refreshed.
            if (newId.equals(oldId)) {
                return null;
            }
            // Looks the group up by the trimmed id; an empty result rejects the change and reports
            // the id as the caller gave it.
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "bos_assistantdatagroup",
                    "id,number,name,fbizcloudid.number",
                    new QFilter[] {new QFilter("id", "=", newId)});
            if (coll == null || coll.isEmpty()) {
                return String.format(ResManager.loadKDString("辅助资料分组不存在: %1$s。",
                        "ComplexPropertyService_AT_1", "bos-designer-ai"), asstTypeId);
            }
            DynamicObject group = coll.get(0);
            asstField.setAsstTypeId(newId);
            asstField.setAsstTypeNumber(group.getString("number"));

            String cloudNumber = group.getString("fbizcloudid.number");
            // A missing cloud number is stored as an empty string, unlike the clearing path above,
            // which stores null.
            asstField.setAsstCloudNumber(cloudNumber != null ? cloudNumber : "");
            return null;
        });
    }

    // ==================== 显示属性 ====================

    /**
     * 校验显示属性值是否合法
     * <p>
     * 规则：
     * 1. 单个字段：必须在基础字段白名单中（根据字段类型和对应树型模板动态扩展）；
     * 2. 组合字段：只支持 number 和 name 的组合。
     */
    private static String validateDisplayPropValue(String value, AbstractBasedataField<?> bdField, MetaPropertyService.MetaContext ctx) {
        // Blank values are rejected first, before any whitelist is built.
        if (StringUtils.isBlank(value)) {
            return ResManager.loadKDString("显示属性值不能为空。",
                    "ComplexPropertyService_DP_0", "bos-designer-ai");
        }

        // 根据字段子类类型和基础实体ID动态构建当前字段允许的单个属性集合
        Set<String> allowedSingleFields = new HashSet<>(BASE_DISPLAY_FIELDS);
        String baseEntityId = bdField.getBaseEntityId();
        // Organization fields and the two listed base entity ids get the org names; otherwise
        // assistant fields, or bases that inherit the tree template, get the tree names. The
        // branches are exclusive, so a field never gets both sets, and isBaseTreeTpl's query runs
        // only for fields that are neither organization nor assistant fields.
        if (bdField instanceof OrgField
                || BOS_ORG_ID.equals(baseEntityId)
                || BOS_ADMIN_ORG_ID.equals(baseEntityId)) {
            allowedSingleFields.addAll(ORG_DISPLAY_FIELDS);
        } else if (bdField instanceof AssistantField) {
            allowedSingleFields.addAll(TREE_DISPLAY_FIELDS);
        } else if (isBaseTreeTpl(baseEntityId)) {
            allowedSingleFields.addAll(TREE_DISPLAY_FIELDS);
        }

        // 单个字段校验
        if (allowedSingleFields.contains(value)) {
            return null;
        }

        // 括号组合格式校验：field1(field2)
        if (value.endsWith(")")) {
            int parenIdx = value.indexOf('(');
            if (parenIdx > 0) {
                String field1 = value.substring(0, parenIdx);
                // 去掉末尾的右括号
                String field2 = value.substring(parenIdx + 1, value.length() - 1);
                return validateComboFields(field1, field2);
            }
        }
        // 分隔符组合格式校验
        for (String conn : DISPLAY_PROP_CONNECTORS) {
            // Each separator needs a non-empty part on both sides. With "name_number", "," and " "
            // are absent and "_" sits at index 4, which gives "name" and "number", and the value
            // is accepted.
            int idx = value.indexOf(conn);
            if (idx > 0 && idx < value.length() - 1) {
                String field1 = value.substring(0, idx);
                String field2 = value.substring(idx + conn.length());
                if (isValidCombo(field1, field2)) {
                    return null;
                }
            }
        }

        // The error lists this field's allowed single names, so its content depends on the field
        // type.
        return String.format(ResManager.loadKDString("显示属性值 '%1$s' 不合法。允许的单字段: %2$s；组合字段仅支持 number 和 name 的组合（用逗号/空格/下划线/斜杠/括号连接）。",
                        "ComplexPropertyService_DP_1", "bos-designer-ai"),
                value, allowedSingleFields);
    }

    /**
     * 校验组合字段的两个部分（括号/分隔符格式）
     */
    private static String validateComboFields(String field1, String field2) {
        if (isValidCombo(field1, field2)) {
            return null;
        }
        return String.format(ResManager.loadKDString("组合显示属性仅支持 number 和 name 的组合，当前为 '%1$s' 和 '%2$s'。",
                        "ComplexPropertyService_DP_3", "bos-designer-ai"), field1, field2);
    }

    /**
     * Accepts exactly the pair number and name, in either order and case-sensitively; a pair such
     * as number and number is refused.
     */
    private static boolean isValidCombo(String field1, String field2) {
        return ("number".equals(field1) && "name".equals(field2))
                || ("name".equals(field1) && "number".equals(field2));
    }

    /**
     * 判断 formMeta 的 inheritPath 是否包含基础资料树型模板
     * {@code b0d31cea000001ac}
     */
    private static boolean isBaseTreeTpl(String baseEntityId) {
        // Blank ids skip the query and count as not tree-based.
        if (StringUtils.isBlank(baseEntityId)) {
            return false;
        }
        try {
            DynamicObject obj = QueryServiceHelper.queryOne(
                    "bos_formmeta", "inheritpath",
                    new QFilter[]{new QFilter("id", "=", baseEntityId)});
            if (obj != null) {
                String inheritPath = obj.getString("inheritpath");
                if (StringUtils.isNotBlank(inheritPath)) {
                    // inheritpath is read as a comma-separated list with each entry trimmed, so
                    // "x, b0d31cea000001ac" matches.
                    for (String path : inheritPath.split(",")) {
                        if (BASE_TREE_TPL_ID.equals(path.trim())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Query failures are logged without the exception and treated as not tree-based, so
            // the field simply gets no tree display names.
            logger.warn("isBaseTreeTpl check failed for baseEntityId={}", sanitizeLogParam(baseEntityId));
        }
        return false;
    }

/*
 * Applies designer edits to metadata properties that need more than a plain value copy: summary
 * targets, formulas, date ranges, flex types, multi-class item lists, address zones, collapse
 * summaries and form-level JS plugins. Each method passes a callback and the property name to
 * withField, withControl or withFormAp. The callback checks the element's type, validates the
 * input and writes the metadata, then returns null on success or a localized message. The icon and
 * raw setters instead build a one-entry map for MetaPropertyService.setProperties. Several setters
 * validate all input before changing anything, so a rejected request leaves the current value in
 * place.
 */
/**
 * Holds only static setters and no fields; each method works on its arguments and on the context
 * handed to its callback.
 */
    // -----------------------------------------------------------------------
// 汇总 / 计算字段 / 比较类型 / 可选时间范围
// -----------------------------------------------------------------------

    public static PropertyResult setSummaryToField(String formNumber, String elementKey,
                                                   String summaryToFieldId) {
        // Works by reflection, so any field class that exposes getSummaryToField and
        // setSummaryToField is accepted. The first missing method lands in the catch below and
        // returns the unsupported message.
        return withField(formNumber, elementKey, "SummaryToField", (ctx, field) -> {
            try {
                Method getter = field.getClass()
                        .getMethod("getSummaryToField");
                Object existing = getter.invoke(field);
                Class<?> summaryClass = Class.forName("kd.bos.entity.SummaryToField");
                Object summaryObj;
                // Reusing the existing object keeps its other settings; a new one is built only
                // when the field has none yet.
                if (existing != null) {
                    summaryObj = existing;
                } else {
                    summaryObj = summaryClass.getDeclaredConstructor().newInstance();
                }
                summaryClass.getMethod("setFieldId", String.class)
                        .invoke(summaryObj, summaryToFieldId);
                // 同步 Key/Name（找不到目标字段时保持不变）
                Object targetItem = ctx.entityMetadata.getItemById(summaryToFieldId);
                Field<?> targetField = targetItem instanceof Field ? (Field<?>) targetItem : null;
                // The target field is looked up by its id. When nothing matches, only FieldId
                // changes and the earlier FieldKey and FieldName stay as they were.
                if (targetField != null) {
                    summaryClass.getMethod("setFieldKey", String.class)
                            .invoke(summaryObj, targetField.getKey());
                    summaryClass.getMethod("setFieldName", String.class)
                            .invoke(summaryObj, targetField.getFieldName());
                }
                Method setter = field.getClass()
                        .getMethod("setSummaryToField", summaryClass);
                // The setter is called even when the existing object was changed in place, so the
                // field always receives the object explicitly.
                setter.invoke(field, summaryObj);
                return null;
            } catch (NoSuchMethodException e) {
                return ResManager.loadKDString("该字段不支持设置汇总至字段。",
                        "ComplexPropertyService_5", "bos-designer-ai");
            }
        });
    }

    public static PropertyResult setCompareTypeConfig(String formNumber, String elementKey,
                                                      Map<String, Object> config) {
        return withField(formNumber, elementKey, "CompareTypeConfig", (ctx, field) -> {
            try {
                // 仅检查字段是否支持 setCompareTypeConfig。
                field.getClass().getMethod("setCompareTypeConfig",
                        Class.forName("kd.bos.metadata.entity.commonfield.CompareTypeConfig"));
                // 暂不支持此深度类型的反射构造，提示调用方改用 setProperties 传 Map。
                return ResManager.loadKDString("CompareTypeConfig 需要通过序列化器构建，建议直接使用 setProperties 传入 Map。",
                        "ComplexPropertyService_6", "bos-designer-ai");
            } catch (Exception e) {
                // A missing CompareTypeConfig class or a field class without the setter ends here,
                // with the exception's message inserted into the text.
                return String.format(ResManager.loadKDString("设置自定义比较符失败: %1$s。",
                        "ComplexPropertyService_7", "bos-designer-ai"), e.getMessage());
            }
        });
    }

    public static PropertyResult setFormula(String formNumber, String elementKey,
                                            String formula) {
        return withField(formNumber, elementKey, "Formula", (ctx, field) -> {

            // Only calculated fields carry a formula, so any other field type is rejected before
            // the expression is examined.
            if (!(field instanceof FormulaField)) {
                return ResManager.loadKDString("该字段不是计算字段类型，无法设置公式。",
                        "ComplexPropertyService_FM_0", "bos-designer-ai");
            }
            FormulaField formulaField = (FormulaField) field;

            // 空 / 全空白 → 拒绝
            if (StringUtils.isBlank(formula)) {
                return ResManager.loadKDString("表达式不能为空。",
                        "ComplexPropertyService_FM_2", "bos-designer-ai");
            }

            // 修剪两端空白后再校验和保存。
            String expression = formula.trim();

            // 语法校验，解析抛出异常时返回错误信息。
            try {
                // Parsing only checks syntax and its result is not kept; the trimmed text is what
                // gets stored. For example, "  a + b " is parsed and saved as "a + b".
                FormulaEngine.parseFormula(expression);
            } catch (Exception e) {
                return String.format(ResManager.loadKDString(
                                "表达式有误：%1$s。", "ComplexPropertyService_FM_1", "bos-designer-ai"),
                        e.getMessage());
            }

            // Reached only when parsing succeeded, so a bad expression never replaces the current
            // formula.
            formulaField.setFormula(expression);
            return null;
        });
    }

    public static PropertyResult setSelectableRange(String formNumber, String elementKey,
                                                    Map<String, Object> rangeData) {
        return withField(formNumber, elementKey, "SelectableRange", (ctx, field) -> {
            if (!(field instanceof DateTimeField)) {
                return ResManager.loadKDString("该字段不是日期类型，无法设置可选范围。",
                        "ComplexPropertyService_SR_0", "bos-designer-ai");
            }
            DateTimeField dtField = (DateTimeField) field;
            // 只识别 MinDate / MaxDate，其它键忽略；未传入范围时清空。
            if (rangeData == null || rangeData.isEmpty()) {
                // Both bounds are reset to empty strings rather than null.
                dtField.setMinDate("");
                dtField.setMaxDate("");
                return null;
            }
            // The two keys are handled independently: a map holding only MaxDate changes the upper
            // bound and leaves MinDate as it was.
            if (rangeData.containsKey("MinDate")) {
                dtField.setMinDate(toStr(rangeData.get("MinDate")));
            }
            if (rangeData.containsKey("MaxDate")) {
                dtField.setMaxDate(toStr(rangeData.get("MaxDate")));
            }
            return null;
        });
    }

// -----------------------------------------------------------------------
// 弹性域 / 基础资料属性 / 多类别 / 地址区域 / 图标 / 任意 Prop
// -----------------------------------------------------------------------

    /**
     * 设置弹性域字段的弹性域类型，不指定关联基础资料字段。
     */
    public static PropertyResult setFlexType(String formNumber, String elementKey, String flexTypeId) {
        // Passes null as the reference key, so a type change leaves RefBaseFieldId alone, while
        // clearing the type still empties it.
        return setFlexType(formNumber, elementKey, flexTypeId, null);
    }

    /**
     * 设置弹性域字段的弹性域类型。
     * <ul>
     *   <li>{@code flexTypeId}：弹性域类型的整数 ID；null、空串或 "0" 时清空类型与关联字段。</li>
     *   <li>{@code refBaseFieldKey}（选填）：关联字段 Key，该字段须为基础资料字段；
     *       类型发生变化时，将其 Id 写入 {@code RefBaseFieldId}。</li>
     * </ul>
     */
    public static PropertyResult setFlexType(String formNumber, String elementKey,
                                             String flexTypeId, String refBaseFieldKey) {
        return withField(formNumber, elementKey, "FlexType", (ctx, field) -> {
            if (!(field instanceof FlexField)) {
                return ResManager.loadKDString("该字段不是弹性域类型，无法设置弹性域类型。",
                        "ComplexPropertyService_FT_0", "bos-designer-ai");
            }
            FlexField flexField = (FlexField) field;

            // flexTypeId: null/空串/"0" 视为清空
            if (StringUtils.isBlank(flexTypeId) || "0".equals(flexTypeId.trim())) {
                // The "0" test runs on trimmed text, so " 0 " also clears the type. The cleared
                // state is type 0 with an empty RefBaseFieldId.
                flexField.setFlexType(0);
                flexField.setRefBaseFieldId("");
                return null;
            }

            int typeId;
            try {
                // Trimmed before parsing, so " 12 " becomes 12. Text such as "12a", or a number
                // outside int range, returns the message quoting the raw input.
                typeId = Integer.parseInt(flexTypeId.trim());
            } catch (NumberFormatException e) {
                return String.format(ResManager.loadKDString("弹性域类型 ID 必须为整数: %1$s。",
                                "ComplexPropertyService_FT_1", "bos-designer-ai"),
                        flexTypeId);
            }
            // The old type is read before the new one is written, so the change test below can
            // compare them.
            int oldType = flexField.getFlexType();
            // The type is stored before the reference checks. An unknown or non-basedata
            // refBaseFieldKey therefore returns an error after the type has already changed.
            flexField.setFlexType(typeId);

            // 仅在弹性域类型真正发生变化且指定了 refBaseFieldKey 时，更新 refBaseFieldId
            if (typeId != oldType && StringUtils.isNotBlank(refBaseFieldKey)) {
                // Example: old type 5 and new type 5 keep RefBaseFieldId even when a key is given,
                // while old 5 and new 7 with a key write that field's Id.
                Field<?> refField = ctx.entityMetadata.getFieldByKey(refBaseFieldKey.trim());
                if (refField == null) {
                    return String.format(ResManager.loadKDString("未找到关联基础资料字段: %1$s。",
                                    "ComplexPropertyService_FT_2", "bos-designer-ai"),
                            refBaseFieldKey);
                }
                if (!(refField instanceof BasedataField)) {
                    return String.format(ResManager.loadKDString("关联字段 %1$s 不是基础资料字段。",
                                    "ComplexPropertyService_FT_3", "bos-designer-ai"),
                            refBaseFieldKey);
                }
                // The field's Id is stored, not the key that was passed in.
                flexField.setRefBaseFieldId(refField.getId());
            }
            return null;
        });
    }

    /**
     * 设置基础资料属性字段的显示属性，空白时置为空串。
     */
    public static PropertyResult setRefDisplayProp(String formNumber, String elementKey,
                                                   String refDisplayProp) {
        return withField(formNumber, elementKey, "RefDisplayProp", (ctx, field) -> {
            if (!(field instanceof BasedataPropField)) {
                return ResManager.loadKDString("该字段不是基础资料属性字段，无法设置显示属性。",
                        "ComplexPropertyService_RDP_0", "bos-designer-ai");
            }
            BasedataPropField bdField = (BasedataPropField) field;
            // Blank input becomes an empty string, and any other text is stored trimmed.
            bdField.setRefDisplayProp(
                    StringUtils.isBlank(refDisplayProp) ? "" : refDisplayProp.trim());
            return null;
        });
    }

    /**
     * 设置多类别基础资料字段的基础资料类列表。
     */
    public static PropertyResult setItemClassType(String formNumber, String elementKey,
                                                  List<Map<String, Object>> items) {
        return withField(formNumber, elementKey, "ItemTypes", (ctx, field) -> {
            // Casting through Object lets the generic Field<?> be tested against and cast to
            // ItemClassTypeField, which the compiler may reject when the two types are not related
            // by inheritance.
            if (!((Object) field instanceof ItemClassTypeField)) {
                return ResManager.loadKDString("该字段不是多类别基础资料类型字段，无法设置类型列表。",
                        "ComplexPropertyService_ICT_0", "bos-designer-ai");
            }
            ItemClassTypeField ictField = (ItemClassTypeField) (Object) field;
            // Entries go into a separate list first. The field's own list is touched only after
            // every entry passes validation, so an error leaves it unchanged.
            List<ItemClass> itemClasses = new ArrayList<>(items == null ? 0 : items.size());
            if (items != null && !items.isEmpty()) {
                Set<String> seen = new HashSet<>(items.size());
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> m = items.get(i);
                    String baseEntityId = toStr(m.get("BaseEntityId"));
                    // Positions in the message are one-based: a blank id in the first map is
                    // reported as item 1.
                    if (StringUtils.isBlank(baseEntityId)) {
                        return String.format(ResManager.loadKDString("第 %1$s 项的 BaseEntityId 不能为空。",
                                "ComplexPropertyService_ICT_1", "bos-designer-ai"),
                                String.valueOf(i + 1));
                    }
                    // Set.add returns false for an id already seen, so the second of two equal
                    // BaseEntityId values aborts the whole call.
                    if (!seen.add(baseEntityId)) {
                        return String.format(ResManager.loadKDString("BaseEntityId '%1$s' 重复。",
                                "ComplexPropertyService_ICT_2", "bos-designer-ai"),
                                baseEntityId);
                    }
                    ItemClass ic = new ItemClass();
                    ic.setBaseEntityId(baseEntityId);
                    // Caption is optional; without the key the ItemClass keeps whatever caption it
                    // was built with.
                    if (m.containsKey("Caption")) {
                        ic.setCaption(new LocaleString(toStr(m.get("Caption"))));
                    }
                    itemClasses.add(ic);
                }
            }
            // The list is cleared and refilled in place rather than replaced, so a null or empty
            // items list leaves the field with no item classes.
            ictField.getItemTypes().clear();
            ictField.getItemTypes().addAll(itemClasses);
            return null;
        });
    }

    /**
     * 设置地址字段的区域字段。
     */
    public static PropertyResult setZoneField(String formNumber, String elementKey,
                                              String zoneField) {
        return withField(formNumber, elementKey, "ZoneField", (ctx, field) -> {
            if (!((Object) field instanceof AddressField)) {
                return ResManager.loadKDString("该字段不是地址字段，无法设置区域字段。",
                        "ComplexPropertyService_ZF_0", "bos-designer-ai");
            }
            AddressField af = (AddressField) (Object) field;
            // Unlike the other string setters here, blank input is stored as null, and non-blank
            // text is kept untrimmed.
            af.setZoneField(StringUtils.isBlank(zoneField) ? null : zoneField);
            return null;
        });
    }

    /**
     * 通过 MetaPropertyService.setProperties 设置图标类文本属性，值为 null 时写入空串。
     */
    public static PropertyResult setImageIconProperty(String formNumber, String elementKey,
                                                      String propertyName, String value) {
        Map<String, Object> props = new HashMap<>();
        // A null value is replaced by an empty string before the call is delegated.
        props.put(propertyName, value != null ? value : "");
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    /**
     * 按属性名直接写入任意属性值。
     */
    public static PropertyResult setRawProperty(String formNumber, String elementKey,
                                                String propertyName, Object value) {
        Map<String, Object> props = new HashMap<>();
        // No type or null handling happens here; the value goes into the map exactly as given.
        props.put(propertyName, value);
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    public static PropertyResult setJSPlugins(String formNumber, List<Map<String, Object>> plugins) {
        // 表单级（非控件级）属性，写入 FormAp。
        return withFormAp(formNumber, "JSPlugins", (ctx, formAp) -> {
            formAp.setJsPlugins(parsePlugins(plugins));
            return null;
        });
    }

// -----------------------------------------------------------------------
// 折叠摘要
// -----------------------------------------------------------------------


    public static PropertyResult setCollapFields(String formNumber, String elementKey,
                                                 List<Map<String, Object>> items) {
        return withControl(formNumber, elementKey, "CollapFields", (ctx, controlAp) -> {
            // The same Object cast as above lets the control be tested for ContainerAp, whose
            // collapse list is the only place these entries can go.
            if (!((Object) controlAp instanceof ContainerAp)) {
                return ResManager.loadKDString("该控件不是容器控件，无法设置折叠摘要字段。",
                        "ComplexPropertyService_CF_0", "bos-designer-ai");
            }
            // 硬边界：折叠摘要的字段数不能超过7个
            if (items != null && items.size() > 7) {
                // The limit is checked before the list is cleared, so a request with eight items
                // is rejected and the existing summary fields stay untouched.
                return ResManager.loadKDString("“折叠摘要”的字段数不能超过7个。",
                        "ComplexPropertyService_CF_1", "bos-designer-ai");
            }
            ContainerAp<?> container = (ContainerAp<?>) (Object) controlAp;
            // The container's own list is changed in place and cleared first, so a null items list
            // empties the summary.
            List<FieldId> fieldIds = container.getCollapFields();
            fieldIds.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> m = items.get(i);
                    FieldId fid = new FieldId();
                    // Id and Name are copied from each map as given, while Key is set only when
                    // the map contains it.
                    fid.setId(toStr(m.get("Id")));
                    fid.setName(toStr(m.get("Name")));
                    // Seq starts at zero, so the third map in the list gets seq 2.
                    fid.setSeq(i); // 按列表顺序自动填充 seq
                    if (m.containsKey("Key")) {
                        fid.setKey(toStr(m.get("Key")));
                    }
                    fieldIds.add(fid);
                }
            }
            return null;
        });
    }

/*
 * Validates and applies two kinds of designer property edits: an entity's split tables and a
 * form's form variables. setSplitTables runs inside withEntity with a callback that returns an
 * error message to reject the edit, or null after replacing the entity's split table list.
 * setFormVariable loads the metadata context itself, checks it is editable, validates every row,
 * and then saves the whole variable list through MetaPropertyService.saveMetadata. Both methods
 * replace the stored list as a whole rather than merging rows, so callers must always send the
 * complete list.
 */
    /**
     * 设置拆分表
     */
    public static PropertyResult setSplitTables(String formNumber, String entityKey, List<Map<String, Object>> splitTables) {
        // The callback's String result decides the outcome: the first failing check returns its
        // message and nothing is written, while null means entity.setSplitTables has already run.
        return withEntity(formNumber, entityKey, "SplitTables", (ctx, entity) -> {
            // 校验新拆分表数据，并收集后缀
            Set<String> suffixSet = new HashSet<>();
            if (splitTables != null && !splitTables.isEmpty()) {
                // Row numbers in messages are 1-based (i + 1). Checks run in a fixed order, so a
                // row with two faults reports only the first; for example an empty description and
                // a suffix of "l" reports the description.
                for (int i = 0; i < splitTables.size(); i++) {
                    // 收集新数据
                    Map<String, Object> m = splitTables.get(i);
                    String suffix = toStr(m.get("Suffix"));
                    String description = toStr(m.get("Description"));

                    // 校验 suffix 不为空
                    if (StringUtils.isBlank(suffix)) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的后缀不能为空。",
                                "ComplexPropertyService_ST_0",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    // 校验 suffix 长度不大于一
                    if (suffix.length() > 1) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的后缀长度不能大于一。",
                                "ComplexPropertyService_ST_1",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    if (StringUtils.isBlank(description)) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的描述不能为空。",
                                "ComplexPropertyService_ST_2",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    if ("L".equalsIgnoreCase(suffix)) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的后缀不能为L，与多语言表冲突。",
                                "ComplexPropertyService_ST_3",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    // Duplicates are found case-insensitively because upper-cased suffixes are
                    // stored, so "a" and "A" clash. The set gets the suffix before the letter
                    // check runs, which doesn't matter because any failure ends the call.
                    if (!suffixSet.add(suffix.toUpperCase())) {
                        return String.format(ResManager.loadKDString("第 %1$s 个拆分表的后缀 '%2$s' 已存在。",
                                        "ComplexPropertyService_ST_4",
                                        "bos-designer-ai"),
                                String.valueOf(i + 1), suffix);
                    }
                    if (!suffix.matches("[A-Za-z]")) {
                        return String.format(ResManager.loadKDString("第 %1$s 个拆分表的后缀必须为字母。",
                                "ComplexPropertyService_ST_5",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                }
            }
            // 引用字段校验：已被字段引用的原有拆分表不可删除
            Set<String> newSuffixes = suffixSet;
            List<SplitTable> existingTables = entity.getSplitTables();

            if (existingTables != null && !existingTables.isEmpty()) {
                // 收集 entity 中所有字段的 suffix
                Set<String> referencedSuffixes = new HashSet<>();
                // Collects the suffixes used by Field items on the entity, upper-cased so the
                // comparison with newSuffixes ignores case.
                for (EntityItem<?> item : entity.getItems()) {
                    if ((Object) item instanceof Field) {
                        String fieldSuffix = ((Field) (Object) item).getSuffix();
                        if (StringUtils.isNotBlank(fieldSuffix)) {
                            referencedSuffixes.add(fieldSuffix.toUpperCase());
                        }
                    }
                }
                // 检查已保存但未在新数据中声明的拆分表 — 这些是被删除的
                for (SplitTable existing : existingTables) {
                    String existSuffix = existing.getSuffix();
                    if (StringUtils.isNotBlank(existSuffix)
                            && !newSuffixes.contains(existSuffix.toUpperCase())
                            && referencedSuffixes.contains(existSuffix.toUpperCase())) {
                        return String.format(ResManager.loadKDString(
                                "拆分表后缀 '%1$s' 已被字段引用，无法删除。",
                                "ComplexPropertyService_ST_6",
                                "bos-designer-ai"), existSuffix);
                    }
                }
            }
            // 可扩展性检查，检查失败时跳过
            try {
                EntityMetadata entityMetadata = ctx.entityMetadata;
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata,
                        "Field", entityMetadata.getModelType(), entity.getId(), "SplitTables");

                // Under lock, any difference at all, including reordering rows, is rejected;
                // isSplitTablesEqual decides this.
                if (ExtLockTypeEnum.lock.equals(lockType)) {
                    // lock 锁定：SplitTables 不可更改
                    if (!isSplitTablesEqual(existingTables, splitTables)) {
                        return ResManager.loadKDString(
                                "拆分表属性已被可扩展性锁定（lock），不允许修改。",
                                "ComplexPropertyService_ST_7",
                                "bos-designer-ai");
                    }
                } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                    // speciallock：属于其他ISV的拆分表不可修改，也不可删除
                    if (existingTables != null && !existingTables.isEmpty()) {
                        List<String> isvList = DesignerUtils.ISV_LIST;
                        String currentIsv = entityMetadata.getIsv();

                        for (SplitTable existing : existingTables) {
                            String stIsv = existing.getIsv();
                            if (isvList.contains(stIsv) && !stIsv.equals(currentIsv)) {
                                // 该拆分表属于其他ISV，按 Id 在新数据中查找
                                String existId = existing.getId();
                                boolean retained = false;
                                if (splitTables != null) {
                                    for (Map<String, Object> m : splitTables) {
                                        if (existId.equals(toStr(m.get("Id")))) {
                                            retained = true;

                                            // speciallock: 检查 suffix 和 description 是否与持久数据一致
                                            String newSuffix = toStr(m.get("Suffix"));
                                            String newDesc = toStr(m.get("Description"));
                                            if (!StringUtils.equals(existing.getSuffix(), newSuffix)
                                                    || !StringUtils.equals(existing.getDescription(), newDesc)) {
                                                return String.format(ResManager.loadKDString(
                                                                "拆分表（后缀: %1$s）因可扩展性锁定（speciallock）不可修改。",
                                                                "ComplexPropertyService_ST_9",
                                                                "bos-designer-ai"),
                                                        existing.getSuffix());
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (!retained) {
                                    return String.format(ResManager.loadKDString(
                                                    "拆分表（后缀: %1$s）因可扩展性锁定（speciallock）无法删除。",
                                                    "ComplexPropertyService_ST_8",
                                                    "bos-designer-ai"),
                                            existing.getSuffix());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Failed to check SplitTables extensibility lock, skipping: {}", ex.getMessage());
            }

            // Builds fresh SplitTable objects instead of updating existing ones. Keys absent from
            // a row leave the object's default value in place, and a null splitTables clears the
            // entity's list.
            List<SplitTable> tables = new ArrayList<>();
            if (splitTables != null) {
                for (Map<String, Object> m : splitTables) {
                    SplitTable st = new SplitTable();
                    // 无值不设
                    if (m.containsKey("Suffix")) {
                        st.setSuffix(toStr(m.get("Suffix")));
                    }
                    if (m.containsKey("Description")) {
                        st.setDescription(toStr(m.get("Description")));
                    }
                    if (m.containsKey("Id")) {
                        st.setId(toStr(m.get("Id")));
                    }
                    tables.add(st);
                }
            }
            entity.setSplitTables(tables);
            return null;
        });
    }


    /**
     * 比较现有拆分表与新拆分表列表是否完全一致（用于 lock 锁定判断）
     */
    private static boolean isSplitTablesEqual(List<SplitTable> existing, List<Map<String, Object>> newTables) {
        int existSize = existing == null ? 0 : existing.size();
        int newSize = newTables == null ? 0 : newTables.size();
        if (existSize != newSize)
            return false;
        if (existSize == 0)
            return true;
        for (int i = 0; i < existSize; i++) {
            SplitTable st = existing.get(i);
            Map<String, Object> m = newTables.get(i);
            if (!StringUtils.equals(st.getSuffix(), toStr(m.get("Suffix"))))
                return false;
            if (!StringUtils.equals(st.getDescription(), toStr(m.get("Description"))))
                return false;
            if (m.containsKey("Id")) {
                if (!StringUtils.equals(st.getId(), toStr(m.get("Id"))))
                    return false;
            }
        }
        return true;
    }

    /**
     * 设置表单参数（FormVariable）。
     *
     * @param formNumber 表单编码
     * @param variables  表单参数列表（每项含 Number、Name、Value、Desc、Type）
     */
    public static PropertyResult setFormVariable(String formNumber, List<Map<String, Object>> variables) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。",
                        "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            // A non-null message from MetadataUtil.checkEditable blocks the edit before any
            // validation runs.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(
                        ResManager.loadKDString("表单元数据rootAp为空。",
                                "ComplexPropertyService_FormVar_1", "bos-designer-ai"));
            }
            // A null or empty list clears every form variable and saves at once, skipping row
            // validation.
            if (variables == null || variables.isEmpty()) {
                rootAp.setFormVariables(new ArrayList<>());
                return MetaPropertyService.saveMetadata(ctx);
            }

            List<FormVariable> newVariables = new ArrayList<>(variables.size());
            // 重复编码校验：key=number, value=该编号出现的行号List
            Map<String, List<Integer>> numberRowMap = new LinkedHashMap<>();
            for (int i = 0; i < variables.size(); i++) {
                Map<String, Object> row = variables.get(i);
                // Row numbers in messages are 1-based. Every rule except the duplicate check
                // returns on the first failing row.
                int rowIndex = i + 1;
                String number = toStr(row.get("Number"));
                String name = toStr(row.get("Name"));
                String value = toStr(row.get("Value"));
                String desc = toStr(row.get("Desc"));
                String type = toStr(row.get("Type"));
                // A blank type defaults to "0", so rows that omit Type are treated as strings.
                if (StringUtils.isBlank(type)) {
                    type = "0";
                }

                // 编码为空校验
                if (StringUtils.isBlank(number)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）不能为空，请检查。",
                                    "ComplexPropertyService_FormVar_2", "bos-designer-ai"), rowIndex));
                }
                // 编码校验：必须由字母、数字或下划线组成
                if (!Pattern.matches("[a-z0-9A-Z_]+", number)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）必须由字母、数字或下划线构成。",
                                    "ComplexPropertyService_FormVar_3", "bos-designer-ai"), rowIndex));
                }
                // 编码不能以下划线开头或结尾
                if (number.startsWith("_") || number.endsWith("_")) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）不能以下划线开头或结尾。",
                                    "ComplexPropertyService_FormVar_4", "bos-designer-ai"), rowIndex));
                }
                // 编码首字符不能是数字
                if (Character.isDigit(number.charAt(0))) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）必须以字母开头。",
                                    "ComplexPropertyService_FormVar_5", "bos-designer-ai"), rowIndex));
                }
                // 名称为空校验
                if (StringUtils.isBlank(name)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（名称）不能为空，请检查。",
                                    "ComplexPropertyService_FormVar_6", "bos-designer-ai"), rowIndex));
                }
                // Type=1 时校验 Value 必须为数字
                if ("1".equals(type) && StringUtils.isNotBlank(value)) {
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        try {
                            Double.parseDouble(value);
                        } catch (NumberFormatException e2) {
                            return PropertyResult.fail(String.format(
                                    ResManager.loadKDString("第%1$s行输入的数值不是有效的数值格式，请确认。",
                                            "ComplexPropertyService_FormVar_7", "bos-designer-ai"), rowIndex));
                        }
                    }
                }
                // Type 只能是 0（字符串）或 1（数字）
                if (!"0".equals(type) && !"1".equals(type)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（数据类型）无效: %2$s，仅支持 \"0\"（字符串）或 \"1\"（数字）。",
                                    "ComplexPropertyService_FormVar_8", "bos-designer-ai"), rowIndex, type));
                }

                // 记录编码 -> 行号映射，用于重复校验
                numberRowMap.computeIfAbsent(number, k -> new ArrayList<>()).add(rowIndex);

                FormVariable fv = new FormVariable();
                fv.setNumber(number);
                // The name is wrapped in a LocaleString, and the value, description and type are
                // stored as the strings given.
                fv.setName(new LocaleString(name));
                fv.setValue(value);
                fv.setDesc(desc);
                fv.setType(type);
                newVariables.add(fv);
            }

            // 重复编码校验
            StringBuilder dupTips = new StringBuilder();
            // Example: numbers x, y, x in rows 1 to 3 give x -> [1, 3]. The row list becomes "1、3"
            // after the trailing separator is dropped, producing "第1、3行（编码）重复；".
            for (List<Integer> rowIndices : numberRowMap.values()) {
                if (rowIndices.size() > 1) {
                    StringBuilder indexStr = new StringBuilder();
                    for (Integer idx : rowIndices) {
                        indexStr.append(idx).append("、");
                    }
                    dupTips.append(String.format(
                            ResManager.loadKDString("第%1$s行（编码）重复", "ComplexPropertyService_FormVar_10",
                                    "bos-designer-ai"), indexStr.substring(0, indexStr.length() - 1)))
                            .append("；");
                }
            }
            if (StringUtils.isNotBlank(dupTips)) {
                // Every duplicate entry ends with "；". The last one is replaced with "。", so all
                // duplicate groups are reported together in one message.
                return PropertyResult.fail(dupTips.replace(dupTips.length() - 1, dupTips.length(), "。").toString());
            }
            // The validated list replaces the root layout's variables only after all rows pass, so
            // a rejected call leaves the stored variables unchanged.
            rootAp.setFormVariables(newVariables);
            return MetaPropertyService.saveMetadata(ctx);

        } catch (Exception e) {
            return PropertyResult.fail(String.format(
                    ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai"),
                    "FormVariable", e.getMessage()));
        }
    }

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
/**
 * 复杂结构体属性设置服务。
 * <p>
 * 采用先完整修改后一次保存的策略。
 * </p>
 */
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

/*
 * Applies two kinds of designer edits to a form's saved metadata: removing drop-down menu items
 * from a button, and setting or clearing the help tips on a control. Both public entry points
 * follow the same sequence: load the form context, check that it may be edited, index the layout,
 * find the control by key, validate the input, change the control and then save the context.
 * Validation failures come back as a failed PropertyResult with a localized message, and any
 * exception is caught and turned into one as well. The two private helpers give key-collection and
 * lock checks for drop-down items.
 */
    /**
     * Removes the drop-down entries of one button whose keys appear in keysToRemove, then saves
     * the form. Each entry may be a plain key string or a map with a "Key" value; other entries
     * are ignored. For example, ["a", {"Key":"b"}, 5, {"Name":"x"}] yields the removal set {a, b}.
     * If the set ends up empty, the call succeeds with an empty message and nothing is saved.
     */
    public static PropertyResult removeDropdownItems(String formNumber, String elementKey,
                                                      List<?> keysToRemove) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            // The edit check runs before any lookup, so a form that may not be edited is refused
            // even when the key does not exist.
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }
            // The layout is indexed before getItemByKey so the key lookup runs against the current
            // items.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "未找到控件: %1$s。", "ComplexPropertyService_DDI_0", "bos-designer-ai", new Object[0]), elementKey));
            }
            // Only ButtonAp controls carry drop-down items here; any other control type is refused
            // before the input list is read.
            if (!(controlAp instanceof ButtonAp)) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "控件 %1$s 不是按钮类型，不支持设置下拉菜单。", "ComplexPropertyService_DDI_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            ButtonAp buttonAp = (ButtonAp) controlAp;

            // 构建需要删除的 key 集合
            Set<String> removeKeys = new HashSet<String>();
            if (keysToRemove != null) {
                for (Object item : keysToRemove) {
                    if (item instanceof String) {
                        removeKeys.add((String) item);
                    } else if (item instanceof Map) {
                        Object keyVal = ((Map<?, ?>) item).get("Key");
                        if (keyVal != null) {
                            removeKeys.add(toStr(keyVal));
                        }
                    }
                }
            }

            // Returning here skips the lock check and the save, so an empty or unusable key list
            // changes nothing.
            if (removeKeys.isEmpty()) {
                return PropertyResult.success("");
            }

            List<DropdownItem> existingItems = buttonAp.getDropdownItems();

            // Pre-validation: check extensibility lock for items being removed
            try {
                // The lock check applies only when the control's ISV is in DesignerUtils.ISV_LIST
                // and differs from the form entity's ISV, which means the button belongs to
                // another ISV. Without entity metadata the check is skipped entirely.
                if (ctx.entityMetadata != null) {
                    String controlIsv = controlAp.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    if (isvList.contains(controlIsv)
                            && !StringUtils.equals(controlIsv, ctx.entityMetadata.getIsv())) {
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(
                                ctx.entityMetadata, "Field",
                                ctx.entityMetadata.getModelType(),
                                controlAp.getId(), "DropdownItems");
                        // A full lock refuses any removal at all. A special lock refuses only the
                        // requested items that themselves belong to a listed ISV other than the
                        // form's own.
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            return PropertyResult.fail(ResManager.loadKDString(
                                    "下拉菜单已被可扩展性锁定（lock），不允许修改。",
                                    "ComplexPropertyService_DDI_6", "bos-designer-ai", new Object[0]));
                        } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            List<String> locked = new ArrayList<String>();
                            for (DropdownItem di : existingItems) {
                                if (removeKeys.contains(di.getKey())
                                        && isvList.contains(di.getIsv())
                                        && !StringUtils.equals(di.getIsv(),
                                                ctx.entityMetadata.getIsv())) {
                                    locked.add(di.getKey());
                                }
                            }
                            // All blocked keys are collected first, so one failure message lists
                            // every one of them rather than only the first.
                            if (!locked.isEmpty()) {
                                return PropertyResult.fail(String.format(ResManager.loadKDString(
                                        "以下下拉菜单项因可扩展性锁定无法删除: %1$s",
                                        "ComplexPropertyService_DDI_7", "bos-designer-ai", new Object[0]), locked));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Failed to check DropdownItems extensibility lock, skipping: {}", ex.getMessage());
            }

            // Entries are matched by key only. Keys that match no entry are ignored without error,
            // and if several entries share a requested key, all of them are removed.
            existingItems.removeIf(di -> removeKeys.contains(di.getKey()));

            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "DropdownItems", e.getMessage()));
        }
    }

    /**
     * Adds to keys every non-blank control key in the layout, plus the drop-down item keys of
     * buttons and the operation item keys of tab pages. The control whose Id equals
     * excludeControlId adds its own key but not its items. A null layout leaves the set unchanged,
     * and because keys is a set, a key that appears twice is stored once.
     */
    private static void collectControlKeysFromLayout(FormMetadata layoutMeta,
                                                      String excludeControlId, Set<String> keys) {
        if (layoutMeta == null) {
            return;
        }
        layoutMeta.createIndex();
        for (ControlAp<?> item : layoutMeta.getItems()) {
            if (StringUtils.isNotBlank(item.getKey())) {
                keys.add(item.getKey());
            }
            if (item instanceof ButtonAp && !StringUtils.equals(item.getId(), excludeControlId)) {
                for (DropdownItem di : ((ButtonAp) item).getDropdownItems()) {
                    if (StringUtils.isNotBlank(di.getKey())) {
                        keys.add(di.getKey());
                    }
                }
            }
            if (item instanceof TabPageAp && !StringUtils.equals(item.getId(), excludeControlId)) {
                for (DropdownItem di : ((TabPageAp) item).getTabPageOperationItems()) {
                    if (StringUtils.isNotBlank(di.getKey())) {
                        keys.add(di.getKey());
                    }
                }
            }
        }
    }

    /**
     * Compares a replacement drop-down list with the existing one and returns an error message, or
     * null when the change is allowed. Existing items whose ISV is listed and differs from formIsv
     * are treated as locked and matched by Id. Every locked Id must still appear in newItems, and
     * with the same key.
     */
    private static String checkDropdownItemsSpecialLock(List<DropdownItem> existingItems,
            List<Map<String, Object>> newItems, List<String> isvList, String formIsv) {
        Map<String, DropdownItem> lockedItemsById = new java.util.LinkedHashMap<String, DropdownItem>();
        for (DropdownItem existing : existingItems) {
            if (isvList.contains(existing.getIsv()) && !StringUtils.equals(existing.getIsv(), formIsv)) {
                lockedItemsById.put(existing.getId(), existing);
            }
        }
        // When nothing is locked, any replacement list is accepted without reading newItems.
        if (lockedItemsById.isEmpty()) {
            return null;
        }

        // New items with a blank Id are skipped, so they can never stand in for a locked item. If
        // two new items share an Id, the later one's key wins.
        Map<String, String> newIdToKey = new java.util.LinkedHashMap<String, String>();
        for (Map<String, Object> m : newItems) {
            String id = toStr(m.get("Id"));
            if (StringUtils.isNotBlank(id)) {
                newIdToKey.put(id, toStr(m.get("Key")));
            }
        }

        List<String> missingKeys = new ArrayList<String>();
        for (Map.Entry<String, DropdownItem> entry : lockedItemsById.entrySet()) {
            // For example, if locked item Id "i1" has key "btnA" and no new item carries Id "i1",
            // the message names "btnA". Missing items are reported before any renamed ones.
            if (!newIdToKey.containsKey(entry.getKey())) {
                missingKeys.add(entry.getValue().getKey());
            }
        }
        if (!missingKeys.isEmpty()) {
            return String.format(ResManager.loadKDString(
                    "以下下拉菜单项因可扩展性锁定无法删除: %1$s", "ComplexPropertyService_DDI_7", "bos-designer-ai", new Object[0]),
                    missingKeys.toString());
        }

        for (Map.Entry<String, DropdownItem> entry : lockedItemsById.entrySet()) {
            String newKey = newIdToKey.get(entry.getKey());
            // If a new item keeps Id "i1" but has key "btnB", the rename is refused and the
            // message names the old key "btnA". Only the first renamed locked item is reported.
            if (newKey != null && !StringUtils.equals(newKey, entry.getValue().getKey())) {
                return String.format(ResManager.loadKDString(
                        "被锁定的菜单项 '%1$s' 的标识不允许修改。",
                        "ComplexPropertyService_DDI_8", "bos-designer-ai", new Object[0]),
                        entry.getValue().getKey());
            }
        }
        return null;
    }

    /**
     * Builds a Tips object from tipsData and applies it to the control found by elementKey, then
     * saves the form. A null or empty map clears the tips instead. Type "text" needs Content and
     * may carry links; type "bill" needs a form number that MetadataDao.checkNumber accepts. Any
     * invalid field fails the whole call, and the control is changed only after every check has
     * passed.
     */
    public static PropertyResult setTipsSetting(String formNumber, String elementKey,
                                                  Map<String, Object> tipsData) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "未找到控件: %1$s。", "ComplexPropertyService_tipsSetting_0", "bos-designer-ai", new Object[0]), elementKey));
            }
            // Pre-validate control supports CtlTips via reflection
            Method setCtlTipsMethod;
            try {
                // getMethod finds only a public setCtlTips(Tips) on the control's runtime class or
                // its supertypes. This lets tips be set on any control type that offers that
                // method without a cast, and other control types are refused here.
                setCtlTipsMethod = controlAp.getClass().getMethod("setCtlTips", Tips.class);
            } catch (NoSuchMethodException e) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "控件 %1$s 不支持设置帮助文本。", "ComplexPropertyService_tipsSetting_11", "bos-designer-ai", new Object[0]), elementKey));
            }

            // tipsData 为空/null 表示清除帮助文本
            if (tipsData == null || tipsData.isEmpty()) {
                // Passing null clears the tips; the cast picks the single-argument form of invoke
                // rather than an empty argument array.
                setCtlTipsMethod.invoke(controlAp, (Tips) null);
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 校验 Type
            String type = toStr(tipsData.get("Type"));
            if (!"text".equals(type) && !"bill".equals(type)) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "Type 必须为 \"text\" 或 \"bill\"。",
                        "ComplexPropertyService_tipsSetting_1", "bos-designer-ai", new Object[0]));
            }

            Tips tips = new Tips();
            tips.setType(type);

            // 共有属性: Place
            String place = toStr(tipsData.get("Place"));
            if (StringUtils.isBlank(place)) {
                place = "0";
            }
            // A blank Place has already become "0" at this point, so only a value the caller
            // actually supplied can fail here.
            if (!VALID_PLACES.contains(place)) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "Place 值无效: %1$s，仅支持 \"0\"(自适应)、\"top\"、\"bottom\"、\"left\"、\"right\"。",
                        "ComplexPropertyService_tipsSetting_2", "bos-designer-ai", new Object[0]), place));
            }
            // "0" 是默认值，不调用 setPlace
            if (!"0".equals(place)) {
                tips.setPlace(place);
            }

            // 共有属性: ShowIcon
            // 只有可配置图标显示的控件才允许自定义 ShowIcon，否则使用默认值 true
            boolean canModifyShowIcon = isShowIconConfigurable(controlAp);
            boolean showIcon;
            // A ShowIcon value sent for a control whose icon is not configurable is ignored, and
            // the icon stays shown.
            if (canModifyShowIcon) {
                showIcon = tipsData.containsKey("ShowIcon") ? toBool(tipsData.get("ShowIcon")) : true;
            } else {
                showIcon = true; // 默认值，不修改
            }
            tips.setShowIcon(showIcon);

            // 共有属性: IconClassName
            String iconClassName = toStr(tipsData.get("IconClassName"));
            if (StringUtils.isNotBlank(iconClassName)) {
                tips.setIconClassName(iconClassName);
            }

            if ("text".equals(type)) {
                // 类型1: 说明文案 (text)
                String title = toStr(tipsData.get("Title"));
                String content = toStr(tipsData.get("Content"));
                if (StringUtils.isBlank(content)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "请填写要求的内容。", "ComplexPropertyService_tipsSetting_3", "bos-designer-ai", new Object[0]));
                }

                tips.setTitle(new LocaleString(title));
                tips.setContent(new LocaleString(content));

                // 先确定 IsConfirm
                boolean isConfirm = tipsData.containsKey("IsConfirm") ? toBool(tipsData.get("IsConfirm")) : false;
                tips.setIsConfirm(isConfirm);

                // TriggerType：有文字确认（IsConfirm=true）固定为 click；无文字确认使用传入值
                String triggerType;
                // A text confirmation forces click. For example, IsConfirm=true with
                // TriggerType="hover" stores "click", while IsConfirm=false with no TriggerType
                // stores "hover".
                if (isConfirm) {
                    triggerType = "click";
                } else {
                    triggerType = tipsData.containsKey("TriggerType") ? toStr(tipsData.get("TriggerType")) : "hover";
                }
                // An explicitly sent null or empty TriggerType fails this check, because the
                // default applies only when the key is absent.
                if (!"hover".equals(triggerType) && !"click".equals(triggerType)) {
                    return PropertyResult.fail(String.format(ResManager.loadKDString(
                            "TriggerType 值无效: %1$s，仅支持 \"hover\" 或 \"click\"。",
                            "ComplexPropertyService_tipsSetting_4", "bos-designer-ai", new Object[0]), triggerType));
                }
                tips.setTriggerType(triggerType);

                boolean link = tipsData.containsKey("Link") ? toBool(tipsData.get("Link")) : false;
                tips.setLink(link);

                // When Link is true, LinkData must be a non-empty list. Each entry needs an index
                // and a code, and null entries are skipped.
                if (link) {
                    Object linkDataObj = tipsData.get("LinkData");
                    if (!(linkDataObj instanceof List) || ((List<?>) linkDataObj).isEmpty()) {
                        return PropertyResult.fail(ResManager.loadKDString(
                                "链接配置数据不能为空。",
                                "ComplexPropertyService_tipsSetting_5", "bos-designer-ai", new Object[0]));
                    }
                    List<Map<String, Object>> linkDataList = (List<Map<String, Object>>) linkDataObj;
                    List<Map<String, Object>> validatedLinkData = new ArrayList<Map<String, Object>>(linkDataList.size());
                    List<TipLinkTitle> linkTitles = new ArrayList<TipLinkTitle>(linkDataList.size());
                    // The loop position i is used for error messages even when null entries are
                    // skipped. If the second entry is null and the third has no code, the message
                    // reports link 3.
                    for (int i = 0; i < linkDataList.size(); i++) {
                        Map<String, Object> linkItem = linkDataList.get(i);
                        if (linkItem == null) {
                            continue;
                        }
                        Object indexObj = linkItem.get("index");
                        String code = toStr(linkItem.get("code"));
                        if (indexObj == null || StringUtils.isBlank(String.valueOf(indexObj))) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString(
                                    "第 %1$d 个链接的 index 不能为空。",
                                    "ComplexPropertyService_tipsSetting_6", "bos-designer-ai", new Object[0]), i + 1));
                        }
                        String indexStr = String.valueOf(indexObj);
                        if (!NUMERIC_PATTERN.matcher(indexStr).matches()) {
                            return PropertyResult.fail(ResManager.loadKDString(
                                    "【索引】只能是数字。",
                                    "ComplexPropertyService_tipsSetting_7", "bos-designer-ai", new Object[0]));
                        }
                        if (StringUtils.isBlank(code)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString(
                                    "第 %1$d 个链接的 code 不能为空。",
                                    "ComplexPropertyService_tipsSetting_8", "bos-designer-ai", new Object[0]), i + 1));
                        }
                        Map<String, Object> validItem = new HashMap<String, Object>();
                        // A value that matches the pattern but is too large for an int makes
                        // parseInt throw. The outer catch reports that as a general tips failure,
                        // not as an index error.
                        validItem.put("index", Integer.parseInt(indexStr));
                        validItem.put("code", code);
                        validatedLinkData.add(validItem);
                    }
                    tips.setOriLinkData(validatedLinkData);
                    Object linkTitlesObj = tipsData.get("LinkTitles");
                    // LinkTitles are optional and are not checked against LinkData. A title index
                    // is stored as text, and a displayName given as a map is read as a
                    // multi-language LocaleString, while any other value is used as a single
                    // string.
                    if (linkTitlesObj instanceof List && !((List<?>) linkTitlesObj).isEmpty()) {
                        List<Map<String, Object>> linkTitlesList = (List<Map<String, Object>>) linkTitlesObj;
                        for (Map<String, Object> titleItem : linkTitlesList) {
                            if (titleItem == null) {
                                continue;
                            }
                            TipLinkTitle tipLinkTitle = new TipLinkTitle();
                            tipLinkTitle.setIndex(toStr(titleItem.get("index")));
                            Object displayNameObj = titleItem.get("displayName");
                            if (displayNameObj instanceof Map) {
                                tipLinkTitle.setDisplayName(LocaleString.fromMap((Map<String, Object>) displayNameObj));
                            } else {
                                tipLinkTitle.setDisplayName(new LocaleString(toStr(displayNameObj)));
                            }
                            linkTitles.add(tipLinkTitle);
                        }
                    }
                    // An empty title list is still set when no titles are given, so link tips
                    // always carry a title list.
                    tips.setLinkTitles(linkTitles);
                }
            } else {
                // 类型2: 具体表单 (bill)
                String billno = toStr(tipsData.get("Billno"));
                if (StringUtils.isBlank(billno)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "表单号不能为空。", "ComplexPropertyService_tipsSetting_9", "bos-designer-ai", new Object[0]));
                }
                // The form number must pass MetadataDao.checkNumber before it is stored; a blank
                // value is refused earlier with its own message.
                if (!MetadataDao.checkNumber(billno)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "请填入有效的表单号。", "ComplexPropertyService_tipsSetting_10", "bos-designer-ai", new Object[0]));
                }
                tips.setBillno(billno);

                // 弹窗形式：默认点击
                String triggerType = tipsData.containsKey("TriggerType") ? toStr(tipsData.get("TriggerType")) : "click";
                if (!"hover".equals(triggerType) && !"click".equals(triggerType)) {
                    return PropertyResult.fail(String.format(ResManager.loadKDString(
                            "TriggerType 值无效: %1$s，仅支持 \"hover\" 或 \"click\"。",
                            "ComplexPropertyService_tipsSetting_4", "bos-designer-ai", new Object[0]), triggerType));
                }
                tips.setTriggerType(triggerType);
            }

            // 应用 Tips 到控件
            setCtlTipsMethod.invoke(controlAp, tips);

            // The metadata is saved only after the control has been updated, so a failed check
            // leaves the saved form unchanged.
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Reflection errors from invoke, errors from loading or saving, and errors from
            // parsing all end here with the "TipsSetting" label and the exception message.
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "TipsSetting", e.getMessage()));
        }
    }

/*
 * Applies style settings and frozen-column lists to one control inside a form's layout metadata
 * and then saves the metadata. Both public entry points run the same steps in order: validate the
 * inputs, load the form context, check that the form may be edited, build the key index, look up
 * the control by key, change it, and save through MetaPropertyService.saveMetadata. Style changes
 * touch only the keys present in the props map, and border, padding and margin are merged into the
 * control's Style object by the private helpers. Frozen-column changes always replace the whole
 * list, after a cascade pass enforces a contiguous left-frozen head and right-frozen tail. Every
 * failure, including a thrown exception, comes back as a PropertyResult failure rather than an
 * exception.
 */
/**
 * 复杂属性处理服务：复杂属性（如样式、冻结列）的修改和校验。
 */
    /**
     * 设置样式属性。
     * <p>
     * props 为 null 或空时整体清空 style；否则仅写入 props 中出现的字段。
     * <p>
     * props 支持的字段：
     * - fontSize (int)
     * - fontWeight (String)
     * - foreColor (String): 颜色值，如 "#ff0000"
     * - backColor (String): 颜色值
     * - radius (String): 圆角，如 "5px"
     * - grow (int): 弹性缩放比例
     * - shrink (int): 弹性收缩比例
     * - alignSelf (String): 自身对齐方式
     * - zIndex (int): 堆叠层级
     * - customeStyles (String): 自定义 CSS 样式
     * - tableHeaderCellBackColor (String): 表头单元格背景颜色
     * - textAlign (String): 文本对齐方式
     * - width / height (String): 宽度 / 高度
     * - overflow (String): 溢出方式 (ContainerAp)
     * - alignContent (String): 多行对齐方式 (ContainerAp)
     * - justifyContent (String): 主轴对齐方式 (ContainerAp)
     * - alignItems (String): 交叉轴对齐方式 (ContainerAp)
     * - backgroundImg (String): 背景图 (ContainerAp)
     * - bkRepeat (String): 背景图平铺方式 (ContainerAp)
     * - bkFull (Boolean): 背景图是否铺满 (ContainerAp)
     * - shadow (Boolean): 是否有阴影 (ContainerAp)
     * - direction (String): 布局方向 (FlexPanelAp/FieldsetPanelAp/LayoutFlexAp/EntryFieldContainerAp)
     * - wrap (Boolean): 是否换行 (FlexPanelAp/FieldsetPanelAp/LayoutFlexAp/EntryFieldContainerAp)
     * - border (Object): 边框样式，嵌套结构:
     *     { "top"?: "solid 1px #ff0000", "left"?: "dashed 2px #009900", "right"?: "solid 1px #ccc", "bottom"?: "solid 1px #ccc" }
     *     不传则跳过。传空 Map {} 或 null 则清空。
     * - padding (Object): 内边距，嵌套结构: { "top"?: "10px", "left"?: "5px", "right"?: "5px", "bottom"?: "10px" }
     *     不传则跳过。传空 Map {} 或 null 则清空。
     * - margin (Object): 外边距，嵌套结构: { "top"?: "5px", "left"?: "0", "right"?: "0", "bottom"?: "5px" }
     *     不传则跳过。传空 Map {} 或 null 则清空。
     * - opacity (String): 不透明度，按数字解析 (FormAp)
     * - labelWidth (String): 标签宽度 (FieldAp)
     * - labelDirection (String): 标签方向 (FieldAp)
     * - showTitle (Boolean): 是否显示标题 (FieldAp)
     * - fieldStyle (int): 字段样式 (FieldAp)
     */
    public static PropertyResult setStyle(String formNumber, String elementKey,
                                          Map<String, Object> props) {
        // Both blank checks run before any metadata is loaded, so a bad argument never causes a
        // load or an edit check.
        if (StringUtils.isBlank(formNumber)) {
            return PropertyResult.fail(ResManager.loadKDString("formNumber 不能为空。", "ComplexPropertyService_style_4", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(elementKey)) {
            return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_style_5", "bos-designer-ai", new Object[0]));
        }

        // Any exception from loading, editing or saving is caught below and reported as a failure
        // with the message text. In that case saveMetadata is not reached, so nothing written to
        // the control in memory is persisted.
        try {
            // A null context means no form matches formNumber. The editable check must pass before
            // any control is changed.
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }

            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }

            // The index is rebuilt before the lookup so that getItemByKey can find the control for
            // elementKey.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_style_0", "bos-designer-ai", new Object[0]), elementKey));
            }

            // 整体重置: props 为 null 或空时清空 style
            if (props == null || props.isEmpty()) {
                // A full reset drops the control's Style object and saves straight away. None of
                // the type-specific branches below run on this path.
                controlAp.setStyle(null);
                return MetaPropertyService.saveMetadata(ctx);
            }


            // Each flat setter runs only when its key is present, so a key whose value is null is
            // still passed on through toInt, toStr or toBool, while an absent key leaves that
            // setting unchanged. For example, {"fontSize": 14} changes only the font size.
            if (props.containsKey("fontSize")) {
                controlAp.setFontSize(toInt(props.get("fontSize")));
            }
            if (props.containsKey("fontWeight")) {
                controlAp.setFontWeight(toStr(props.get("fontWeight")));
            }
            if (props.containsKey("foreColor")) {
                controlAp.setForeColor(toStr(props.get("foreColor")));
            }
            if (props.containsKey("backColor")) {
                controlAp.setBackColor(toStr(props.get("backColor")));
            }
            if (props.containsKey("radius")) {
                controlAp.setRadius(toStr(props.get("radius")));
            }
            if (props.containsKey("grow")) {
                controlAp.setGrow(toInt(props.get("grow")));
            }
            if (props.containsKey("shrink")) {
                controlAp.setShrink(toInt(props.get("shrink")));
            }
            if (props.containsKey("alignSelf")) {
                controlAp.setAlignSelf(toStr(props.get("alignSelf")));
            }
            if (props.containsKey("zIndex")) {
                controlAp.setZIndex(toInt(props.get("zIndex")));
            }
            if (props.containsKey("customeStyles")) {
                controlAp.setCustomeStyles(toStr(props.get("customeStyles")));
            }
            if (props.containsKey("tableHeaderCellBackColor")) {
                controlAp.setTableHeaderCellBackColor(toStr(props.get("tableHeaderCellBackColor")));
            }
            if (props.containsKey("textAlign")) {
                controlAp.setTextAlign(toStr(props.get("textAlign")));
            }
            // Width and height are wrapped in a LocaleString built from the string form of the
            // value.
            if (props.containsKey("width"))
                controlAp.setWidth(new LocaleString(toStr(props.get("width"))));
            if (props.containsKey("height"))
                controlAp.setHeight(new LocaleString(toStr(props.get("height"))));
            // 组合属性 border/padding/margin
            applyStyleComposite(controlAp, props);




            // ContainerAp 特有属性
            if (controlAp instanceof ContainerAp) {
                // Container-only keys are silently ignored when the control is not a ContainerAp,
                // and no failure is reported for them.
                ContainerAp<?> container = (ContainerAp<?>) controlAp;
                if (props.containsKey("overflow")) container.setOverflow(toStr(props.get("overflow")));
                if (props.containsKey("alignContent")) container.setAlignContent(toStr(props.get("alignContent")));
                if (props.containsKey("justifyContent")) container.setJustifyContent(toStr(props.get("justifyContent")));
                if (props.containsKey("alignItems")) container.setAlignItems(toStr(props.get("alignItems")));
                if (props.containsKey("backgroundImg")) container.setBackgroundImg(toStr(props.get("backgroundImg")));
                if (props.containsKey("bkRepeat")) container.setBKRepeat(toStr(props.get("bkRepeat")));
                if (props.containsKey("bkFull")) container.setBKFull(toBool(props.get("bkFull")));
                if (props.containsKey("shadow")) container.setShadow(toBool(props.get("shadow")));

                // 流式布局容器特有属性
                if (controlAp instanceof FlexPanelAp) {
                    // Only the first matching flex-like type gets direction and wrap. These
                    // branches sit inside the ContainerAp check, so the keys have no effect on
                    // controls outside it.
                    FlexPanelAp flex = (FlexPanelAp) controlAp;
                    if (props.containsKey("direction")) flex.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) flex.setWrap(toBool(props.get("wrap")));
                } else if (controlAp instanceof FieldsetPanelAp) {
                    FieldsetPanelAp fsp = (FieldsetPanelAp) controlAp;
                    if (props.containsKey("direction")) fsp.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) fsp.setWrap(toBool(props.get("wrap")));
                } else if (controlAp instanceof LayoutFlexAp) {
                    LayoutFlexAp lfa = (LayoutFlexAp) controlAp;
                    if (props.containsKey("direction")) lfa.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) lfa.setWrap(toBool(props.get("wrap")));
                } else if (controlAp instanceof EntryFieldContainerAp) {
                    EntryFieldContainerAp efc = (EntryFieldContainerAp) controlAp;
                    if (props.containsKey("direction")) efc.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) efc.setWrap(toBool(props.get("wrap")));
                }
            }

            // FormAp specific
            if (controlAp instanceof FormAp) {
                FormAp formAp = (FormAp) controlAp;
                // Opacity is parsed by BigDecimal from its string form. A non-numeric value throws
                // NumberFormatException, which the outer catch turns into a failure before
                // anything is saved.
                if (props.containsKey("opacity"))
                    formAp.setOpacity(new BigDecimal(toStr(props.get("opacity"))));
            }

            // FieldAp specific
            if (controlAp instanceof FieldAp) {
                // Field-only keys apply only when the control is a FieldAp. For any other control
                // they are ignored without error.
                FieldAp fieldAp = (FieldAp) controlAp;
                if (props.containsKey("labelWidth"))
                    fieldAp.setLabelWidth(new LocaleString(toStr(props.get("labelWidth"))));
                if (props.containsKey("labelDirection"))
                    fieldAp.setLabelDirection(toStr(props.get("labelDirection")));
                if (props.containsKey("showTitle"))
                    fieldAp.setShowTitle(toBool(props.get("showTitle")));
                if (props.containsKey("fieldStyle"))
                    fieldAp.setFieldStyle(toInt(props.get("fieldStyle")));
            }

            // Per-key updates are saved only once, here, after every applicable branch has run.
            return MetaPropertyService.saveMetadata(ctx);

        } catch (Exception e) {
            // The failure message names "Style" as the property that failed and appends the
            // exception message.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "Style", e.getMessage()));
        }
    }

    // ======================== 样式组合属性逻辑 ========================

    /**
     * 样式组合属性逻辑 (border/padding/margin)
     * <p>
     * 仅在 props 包含 border/padding/margin 时才进入此逻辑。
     * 值为 null / 空 Map → 该属性清空；不传 → 跳过。
     * 传值 Map → 仅写入传入的字段。
     */
    private static void applyStyleComposite(ControlAp<?> controlAp, Map<String, Object> props) {
        // 仅当 props 包含至少一个组合键时才进入复合逻辑
        boolean hasBorder = props.containsKey("border");
        // Presence is tested with containsKey rather than the value, so {"border": null} counts as
        // a request to clear the border.
        boolean hasPadding = props.containsKey("padding");
        boolean hasMargin = props.containsKey("margin");
        // If none of the three composite keys is present, the method returns before touching the
        // control's Style. An existing Style is left as it is and no empty one is created.
        if (!hasBorder && !hasPadding && !hasMargin) {
            return;
        }

        // A missing Style is created and attached before any branch runs. A call that only clears
        // values therefore still leaves an empty Style on the control.
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
            controlAp.setStyle(style);
        }

        // border
        if (hasBorder) {
            // Three cases: a null value or an empty map clears the border, a non-empty map merges
            // its sides, and any other value type is ignored.
            Object borderObj = props.get("border");
            // For example, {"border": {}} sets the border to null, whereas {"border": {"top":
            // "solid 1px #ccc"}} changes only the top side and keeps left, right and bottom.
            if (borderObj == null || (borderObj instanceof Map && ((Map<?, ?>) borderObj).isEmpty())) {
                // props 包含该 key 但传 null / 空 Map：清空
                style.setBorder(null);
            } else if (borderObj instanceof Map) {
                // 仅写入传入的字段
                Border border = style.getBorder();
                // An existing Border is reused so that sides not named in the map keep their
                // values.
                if (border == null) {
                    border = new Border();
                    style.setBorder(border);
                }
                // The cast is unchecked, so the map's keys are treated as strings when top, left,
                // right and bottom are looked up.
                applyAbstractStyle(border, (Map<String, Object>) borderObj);
            }
        }

        // padding
        if (hasPadding) {
            Object paddingObj = props.get("padding");
            // Padding follows the same rules as border: null or an empty map clears it, a
            // non-empty map merges only the sides it contains, and a non-map value is ignored.
            if (paddingObj == null || (paddingObj instanceof Map && ((Map<?, ?>) paddingObj).isEmpty())) {
                // 清空
                style.setPadding(null);
            } else if (paddingObj instanceof Map) {
                // 仅写入传入的字段
                Padding padding = style.getPadding();
                if (padding == null) {
                    padding = new Padding();
                    style.setPadding(padding);
                }
                applyAbstractStyle(padding, (Map<String, Object>) paddingObj);
            }
        }

        // margin
        if (hasMargin) {
            Object marginObj = props.get("margin");
            // Margin follows the same rules. A value such as {"left": "0"} merges into any
            // existing Margin instead of replacing it.
            if (marginObj == null || (marginObj instanceof Map && ((Map<?, ?>) marginObj).isEmpty())) {
                // 清空
                style.setMargin(null);
            } else if (marginObj instanceof Map) {
                // 仅写入传入的字段
                Margin margin = style.getMargin();
                if (margin == null) {
                    margin = new Margin();
                    style.setMargin(margin);
                }
                applyAbstractStyle(margin, (Map<String, Object>) marginObj);
            }
        }
    }

    /**
     * 通用的 AbstractStyle（Border/Padding/Margin）属性应用。
     * 仅覆盖用户显式传入的字段，不影响其他已存在的值。
     *
     * @param target   目标对象（Border/Padding/Margin）
     * @param styleMap 属性 Map，可能包含 top/left/right/bottom 中的部分键
     */
    private static void applyAbstractStyle(AbstractStyle target, Map<String, Object> styleMap) {
        // Each side is written only when its key is present, even if the value is null, so {"top":
        // null} hands null to setTop while the other sides stay untouched.
        if (styleMap.containsKey("top")) target.setTop(toStr(styleMap.get("top")));
        if (styleMap.containsKey("left")) target.setLeft(toStr(styleMap.get("left")));
        if (styleMap.containsKey("right")) target.setRight(toStr(styleMap.get("right")));
        if (styleMap.containsKey("bottom")) target.setBottom(toStr(styleMap.get("bottom")));
    }

    /**
     * Reports true for ButtonAp, LabelAp, VectorAp and BarItemAp. Because instanceof is used,
     * their subclasses match as well.
     */
    private static boolean isShowIconConfigurable(ControlAp<?> controlAp) {
        return controlAp instanceof ButtonAp || controlAp instanceof LabelAp
                || controlAp instanceof VectorAp
                || controlAp instanceof BarItemAp;
    }

    // ======================== 冻结列 ========================

    /**
     * 冻结列设置（仅 EntryAp/MobTableAp 支持）。
     * 整体重置：传入的 freezeItems 整体替换原有冻结列表，空列表或不传清空。
     * freezeItems 每一项为 Map，包含字段：
     * - freezelistkey (String): 字段标识，必填
     * - listname (String): 字段显示名，选填
     * - isfreeze (String): 是否左冻结: "true"/"false"，默认 false
     * - isfreezer (String): 是否右冻结: "true"/"false"，默认 false
     */
    public static PropertyResult setFreezeList(String formNumber, String elementKey,
                                               List<Map<String, Object>> freezeItems) {
        // All steps are wrapped so that any exception becomes a failure labelled "FreezeList".
        try {
            // The form is loaded and checked for editability before elementKey is validated, so an
            // unknown form is reported ahead of a blank key.
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }

            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);

            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_FL_0", "bos-designer-ai", new Object[0]));
            }

            // The index must be built before getItemByKey can find the target control.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_FL_1", "bos-designer-ai", new Object[0]), elementKey));
            }

            // Only entry grids and mobile tables hold a freeze list. Every other control type is
            // rejected before anything is changed.
            if (!(controlAp instanceof EntryAp) && !(controlAp instanceof MobTableAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是单据体或移动表格，无法设置冻结列。",
                        "ComplexPropertyService_FL_2", "bos-designer-ai", new Object[0]));
            }

            // 构建 字段标识→显示名 映射表，供后续自动补全 listname 使用
            // 同时存储子控件的 key 和 ListColumnAp 的 listFieldId
            Map<String, String> keyToName = new HashMap<>();
            // The key-to-name map is filled only from the control's direct children, and it is
            // built only when the control is also a ContainerAp.
            if (controlAp instanceof ContainerAp) {
                List<ControlAp<?>> childItems = ((ContainerAp<?>) controlAp).getItems();
                if (childItems != null) {
                    for (ControlAp<?> child : childItems) {
                        String childKey = child.getKey();
                        // A child is listed under its own key and, for a list column with a
                        // non-blank list field id, also under that id. A later child whose key
                        // matches replaces the earlier name.
                        String childName = String.valueOf(child.getName());
                        keyToName.put(childKey, childName);
                        if (child instanceof ListColumnAp) {
                            String listFieldId = ((ListColumnAp) child).getListFieldId();
                            if (StringUtils.isNotBlank(listFieldId)) {
                                keyToName.put(listFieldId, childName);
                            }
                        }
                    }
                }
            }

            // 构建冻结列列表
            List<Map<String, String>> freezeList = new ArrayList<>();
            // A null or empty freezeItems skips the build, so an empty list is stored and every
            // frozen column is cleared.
            if (freezeItems != null && !freezeItems.isEmpty()) {
                Set<String> keySet = new HashSet<>();
                // The loop stops at the first bad item and returns a failure. Because the control
                // is not changed until after validation, no partial list is ever applied.
                for (int i = 0; i < freezeItems.size(); i++) {
                    Map<String, Object> item = freezeItems.get(i);
                    // The failure message gives a 1-based position, so a blank key in the third
                    // item reports "3".
                    String key = toStr(item.get("freezelistkey"));
                    if (StringUtils.isBlank(key)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 个冻结列的 freezelistkey 不能为空。",
                                        "ComplexPropertyService_FL_3", "bos-designer-ai", new Object[0]),
                                String.valueOf(i + 1)));
                    }
                    // 校验重复 key
                    if (!keySet.add(key)) {
                        // keySet.add returns false for a key that was already seen, so the second
                        // occurrence of a key causes the failure.
                        return PropertyResult.fail(String.format(ResManager.loadKDString("冻结列标识 '%1$s' 重复。",
                                "ComplexPropertyService_FL_4", "bos-designer-ai", new Object[0]), key));
                    }
                    // Each stored entry holds exactly four string fields, with no other fields
                    // from the input item carried over.
                    Map<String, String> freezeItem = new HashMap<>(4);
                    freezeItem.put("freezelistkey", key);
                    // listname：优先使用传入值，否则从子控件自动查找
                    String listname = item.containsKey("listname")
                            ? toStr(item.get("listname")) : "";
                    // A blank or missing listname is filled from the children map. A key with no
                    // matching child gets an empty name.
                    if (StringUtils.isBlank(listname)) {
                        listname = keyToName.getOrDefault(key, "");
                    }
                    freezeItem.put("listname", listname);
                    // A missing flag defaults to "false". A flag that is present is stored as its
                    // string form and later compared to "true" ignoring case, so "TRUE" counts as
                    // frozen and other text does not.
                    freezeItem.put("isfreeze", item.containsKey("isfreeze") ? toStr(item.get("isfreeze")) : "false");
                    freezeItem.put("isfreezer", item.containsKey("isfreezer") ? toStr(item.get("isfreezer")) : "false");
                    freezeList.add(freezeItem);
                }

                // 冻结联动：左冻结必须按顺序从头依次冻结（中间不能空），右冻结必须从尾部联动
                applyFreezeCascade(freezeList);

                // 校验同一项不可同时为左冻结和右冻结
                for (Map<String, String> fi : freezeList) {
                    // This check runs after the cascade, so it catches overlaps the cascade
                    // creates. With flags A(left=false), B(right=true), C(left=true), the cascade
                    // makes A, B and C left-frozen and B and C right-frozen, and B fails.
                    if ("true".equalsIgnoreCase(fi.get("isfreeze"))
                            && "true".equalsIgnoreCase(fi.get("isfreezer"))) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("列 '%1$s' 不能同时设置左冻结和右冻结。", "ComplexPropertyService_FL_5", "bos-designer-ai", new Object[0]),
                                fi.get("freezelistkey")));
                    }
                }
            }
            // The whole list replaces the old one, and the type check above guarantees that the
            // else branch is a MobTableAp.
            if (controlAp instanceof EntryAp) {
                ((EntryAp) controlAp).setFreezeList(freezeList);
            } else {
                ((MobTableAp) controlAp).setFreezeList(freezeList);
            }
            // Saving happens only after every item has passed validation.
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // The message labels the failure "FreezeList" and carries the exception text.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "FreezeList", e.getMessage()));
        }
    }

    /**
     * 冻结联动：确保左冻结从头依次不间断、右冻结从尾部联动。
     * 若存在左冻结项，则找到最后一个左冻结项，在此之前（含）的所有项强制 isfreeze=true，
     * 之后的所有项强制 isfreeze=false（中间不能有空项）。
     * 若存在右冻结项，则从左向右找到第一个右冻结项，在此之后（含）的所有项强制 isfreezer=true，
     * 之前的所有项强制 isfreezer=false（从尾部开始联动）。
     */
    private static void applyFreezeCascade(List<Map<String, String>> freezeList) {
        // An empty list has nothing to cascade. The map entries are changed in place, so the
        // caller's list reflects every rewrite.
        if (freezeList == null || freezeList.isEmpty()) {
            return;
        }
        // 左冻结：找到最后一个 isfreeze=true 的项，之前全部 true，之后全部 false
        int lastLeftFreezeIdx = -1;
        // The scan runs backwards to find the last left-frozen index. Only "true", ignoring case,
        // counts.
        for (int i = freezeList.size() - 1; i >= 0; i--) {
            if ("true".equalsIgnoreCase(freezeList.get(i).get("isfreeze"))) {
                lastLeftFreezeIdx = i;
                break;
            }
        }
        // Everything up to that index becomes left-frozen and everything after it does not. For
        // example, flags false,true,false,false become true,true,false,false. If no item is
        // left-frozen, the flags are left exactly as given.
        if (lastLeftFreezeIdx >= 0) {
            for (int i = 0; i <= lastLeftFreezeIdx; i++) {
                freezeList.get(i).put("isfreeze", "true");
            }
            for (int i = lastLeftFreezeIdx + 1; i < freezeList.size(); i++) {
                freezeList.get(i).put("isfreeze", "false");
            }
        }
        // 右冻结：找到第一个 isfreezer=true 的项，之后全部 true，之前全部 false
        int firstRightFreezeIdx = -1;
        // The scan runs forwards to find the first right-frozen index, which mirrors the left
        // pass.
        for (int i = 0; i < freezeList.size(); i++) {
            if ("true".equalsIgnoreCase(freezeList.get(i).get("isfreezer"))) {
                firstRightFreezeIdx = i;
                break;
            }
        }
        // Everything from that index to the end becomes right-frozen. For example, flags
        // false,false,true,false become false,false,true,true.
        if (firstRightFreezeIdx >= 0) {
            for (int i = firstRightFreezeIdx; i < freezeList.size(); i++) {
                freezeList.get(i).put("isfreezer", "true");
            }
            // Items before the first right-frozen index are forced to "false", which also
            // normalises any non-"true" text there to "false".
            for (int i = 0; i < firstRightFreezeIdx; i++) {
                freezeList.get(i).put("isfreezer", "false");
            }
        }
    }

/*
 * Validates and writes four designer properties on a form's layout metadata: the hidden initial
 * columns and instant-sync settings of an entry grid, the default fields of a filter view, and the
 * sort fields of a list control. Every public method follows the same path. It loads the metadata
 * context for the form number, confirms the form is editable, rebuilds the key index and looks up
 * the control by key, checking its type. It then collects the keys or field names the control
 * accepts, validates the caller's items in order, replaces the whole property and saves through
 * MetaPropertyService.saveMetadata. Failures come back as a PropertyResult instead of an
 * exception.
 */
/**
 * Holds only static methods and no fields; each call loads and saves its own metadata context, so
 * calls do not depend on each other.
 */
    /**
     * setInitField — 单据体默认显示列配置。initField 格式：
     * {@code [{fieldkey, isvisible}]}。仅 {@code isvisible=false}（即初始隐藏）的列进入配置；
     * 未传入任何项时 {@code initField} 保存为空列表。
     * fieldkey 必须存在于单据体的子控件（含嵌套容器）中，禁止重复 fieldkey，isvisible 仅支持 "true"/"false"，缺省为 "false"。
     */
    public static PropertyResult setInitField(String formNumber, String elementKey, List<Map<String, Object>> initFieldItems) {
        // Any exception from loading, lookup or saving is caught at the end and turned into a
        // failure labelled InitField, so callers only ever receive a PropertyResult.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            // A null context means no form matches formNumber; checking it first keeps later steps
            // from touching a missing metadata object.
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            // A non-null message from checkEditable blocks the change and is returned unchanged as
            // the failure text.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_IF_0", "bos-designer-ai", new Object[0]));
            }
            // The index is rebuilt before getItemByKey so the lookup sees the current controls;
            // every setter here does this before its lookup.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_IF_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof EntryAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是单据体，无法设置默认显示列。", "ComplexPropertyService_IF_2", "bos-designer-ai", new Object[0]));
            }
            // 收集单据体下所有子控件的 fieldkey（含递归进入的容器）
            Set<String> validFieldKeys = new HashSet<>();
            // EntryAp was already checked, so this branch only guards the cast; collectFieldKeys
            // walks nested containers, so keys inside a container within the entry are accepted
            // too.
            if (controlAp instanceof ContainerAp) {
                collectFieldKeys(((ContainerAp) controlAp).getItems(), validFieldKeys);
            }
            // Starts empty, so a null or empty item list saves an empty list and clears any
            // existing hidden-column configuration.
            List<Map<String, String>> initField = new ArrayList<>();
            if (initFieldItems != null && !initFieldItems.isEmpty()) {
                // Fails only when items were supplied but the entry has no keyed children; an
                // empty request never reaches this check.
                if (validFieldKeys.isEmpty()) {
                    return PropertyResult.fail(ResManager.loadKDString("单据体中没有可配置的字段。", "ComplexPropertyService_IF_6", "bos-designer-ai", new Object[0]));
                }
                Set<String> keySet = new HashSet<>();
                // Items are checked in order and the first bad one ends the call with nothing
                // written; positions in messages are 1-based, so the third item reports 3.
                for (int i = 0; i < initFieldItems.size(); i++) {
                    Map<String, Object> item = initFieldItems.get(i);
                    String fieldkey = toStr(item.get("fieldkey"));
                    if (StringUtils.isBlank(fieldkey)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 fieldkey 不能为空。", "ComplexPropertyService_IF_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                    }
                    // Set.add returns false on a repeat, so recording and duplicate detection
                    // happen in one step; e.g. keys a, b, a fail at the third item naming 'a'.
                    if (!keySet.add(fieldkey)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldkey '%1$s' 重复。", "ComplexPropertyService_IF_4", "bos-designer-ai", new Object[0]), fieldkey));
                    }
                    if (!validFieldKeys.contains(fieldkey)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldkey '%1$s' 不存在于单据体 '%2$s' 的子控件中。", "ComplexPropertyService_IF_5", "bos-designer-ai", new Object[0]), fieldkey, elementKey));
                    }
                    // A missing isvisible counts as false, meaning the column starts hidden.
                    String isvisible = item.containsKey("isvisible") ? toStr(item.get("isvisible")) : "false";
                    // The comparison is exact and case-sensitive, so values such as "TRUE" or "1"
                    // fail with the item's position.
                    if (!"true".equals(isvisible) && !"false".equals(isvisible)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 isvisible 值无效: '%2$s'，仅支持 \"true\" 或 \"false\"。", "ComplexPropertyService_IF_7", "bos-designer-ai", new Object[0]), String.valueOf(i + 1), isvisible));
                    }
                    // 只有 isvisible=false（初始隐藏）的列才进入 initField 配置
                    if ("false".equals(isvisible)) {
                        // Every stored entry has isvisible "false"; e.g. items {a,true} and
                        // {b,false} save only [{fieldkey:b, isvisible:false}].
                        Map<String, String> initItem = new HashMap<>(4);
                        initItem.put("fieldkey", fieldkey);
                        initItem.put("isvisible", isvisible);
                        initField.add(initItem);
                    }
                }
            }
            ((EntryAp) controlAp).setInitField(initField);
            // The save result becomes the call's result; every validation failure above returns
            // before the entry is modified.
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // If the exception has no message, String.format inserts the text null in its place.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "InitField", e.getMessage()));
        }
    }


    /**
     * setInstantSync — 单据体数据实时同步配置。instantSyncData 结构：
     * <pre>{
     *   "click": true,
     *   "dbclick": true,
     *   "columns": [{"fieldkey": "col1", "canUpdate": true}]
     * }</pre>
     * click/dbclick 缺省为 true，值为 false 的项写入 {@link InstantSync} 的 action（逗号分隔）。
     * 列级仅 {@code canUpdate=false} 的列写入 columns；fieldkey 必须是单据体的直接子控件。
     * action 与 columns 均为空，或未传入任何数据时，移除 instantSync。
     */
    public static PropertyResult setInstantSync(String formNumber, String elementKey, Map<String, Object> instantSyncData) {
        // Runs the same load, editability, key and type checks as setInitField, with failure
        // messages keyed IS_*.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_IS_0", "bos-designer-ai", new Object[0]));
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_IS_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof EntryAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是单据体，无法设置数据实时同步。", "ComplexPropertyService_IS_2", "bos-designer-ai", new Object[0]));
            }
            EntryAp entryAp = (EntryAp) controlAp;
            // 未传入任何配置 = 移除 instantSync（null）
            if (instantSyncData == null || instantSyncData.isEmpty()) {
                // Both a null map and an empty map take this path and save immediately, without
                // any column validation.
                entryAp.setInstantSync(null);
                return MetaPropertyService.saveMetadata(ctx);
            }
            // click/dbclick 为 false 时写入 action
            StringBuilder actionBuilder = new StringBuilder();
            // An absent click or dbclick defaults to enabled, so only an explicit false disables
            // that action.
            boolean clickEnabled = instantSyncData.containsKey("click") ? toBool(instantSyncData.get("click")) : true;
            boolean dbclickEnabled = instantSyncData.containsKey("dbclick") ? toBool(instantSyncData.get("dbclick")) : true;
            // Disabled actions are listed, not enabled ones: click false with dbclick true yields
            // "click"; both false yield "click,dbclick".
            if (!clickEnabled) {
                actionBuilder.append("click").append(",");
            }
            if (!dbclickEnabled) {
                actionBuilder.append("dbclick").append(",");
            }
            // Drops the trailing comma appended after each name; when nothing is disabled the
            // builder is empty and action stays an empty string.
            if (actionBuilder.length() > 0) {
                actionBuilder.deleteCharAt(actionBuilder.length() - 1);
            }
            String action = actionBuilder.toString();
            // columns 转映射：canUpdate=false 的列进入映射，canUpdate=true（默认）不进映射
            Map<String, Object> columns = new HashMap<>();
            // A missing columns key and an explicit null value both leave columns empty without
            // error; any other non-List value fails.
            if (instantSyncData.containsKey("columns")) {
                Object columnsObj = instantSyncData.get("columns");
                if (columnsObj != null && !(columnsObj instanceof List)) {
                    return PropertyResult.fail(ResManager.loadKDString("columns 必须是 List 类型。", "ComplexPropertyService_IS_6", "bos-designer-ai", new Object[0]));
                }
                if (columnsObj instanceof List) {
                    // An unchecked cast: elements are assumed to be maps, and a different element
                    // type surfaces as a ClassCastException caught at the end.
                    List<Map<String, Object>> columnItems = (List<Map<String, Object>>) columnsObj;
                    Set<String> validFieldKeys = new HashSet<>();
                    // Unlike setInitField, only direct children of the entry are valid keys, so a
                    // field inside a container within the entry is rejected here.
                    List<ControlAp<?>> childItems = entryAp.getItems();
                    if (childItems != null) {
                        for (ControlAp<?> child : childItems) {
                            if (StringUtils.isNotBlank(child.getKey())) {
                                validFieldKeys.add(child.getKey());
                            }
                        }
                    }
                    // An empty columns list passes even when the entry has no children; it simply
                    // adds nothing.
                    if (!columnItems.isEmpty() && validFieldKeys.isEmpty()) {
                        return PropertyResult.fail(ResManager.loadKDString("单据体中没有可配置的字段。", "ComplexPropertyService_IS_7", "bos-designer-ai", new Object[0]));
                    }
                    Set<String> keySet = new HashSet<>();
                    // Each item is checked for a blank key, then a repeat, then existence; the
                    // first failure ends the call with nothing saved.
                    for (int i = 0; i < columnItems.size(); i++) {
                        Map<String, Object> item = columnItems.get(i);
                        String fieldkey = toStr(item.get("fieldkey"));
                        if (StringUtils.isBlank(fieldkey)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 个列配置的 fieldkey 不能为空。", "ComplexPropertyService_IS_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                        }
                        if (!keySet.add(fieldkey)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString("列配置的 fieldkey '%1$s' 重复。", "ComplexPropertyService_IS_4", "bos-designer-ai", new Object[0]), fieldkey));
                        }
                        if (!validFieldKeys.contains(fieldkey)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString("fieldkey '%1$s' 不存在于单据体 '%2$s' 的子控件中。", "ComplexPropertyService_IS_5", "bos-designer-ai", new Object[0]), fieldkey, elementKey));
                        }
                        // canUpdate defaults to true when the key is absent.
                        boolean canUpdate = item.containsKey("canUpdate") ? toBool(item.get("canUpdate")) : true;
                        if (!canUpdate) {
                            // canUpdate=true 是默认行为，不入映射；仅 canUpdate=false 进入映射
                            Map<String, Object> canUpdateMap = new HashMap<>(1);
                            canUpdateMap.put("canUpdate", false);
                            // Each locked column maps to {canUpdate:false}; e.g. columns
                            // [{col1,false}, {col2,true}] produce {col1:{canUpdate:false}}.
                            columns.put(fieldkey, canUpdateMap);
                        }
                    }
                }
            }
            // action 为空且 columns 为空 → 整个 InstantSync 对象移除；否则 new InstantSync 含 action+columns
            if (StringUtils.isBlank(action) && columns.isEmpty()) {
                entryAp.setInstantSync(null);
            } else {
                InstantSync instantSync = new InstantSync();
                instantSync.setAction(action);
                // An empty column map is stored as null rather than an empty map, so an
                // action-only setting carries no columns entry.
                instantSync.setColumns(columns.isEmpty() ? null : columns);
                entryAp.setInstantSync(instantSync);
            }
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Unexpected errors, including a failed cast of column items, are reported under the
            // label InstantSync.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "InstantSync", e.getMessage()));
        }
    }

    /** 递归收集单据体子控件中的所有 key */
    private static void collectFieldKeys(List<ControlAp<?>> items, Set<String> keys) {
        // Recursion is depth-first: each item's non-blank key is added, then any ContainerAp is
        // descended, so keys from every nesting level land in one flat set. A null list at any
        // level is skipped, and keys shared by several items collapse into one entry.
        if (items == null) {
            return;
        }
        for (ControlAp<?> item : items) {
            if (StringUtils.isNotBlank(item.getKey())) {
                keys.add(item.getKey());
            }
            if (item instanceof ContainerAp) {
                collectFieldKeys(((ContainerAp) item).getItems(), keys);
            }
        }
    }

    /**
     * setDefaultHiddenFields — 过滤视图的默认字段。每项结构：{@code {FieldName}}。
     * 按传入的 FieldName 重置 {@link DefaultHiddenField} 列表。
     * 过滤视图有过滤列时，FieldName 必须存在于其过滤列中，禁止重复 FieldName。
     */
    public static PropertyResult setDefaultHiddenFields(String formNumber, String elementKey, List<Map<String, Object>> fieldNames) {
        // Runs the same load, editability, key and type checks as the other setters, with failure
        // messages keyed DHF_*.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_DHF_0", "bos-designer-ai", new Object[0]));
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_DHF_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof FilterGridViewAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是过滤视图，无法设置初始字段。", "ComplexPropertyService_DHF_2", "bos-designer-ai", new Object[0]));
            }
            FilterGridViewAp filterGridViewAp = (FilterGridViewAp) controlAp;
            // 收集过滤视图直接下级的 CommonFilterColumnAp 的字段名
            Set<String> validFieldNames = new HashSet<>();
            // Scans every item in the form metadata and matches on parent id, so only
            // CommonFilterColumnAp items directly under this view count; deeper descendants are
            // excluded.
            for (ControlAp<?> item : ctx.formMetadata.getItems()) {
                if (controlAp.getId().equals(item.getParentId()) && item instanceof CommonFilterColumnAp) {
                    String fn = ((CommonFilterColumnAp) item).getFieldName();
                    if (StringUtils.isNotBlank(fn)) {
                        validFieldNames.add(fn);
                    }
                }
            }
            // Starts empty, so a null or empty request clears the default fields.
            List<DefaultHiddenField> defaultFields = new ArrayList<>();
            if (fieldNames != null && !fieldNames.isEmpty()) {
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < fieldNames.size(); i++) {
                    Map<String, Object> item = fieldNames.get(i);
                    String fn = toStr(item.get("FieldName"));
                    if (StringUtils.isBlank(fn)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 FieldName 不能为空。", "ComplexPropertyService_DHF_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                    }
                    if (!seen.add(fn)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("FieldName '%1$s' 重复。", "ComplexPropertyService_DHF_4", "bos-designer-ai", new Object[0]), fn));
                    }
                    // When the view has no filter columns, validFieldNames is empty and any
                    // non-blank, non-repeated name is accepted.
                    if (!validFieldNames.isEmpty() && !validFieldNames.contains(fn)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("FieldName '%1$s' 不存在于过滤视图 '%2$s' 的过滤列中。", "ComplexPropertyService_DHF_5", "bos-designer-ai", new Object[0]), fn, elementKey));
                    }
                    // Entries are appended in request order.
                    DefaultHiddenField dhf = new DefaultHiddenField();
                    dhf.setFieldName(fn);
                    defaultFields.add(dhf);
                }
            }
            // The whole list on the filter view is replaced by the validated one.
            filterGridViewAp.setDefaultShowFields(defaultFields);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Unexpected errors are reported under the label DefaultHiddenFields.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "DefaultHiddenFields", e.getMessage()));
        }
    }

    /**
     * setListSortSetting — 列表排序字段，支持多个。
     * 直接按传入的 fieldName 重置排序列表，不追加；sortType 缺省为 ASC。
     * 列表控件下有列时，fieldName 必须是其下级列的字段，禁止重复 fieldName。
     */
    public static PropertyResult setListSortSetting(String formNumber, String elementKey, List<Map<String, Object>> sortItems) {
        // Runs the same load, editability, key and type checks as the other setters, with failure
        // messages keyed LSS_*.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_LSS_0", "bos-designer-ai", new Object[0]));
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_LSS_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof BillListAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是列表控件，无法设置排序。", "ComplexPropertyService_LSS_2", "bos-designer-ai", new Object[0]));
            }
            BillListAp billListAp = (BillListAp) controlAp;
            Set<String> validSortFields = new HashSet<>();
            // 反复扩展，收集列表控件所有下级控件的 id
            Set<String> descendantIds = new HashSet<>();
            // The list control's own id seeds the set, so its direct children match on parent id
            // in the first pass.
            descendantIds.add(billListAp.getId());
            boolean expanded = true;
            // Full passes over all items repeat until one adds no new id, which also catches
            // children listed before their parents. E.g. list L, group G under L and column C
            // under G, with C listed before G: pass one adds G, pass two adds C, and pass three
            // adds nothing and ends the loop.
            while (expanded) {
                expanded = false;
                for (ControlAp<?> it : ctx.formMetadata.getItems()) {
                    // descendantIds.add returns true only for a new id, so revisiting known items
                    // never sets expanded and the loop always terminates.
                    if (it.getParentId() != null && descendantIds.contains(it.getParentId())
                            && descendantIds.add(it.getId())) {
                        expanded = true;
                    }
                }
            }
            for (ControlAp<?> it : ctx.formMetadata.getItems()) {
                // Valid sort fields come from getListFieldId of descendant ListColumnAp items, not
                // from their control keys, so a fieldName must match a list field id.
                if (it instanceof ListColumnAp && descendantIds.contains(it.getId())) {
                    String fid = ((ListColumnAp) it).getListFieldId();
                    if (StringUtils.isNotBlank(fid)) {
                        validSortFields.add(fid);
                    }
                }
            }
            List<FieldSort> sortSetting = new ArrayList<>();
            if (sortItems != null && !sortItems.isEmpty()) {
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < sortItems.size(); i++) {
                    Map<String, Object> item = sortItems.get(i);
                    String fieldName = toStr(item.get("fieldName"));
                    if (StringUtils.isBlank(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 fieldName 不能为空。", "ComplexPropertyService_LSS_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                    }
                    if (!seen.add(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldName '%1$s' 重复。", "ComplexPropertyService_LSS_4", "bos-designer-ai", new Object[0]), fieldName));
                    }
                    // An empty validSortFields set, meaning no descendant column carries a field
                    // id, disables the existence check so any name is accepted.
                    if (!validSortFields.isEmpty() && !validSortFields.contains(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldName '%1$s' 不存在于列表控件 '%2$s' 的列中。", "ComplexPropertyService_LSS_6", "bos-designer-ai", new Object[0]), fieldName, elementKey));
                    }
                    // getOrDefault supplies ASC only when the key is missing; upper-casing makes
                    // "desc" valid as DESC, while a value such as "down" fails, reporting "DOWN".
                    String sortTypeStr = toStr(item.getOrDefault("sortType", "ASC")).toUpperCase();
                    SortType sortType;
                    switch (sortTypeStr) {
                        case "ASC":
                            sortType = SortType.ASC;
                            break;
                        case "DESC":
                            sortType = SortType.DESC;
                            break;
                        default:
                            return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 sortType 值无效: '%2$s'，仅支持 \"ASC\" 或 \"DESC\"。", "ComplexPropertyService_LSS_5", "bos-designer-ai", new Object[0]), String.valueOf(i + 1), sortTypeStr));
                    }
                    // Sort entries keep the request order.
                    sortSetting.add(new FieldSort(fieldName, sortType));
                }
            }
            // The previous sort list is replaced entirely, and a null or empty request leaves an
            // empty list.
            billListAp.setSortSetting(sortSetting);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Unexpected errors are reported under the label ListSortSetting.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "ListSortSetting", e.getMessage()));
        }
    }

/*
 * Applies structured designer properties, whose values are maps, lists or typed objects rather
 * than plain strings, to stored form metadata. The root-layout settings and the search field items
 * load a MetaContext with loadCtx, check editability, change the in-memory metadata, save it with
 * MetaPropertyService.saveMetadata, and turn any exception into a failed PropertyResult. Batch
 * features, the tracking set and default values instead pass a callback to withMainEntity,
 * withBillEntity or withField, where a null return means success and a string is the failure
 * message. Simple ids are sent to MetaPropertyService.setProperties as single-entry maps.
 */
/**
 * 复杂类型属性设置服务。
 *
 * <p>用于操作表单设计器中"复杂"类型的属性,即 value 不是简单字符串,而是
 * Map / List / 嵌套对象等结构化数据的属性,例如:</p>
 *
 * <ul>
 *   <li>{@code BatchFeaturesEdit} — 单据主实体字段批量Features(嵌套 Map&lt;fieldKey, Map&lt;prop, val&gt;&gt;)</li>
 *   <li>{@code ListUserOption} — 单据列表用户自定义参数(setListUserOption)</li>
 *   <li>{@code ListOpenLayoutBill} — 单据列表打开布局单据(setListOpenLayoutBill)</li>
 *   <li>{@code FieldId} — 字段关联ID(setFieldId)</li>
 *   <li>{@code EntryId} — 分录关联ID(setEntryId)</li>
 *   <li>{@code SearchFieldItems} — 搜索栏搜索字段项(setSearchFieldItems)</li>
 *   <li>{@code TabLayout} — 单据表单页签排版设置(setTabLayout)</li>
 *   <li>{@code CtLinkSet} — 单据跟踪配置(setCtLinkSet)</li>
 *   <li>{@code ListFieldId} — 列表字段ID(setListFieldId)</li>
 *   <li>{@code OperationKey} — 控件绑定的操作标识(setOperationKey)</li>
 *   <li>{@code DefValue} — 字段缺省值,数值类字段校验数值格式(setDefValue)</li>
 * </ul>
 *
 * <p>所有失败都封装到 {@link PropertyResult#fail(String)}。</p>
 */
    // ======================== 1. BatchFeaturesEdit ========================

    /**
     * 设置单据主实体字段批量Features。
     *
     * <p>批量修改 FormMetadata 中多个字段的 Features 信息,
     * 支持一次调用修改多个字段的多个属性。</p>
     *
     * <p>batchData 为 Map 格式:Map&lt;fieldKey, Map&lt;propertyName, value&gt;&gt;,
     * 其中 fieldKey 是字段标识,propertyName 是 Features 属性名,value 是属性值(按布尔值解析)。</p>
     *
     * <p>支持的 Features 属性名(共9个):</p>
     * <ul>
     *   <li>Copyable</li>
     *   <li>Importable</li>
     *   <li>Exportable</li>
     *   <li>BulkEditable</li>
     *   <li>MultiFillable</li>
     *   <li>SeriesNewTote</li>
     *   <li>ConvertTote</li>
     *   <li>AllowVoucher</li>
     *   <li>F7BatchFill</li>
     * </ul>
     *
     * @param formNumber 表单标识
     * @param batchData  批量Features数据,fieldKey → (propertyName → value)
     * @return {@link PropertyResult},失败时 message 包含具体错误信息
     */
    public static PropertyResult setBatchFeaturesEdit(String formNumber, Map<String, Object> batchData) {
        return withMainEntity(formNumber, "BatchFeaturesEdit", (ctx, mainEntity) -> {
            // A null or empty batchData changes nothing and still returns null, so it counts as
            // success, not as an error.
            if (batchData == null || batchData.isEmpty()) {
                // 空数据不做任何操作
                return null;
            }

            // Errors are collected rather than returned at once. A bad entry is skipped with
            // continue and every other field in the batch is still updated, so for {"a": {...},
            // "b": "x"} field a gets its flags while the result carries only the message for b.
            StringBuilder errors = new StringBuilder();

            // 遍历每个字段的 Features 设置
            for (Map.Entry<String, Object> entry : batchData.entrySet()) {
                String elementKey = entry.getKey();
                // Each value must itself be a Map of flag names; a scalar such as true given for a
                // field key is reported and skipped instead of being cast.
                if (!(entry.getValue() instanceof Map)) {
                    errors.append(String.format(ResManager.loadKDString("字段 %1$s 的值必须是 Map 类型；",
                            "ComplexPropertyService_BFE_1", "bos-designer-ai"), elementKey));
                    continue;
                }

                // The cast is unchecked. Keys inside props are only compared by name below, so
                // keys that are not Strings are never matched.
                @SuppressWarnings("unchecked")
                Map<String, Object> props = (Map<String, Object>) entry.getValue();

                // 在主实体中按 elementKey 查找字段
                Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
                // Lookup goes through ctx.entityMetadata rather than the layout, so the key must
                // be a field key. An unknown key adds one message and the loop moves on.
                if (field == null) {
                    errors.append(String.format(ResManager.loadKDString("未找到字段: %1$s；",
                            "ComplexPropertyService_BFE_0", "bos-designer-ai"), elementKey));
                    continue;
                }

                // 获取 Features 对象（若为空则创建）
                Features f = field.getFeatures();
                // A field without Features gets a fresh object, and setFeatures attaches it.
                // Without that call the flags set below would land on a detached object and be
                // lost.
                if (f == null) {
                    f = new Features();
                    field.setFeatures(f);
                }

                // 逐个属性设置
                if (props.containsKey("Copyable")) {
                    // Only flags present as keys are touched, so a partial map such as {Copyable:
                    // false} leaves the other eight flags as they were; every value goes through
                    // toBool.
                    f.setCopyable(toBool(props.get("Copyable")));
                }
                if (props.containsKey("Importable")) {
                    f.setImportable(toBool(props.get("Importable")));
                }
                if (props.containsKey("Exportable")) {
                    f.setExportable(toBool(props.get("Exportable")));
                }
                if (props.containsKey("BulkEditable")) {
                    f.setBulkEditable(toBool(props.get("BulkEditable")));
                }
                if (props.containsKey("MultiFillable")) {
                    f.setMultiFillable(toBool(props.get("MultiFillable")));
                }
                if (props.containsKey("SeriesNewTote")) {
                    f.setSeriesNewTote(toBool(props.get("SeriesNewTote")));
                }
                if (props.containsKey("ConvertTote")) {
                    f.setConvertTote(toBool(props.get("ConvertTote")));
                }
                if (props.containsKey("AllowVoucher")) {
                    // The incoming key is AllowVoucher while the setter is setAllowvoucher, so
                    // callers must spell the key exactly as in the condition.
                    f.setAllowvoucher(toBool(props.get("AllowVoucher")));
                }
                if (props.containsKey("F7BatchFill")) {
                    f.setF7BatchFill(toBool(props.get("F7BatchFill")));
                }
            }

            // 若有校验错误,返回错误信息
            if (errors.length() > 0) {
                // Messages are joined in the map's iteration order, and each one ends with the
                // separator from its own resource string.
                return errors.toString();
            }

            return null;
        });
    }

    // ======================== 2. ListUserOption ========================

    /**
     * 设置单据列表用户自定义参数。
     *
     * <p>该属性挂在 FormMetadata 的 RootAp 上,因此走 {@code loadCtx} + 手动
     * {@code MetaPropertyService.saveMetadata}。传入 null 或空白字符串表示清空该属性;
     * 否则先校验参数表单后写入。</p>
     *
     * @param formNumber           表单标识
     * @param listOptionFormNumber 参数表单标识;传入 null 或空白字符串表示清空
     * @return {@link PropertyResult}
     */
    public static PropertyResult setListUserOption(String formNumber, String listOptionFormNumber) {
        try {
            // loadCtx yields null when the form cannot be loaded, and that is reported as a
            // missing form before any edit check runs.
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            // Editability is checked before anything on the metadata changes, and a non-null
            // string from checkEditable is returned unchanged as the failure message.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "表单元数据rootAp为空。", "ComplexPropertyService_FV_1", "bos-designer-ai"));
            }

            // 空值表示清空该属性
            if (StringUtils.isBlank(listOptionFormNumber)) {
                // Clearing writes null and saves at once, skipping the parameter-form check; input
                // made only of whitespace also counts as blank.
                rootAp.setListUserOption(null);
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 校验参数表单
            String validErr = validateParameterForm(listOptionFormNumber, "ListUserOption",
                    rootAp.getListUserOption());
            // validateParameterForm receives the new number, the property name and the value now
            // stored on the root layout. Any non-null result aborts before the root layout is
            // changed.
            if (validErr != null) {
                return PropertyResult.fail(validErr);
            }

            // The number is stored as given, without trimming, unlike the layout bill setter.
            rootAp.setListUserOption(listOptionFormNumber);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Any exception during load, check or save becomes a failure whose text names the
            // property and the exception message; nothing is rethrown.
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"), "ListUserOption", e.getMessage()));
        }
    }

    // ======================== 3. ListOpenLayoutBill ========================

    /**
     * 设置单据列表打开布局单据。
     *
     * <p>该属性挂在 FormMetadata 的 RootAp 上,因此走 {@code loadCtx} + 手动
     * {@code MetaPropertyService.saveMetadata}。</p>
     *
     * <p>取值为布局单据的编码,传空白字符串或 null 表示清空该属性。</p>
     *
     * @param formNumber 表单标识
     * @param layoutNumber 布局单据编码;传空白字符串或 null 表示清空
     * @return PropertyResult
     */
    public static PropertyResult setListOpenLayoutBill(String formNumber, String layoutNumber) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "表单元数据rootAp为空。",
                        "ComplexPropertyService_FV_1", "bos-designer-ai"));
            }

            // 空值表示清空该属性
            if (StringUtils.isBlank(layoutNumber)) {
                // Clearing here writes an empty string, not null as setListUserOption does, so a
                // cleared value reads back as "".
                rootAp.setListOpenLayoutBill("");
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 通过 entityId 反查 masterId,实体模型类型已知时校验布局是否存在
            String entityId = ctx.formMetadata.getEntityId();
            // The master id is looked up from the form's entity id and passed to the layout check
            // together with the entity's model type.
            String masterId = MetadataDao.getMasterId(entityId);
            // If the entity metadata is missing or reports no model type, validation is skipped
            // and the trimmed number is written unchecked.
            String modelType = ctx.entityMetadata != null ? ctx.entityMetadata.getModelType() : null;
            if (modelType != null) {
                // Validation and storage both use the trimmed number, so " L01 " is checked and
                // saved as "L01".
                String validErr = validateLayoutNumber(layoutNumber.trim(), masterId, modelType);
                if (validErr != null) {
                    return PropertyResult.fail(validErr);
                }
            }

            rootAp.setListOpenLayoutBill(layoutNumber.trim());
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"),
                    "ListOpenLayoutBill", e.getMessage()));
        }
    }

    // ======================== 4. FieldId ========================

    /**
     * 设置字段关联ID。
     *
     * <p>{@code fieldId} 为 null 时按空字符串写入。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param fieldId    字段关联ID(null 按空字符串处理)
     * @return {@link PropertyResult}
     */
    public static PropertyResult setFieldId(String formNumber, String elementKey, String fieldId) {
        Map<String, Object> props = new HashMap<>();
        // Null becomes an empty string so the property is written as cleared. setProperties
        // receives a one-entry map keyed by the property name.
        props.put("FieldId", fieldId != null ? fieldId : "");
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    // ======================== 5. EntryId ========================

    /**
     * 设置分录关联ID。
     *
     * <p>{@code entryId} 为 null 时按空字符串写入。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param entryId    分录关联ID(null 按空字符串处理)
     * @return {@link PropertyResult}
     */
    public static PropertyResult setEntryId(String formNumber, String elementKey, String entryId) {
        // 复用 setProperties,但需要特殊处理 null 值
        Map<String, Object> props = new HashMap<>();
        props.put("EntryId", entryId != null ? entryId : "");
        // The key EntryId is the property name that setProperties applies to the control named by
        // elementKey.
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    // ======================== 6. SearchFieldItems ========================

    /**
     * 设置搜索栏的搜索字段项。
     *
     * <p>backing {@code List<SearchItem>}。每项 {@code FieldName} 必填且不可重复;
     * {@code FieldCaption} 可选(构造 LocaleString)。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 搜索栏控件标识
     * @param items      搜索字段项列表,每项为 Map,键: FieldName(必填), FieldCaption(可选)
     * @return {@link PropertyResult}
     */
    public static PropertyResult setSearchFieldItems(String formNumber, String elementKey, List<Map<String, Object>> items) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            // A missing key and a control of the wrong type are separate failures, so a typo can
            // be told apart from a key that names some other control.
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "未找到控件: %1$s。", "ComplexPropertyService_SFI_0", "bos-designer-ai"), elementKey));
            }

            if (!(controlAp instanceof SearchAp)) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "目标控件不是搜索栏，无法设置搜索字段。",
                        "ComplexPropertyService_SFI_1", "bos-designer-ai"));
            }

            SearchAp searchAp = (SearchAp) controlAp;
            // A new list is always built and assigned, so the call replaces all existing search
            // items; null or empty items clears them.
            List<SearchItem> searchItems = new ArrayList<SearchItem>();
            if (items != null && !items.isEmpty()) {
                Set<String> seen = new HashSet<String>();
                // Validation and construction share one loop, but nothing is written to searchAp
                // until the loop ends, so an error at any item leaves the stored items unchanged.
                for (int i = 0; i < items.size(); i++) {
                    // A null element in items throws on item.get and ends in the generic failure
                    // from the catch block.
                    Map<String, Object> item = items.get(i);
                    String fieldName = toStr(item.get("FieldName"));
                    if (StringUtils.isBlank(fieldName)) {
                        // The position in the message is one-based, so a blank FieldName in the
                        // third map reports item 3.
                        return PropertyResult.fail(String.format(ResManager.loadKDString(
                                "第 %1$s 项的 FieldName 不能为空。",
                                "ComplexPropertyService_SFI_2", "bos-designer-ai"), String.valueOf(i + 1)));
                    }
                    // HashSet.add returns false for a name already seen, so only an exact,
                    // case-sensitive repeat fails; "name" and "Name" both pass.
                    if (!seen.add(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString(
                                "FieldName '%1$s' 重复。",
                                "ComplexPropertyService_SFI_3", "bos-designer-ai"), fieldName));
                    }
                    SearchItem si = new SearchItem();
                    si.setFieldName(fieldName);
                    // FieldCaption is optional. When it is absent the SearchItem keeps the caption
                    // its constructor gives it, and when it is present its value is wrapped in a
                    // LocaleString.
                    if (item.containsKey("FieldCaption")) {
                        si.setFieldCaption(new LocaleString(toStr(item.get("FieldCaption"))));
                    }
                    searchItems.add(si);
                }
            }
            searchAp.setSearchFieldItems(searchItems);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"),
                    "SearchFieldItems", e.getMessage()));
        }
    }

    // ======================== 7. TabLayout ========================

    /**
     * 设置单据表单页签排版设置。
     *
     * <p>该属性挂在 FormMetadata 的 RootAp 上,因此走 {@code loadCtx} + 手动
     * {@code MetaPropertyService.saveMetadata},与 {@link #setListUserOption} 风格一致。</p>
     *
     * <p>{@code tabLayoutData} = {Enabled, SplitPos, TabLayoutItems:[{PanelKey,Group,Order}]},
     * 只处理传入的键。传 null/空 Map 表示清空该属性。</p>
     *
     * <p>校验: SplitPos 非空时须为合法分割位置; TabLayoutItems 为列表时不可为空列表。</p>
     *
     * @param formNumber    表单标识
     * @param tabLayoutData 页签排版数据;null/空 Map 表示清空
     * @return {@link PropertyResult}
     */
    public static PropertyResult setTabLayout(String formNumber, Map<String, Object> tabLayoutData) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "表单元数据rootAp为空。", "ComplexPropertyService_FV_1", "bos-designer-ai"));
            }

            // null/空 Map 视为清空
            if (tabLayoutData == null || tabLayoutData.isEmpty()) {
                // An empty map clears the whole setting and saves, so an empty map cannot be used
                // to mean "change nothing".
                rootAp.setTabLayout(null);
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 在现有设置上修改,不存在时新建
            TabLayout tabLayout = rootAp.getTabLayout();
            if (tabLayout == null) {
                tabLayout = new TabLayout();
            }

            if (tabLayoutData.containsKey("Enabled")) {
                tabLayout.setEnabled(toBool(tabLayoutData.get("Enabled")));
            }

            if (tabLayoutData.containsKey("SplitPos")) {
                String splitPosStr = toStr(tabLayoutData.get("SplitPos"));
                // A blank SplitPos skips validation and is written as given, while a non-blank one
                // must pass isValidSplitPos. On failure nothing is saved, though Enabled may
                // already have changed on the in-memory object.
                if (StringUtils.isNotBlank(splitPosStr) && !isValidSplitPos(splitPosStr)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "分割位置取值范围1~2000px或1~100%。",
                            "ComplexPropertyService_TL_0", "bos-designer-ai"));
                }
                tabLayout.setSplitPos(splitPosStr);
            }

            if (tabLayoutData.containsKey("TabLayoutItems")) {
                Object itemsObj = tabLayoutData.get("TabLayoutItems");
                // A TabLayoutItems value that is not a List, null included, is ignored without
                // error, and the stored items stay as they were.
                if (itemsObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> itemMaps = (List<Map<String, Object>>) itemsObj;
                    // An explicit empty list is refused rather than treated as clearing the tabs.
                    if (itemMaps.isEmpty()) {
                        return PropertyResult.fail(ResManager.loadKDString(
                                "页签数据不能为空。", "ComplexPropertyService_TL_1", "bos-designer-ai"));
                    }
                    // The new list replaces the old one as a whole. Items are rebuilt from the
                    // maps, so earlier PanelKey, Group or Order values are not merged in.
                    List<TabLayoutItem> layoutItems = new ArrayList<TabLayoutItem>(itemMaps.size());
                    for (Map<String, Object> m : itemMaps) {
                        TabLayoutItem item = new TabLayoutItem();
                        // Each of PanelKey, Group and Order is set only when present, and Group
                        // and Order go through toInt.
                        if (m.containsKey("PanelKey")) {
                            item.setPanelKey(toStr(m.get("PanelKey")));
                        }
                        if (m.containsKey("Group")) {
                            item.setGroup(toInt(m.get("Group")));
                        }
                        if (m.containsKey("Order")) {
                            item.setOrder(toInt(m.get("Order")));
                        }
                        layoutItems.add(item);
                    }
                    tabLayout.setTabLayoutItems(layoutItems);
                }
            }

            // The assignment is needed when the TabLayout was newly created above; for an existing
            // one it sets the same object again.
            rootAp.setTabLayout(tabLayout);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"), "TabLayout", e.getMessage()));
        }
    }

    // ======================== 8. CtLinkSet ========================

    /**
     * 设置单据跟踪配置。
     *
     * <p>该属性的值对象是 CtLinkSet,包含 CtTrackerTable、LkTrackerTable、CtWbSnapTable、
     * Items 列表、Plugins 列表和 ConvRulePlugIns 列表;只处理传入的键。</p>
     *
     * @param formNumber    表单标识
     * @param ctLinkSetData CtLinkSet 数据 Map,可包含以下键:
     *                      <ul>
     *                        <li>CtTrackerTable(String)</li>
     *                        <li>LkTrackerTable(String)</li>
     *                        <li>CtWbSnapTable(String)</li>
     *                        <li>Items(List&lt;Map&gt;),每项可包含 CtParentEntityId、CtLinkEntityKey、
     *                            CtTableName、CtCtrlFldIds(缺省为空字符串)</li>
     *                        <li>Plugins(List&lt;Map&gt;)</li>
     *                        <li>ConvRulePlugIns(List&lt;Map&gt;)</li>
     *                      </ul>
     * @return PropertyResult
     */
    @SuppressWarnings("unchecked")
    public static PropertyResult setCtLinkSet(String formNumber, Map<String, Object> ctLinkSetData) {
        // ctLinkSetData is read without a null check, so it must be a map. An empty map still
        // leaves an empty CtLinkSet on the entity.
        return withBillEntity(formNumber, "CtLinkSet", (ctx, billEntity) -> {
            // 获取或创建 CtLinkSet
            CtLinkSet ctLinkSet = billEntity.getCtLinkSet();
            // A missing CtLinkSet is created and attached before any key is read, so even a call
            // with no recognised keys leaves one on the bill entity.
            if (ctLinkSet == null) {
                ctLinkSet = new CtLinkSet();
                billEntity.setCtLinkSet(ctLinkSet);
            }

            // 设置基本字段
            if (ctLinkSetData.containsKey("CtTrackerTable")) {
                // Table names are written through toStr only for the keys present, and absent ones
                // stay unchanged.
                ctLinkSet.setCtTrackerTable(toStr(ctLinkSetData.get("CtTrackerTable")));
            }
            if (ctLinkSetData.containsKey("LkTrackerTable")) {
                ctLinkSet.setLkTrackerTable(toStr(ctLinkSetData.get("LkTrackerTable")));
            }
            if (ctLinkSetData.containsKey("CtWbSnapTable")) {
                ctLinkSet.setCtWbSnapTable(toStr(ctLinkSetData.get("CtWbSnapTable")));
            }

            // 设置 Items
            if (ctLinkSetData.containsKey("Items")) {
                // The Items value is cast unchecked, so it must be a list of maps. A value of
                // another type throws ClassCastException, and a null value throws at size().
                List<Map<String, Object>> itemMaps = (List<Map<String, Object>>) ctLinkSetData.get("Items");
                // The built list replaces the stored one completely, so sending Items with one
                // entry drops all earlier entries.
                List<CtLinkSetItem> items = new ArrayList<>(itemMaps.size());
                for (Map<String, Object> m : itemMaps) {
                    CtLinkSetItem item = new CtLinkSetItem();
                    if (m.containsKey("CtParentEntityId")) {
                        item.setCtParentEntityId(toStr(m.get("CtParentEntityId")));
                    }
                    if (m.containsKey("CtLinkEntityKey")) {
                        item.setCtLinkEntityKey(toStr(m.get("CtLinkEntityKey")));
                    }
                    if (m.containsKey("CtTableName")) {
                        item.setCtTableName(toStr(m.get("CtTableName")));
                    }
                    // CtCtrlFldIds 未传时写空串
                    item.setCtCtrlFldIds(m.containsKey("CtCtrlFldIds")
                            ? toStr(m.get("CtCtrlFldIds"))
                            : "");
                    items.add(item);
                }
                ctLinkSet.setItems(items);
            }

            // 设置 Plugins
            if (ctLinkSetData.containsKey("Plugins")) {
                // Plugins and ConvRulePlugIns both go through parsePlugins, and each replaces its
                // stored list only when its key is present.
                ctLinkSet.setPlugIns(parsePlugins((List<Map<String, Object>>) ctLinkSetData.get("Plugins")));
            }

            // 设置单据转换规则插件
            if (ctLinkSetData.containsKey("ConvRulePlugIns")) {
                ctLinkSet.setConvRulePlugIns(parsePlugins((List<Map<String, Object>>) ctLinkSetData.get("ConvRulePlugIns")));
            }

            // 返回 null 表示成功
            return null;
        });
    }

    // ======================== 9. ListFieldId ========================

    /**
     * 设置列表字段ID。
     *
     * @param formNumber  表单标识
     * @param elementKey  控件标识
     * @param listFieldId 列表字段ID
     * @return {@link PropertyResult}
     */
    public static PropertyResult setListFieldId(String formNumber, String elementKey, String listFieldId) {
        Map<String, Object> props = new HashMap<>();
        props.put("ListFieldId", listFieldId);
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    // ======================== 10. OperationKey ========================

    /**
     * 设置控件绑定的操作标识。
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param operationKey 操作标识
     * @return {@link PropertyResult}
     */
    public static PropertyResult setOperationKey(String formNumber, String elementKey, String operationKey) {
        Map<String, Object> props = new HashMap<>();
        props.put("OperationKey", operationKey);
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    /**
     * 设置字段控件的缺省值。
     *
     * <p>校验规则:
     * <ol>
     *   <li>字段为数值类型且 value 非空时,value 须为合法数值;</li>
     *   <li>字段类型缺少 setDefValue() 方法时拒绝。</li>
     * </ol>
     * 通过反射按 setDefValue 的参数类型转换 value 后写入。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param value 缺省值（字符串形式）
     * @return {@link PropertyResult}
     */
    public static PropertyResult setDefValue(String formNumber, String elementKey, String value) {
        // The callback receives the field resolved from elementKey, and a non-null return is the
        // failure message.
        return withField(formNumber, elementKey, "DefValue", (ctx, field) -> {
            // 数值类型字段校验——非法数值拒绝
            if (field instanceof IntegerField ||
                field instanceof DecimalField ||
                field instanceof BigIntField ||
                field instanceof PriceField ||
                field instanceof QtyField ||
                field instanceof AmountField) {
                // Only the six numeric field types are checked, and only for a non-empty value. An
                // empty string skips the check and is later converted to that setter's empty
                // default.
                if (StringUtils.isNotEmpty(value)) {
                    // The pattern takes an optional sign, one or more digits, an optional fraction
                    // with digits on both sides of the point and an optional exponent; the second
                    // branch matches only the empty string. "-12.5e3" passes, while ".5" and "1."
                    // fail.
                    if (!Pattern.matches("(^[+-]?[\\d]+([\\.][\\d]+)?([Ee][+-]?[\\d]+)?$)|(^\\.{0}$)", value)) {
                        return ResManager.loadKDString("不符合规范，请填写正确的数值。",
                                "ComplexPropertyService_40", "bos-designer-ai");
                    }
                }
            }

            // 通过反射调用 setDefValue,方法不存在时返回错误
            try {
                // getMethods lists public methods, inherited ones included, so a setDefValue
                // declared on a superclass is found. The first one-argument match wins, and the
                // JDK gives no fixed order when several overloads exist.
                Method setter = null;
                for (Method m : field.getClass().getMethods()) {
                    if ("setDefValue".equals(m.getName()) && m.getParameterCount() == 1) {
                        setter = m;
                        break;
                    }
                }
                if (setter == null) {
                    // Throwing here sends a missing setter to the catch below, which turns it into
                    // the unsupported-field message.
                    throw new NoSuchMethodException("setDefValue");
                }
                // 根据 setter 参数类型将 String 转为对应的数值/布尔类型
                Class<?> paramType = setter.getParameterTypes()[0];
                Object convertedValue;
                // The string is converted to the setter's parameter type. Empty input maps to null
                // for BigDecimal, 0 for int and long, 0.0 for double and false for boolean.
                if (paramType == String.class) {
                    convertedValue = value;
                } else if (paramType == BigDecimal.class) {
                    try {
                        // A value that passes the pattern can still fail a narrower parser. With
                        // an int setter, "1.5" makes Integer.parseInt throw NumberFormatException,
                        // and only this BigDecimal branch catches that exception here.
                        convertedValue = StringUtils.isEmpty(value) ? null : new BigDecimal(value);
                    } catch (NumberFormatException e) {
                        return ResManager.loadKDString("不符合规范，请填写正确的数值。",
                                "ComplexPropertyService_40", "bos-designer-ai");
                    }
                } else if (paramType == int.class || paramType == Integer.class) {
                    convertedValue = StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
                } else if (paramType == long.class || paramType == Long.class) {
                    convertedValue = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
                } else if (paramType == double.class || paramType == Double.class) {
                    convertedValue = StringUtils.isEmpty(value) ? 0.0 : Double.parseDouble(value);
                } else if (paramType == boolean.class || paramType == Boolean.class) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, such as "1" or "yes", gives false.
                    convertedValue = StringUtils.isEmpty(value) ? false : Boolean.parseBoolean(value);
                } else {
                    // Any other parameter type gets the raw string, so for a setter taking some
                    // other type invoke throws IllegalArgumentException.
                    convertedValue = value;
                }
                // invoke unboxes the wrapper for primitive parameters, and a null value reaches a
                // String setter unchanged.
                setter.invoke(field, convertedValue);
                return null;
            } catch (NoSuchMethodException e) {
                return ResManager.loadKDString("该字段不支持设置缺省值。",
                        "ComplexPropertyService_41", "bos-designer-ai");
            }
        });
    }

    /**
     * 按字段 Class 查找允许的 fun 值集合。
     * 按映射顺序返回第一个 isAssignableFrom 匹配的条目。
     *
     * @param fieldClass 字段类型 Class
     * @return 允许的 fun 值集合，无匹配时返回 null
     */
    private static Set<String> findAllowedFuncTypes(Class<?> fieldClass) {
        // The iteration order of FIELD_ALLOWED_FUNC_TYPES decides the result. isAssignableFrom
        // also matches subclasses, so an entry for a base class such as Field would match every
        // field type and shadow narrower entries that come after it.
        for (Map.Entry<Class<?>, Set<String>> entry : FIELD_ALLOWED_FUNC_TYPES.entrySet()) {
            if (entry.getKey().isAssignableFrom(fieldClass)) {
                return entry.getValue();
            }
        }
        // Null means no entry's class is the given class or one of its supertypes.
        return null;
    }

/*
 * Applies composite designer property changes to form metadata. Each public setter hands a
 * callback to a template method, which loads the form's metadata context, checks that the form is
 * editable, finds the target (main entity, bill entity, field, entity, root FormAp or control),
 * runs the callback and then saves. A callback that returns a localized message fails the call and
 * nothing is saved. A null return leads to MetaPropertyService.saveMetadata, whose result is
 * returned. Any exception from loading, the callback or saving is caught and becomes a failed
 * PropertyResult that names the property. Static helpers convert loosely typed map values,
 * validate split positions and layout references, and check extensibility locks on network-control
 * operations.
 */
/**
 * 复合属性服务，处理需要执行业务逻辑的复合属性设置。
 */
    // ──────────── 复合属性：默认值配置 ────────────

    public static PropertyResult setDefValueDesign(String formNumber, String elementKey, Map<String, Object> defValueDesignData) {
        // The setter is looked up by reflection on the field's runtime class. Any Field subtype
        // can be passed, and a type without a public setDefValueDesign(DefValueDesign) gets a "not
        // supported" message instead of an exception.
        return withField(formNumber, elementKey, "DefValueDesign", (ctx, field) -> {
            Class<?> fieldClass = field.getClass();
            Method setDefValueDesignMethod;
            try {
                setDefValueDesignMethod = fieldClass.getMethod("setDefValueDesign", DefValueDesign.class);
            } catch (NoSuchMethodException e) {
                return ResManager.loadKDString("该字段不支持设置缺省值设计。", "ComplexPropertyService_16",
                        "bos-designer-ai");
            }
            // toStr turns a null FuncType into "", which isBlank treats as blank. So a missing,
            // null or blank FuncType, or an empty map, clears the design instead of failing.
            String funcType = defValueDesignData.containsKey("FuncType") ? toStr(defValueDesignData.get("FuncType")) : null;
            if (defValueDesignData.isEmpty() || StringUtils.isBlank(funcType)) {
                // The cast makes invoke receive one null argument rather than a null varargs
                // array. Without it the call would have zero arguments and fail on argument count.
                setDefValueDesignMethod.invoke(field, (DefValueDesign) null);
                return null;
            }

            // A null set means the field class has no allowed function types at all. That case
            // gets its own message, separate from the "value not in set" message below.
            Set<String> allowedFuncTypes = findAllowedFuncTypes(fieldClass);
            if (allowedFuncTypes == null) {
                return String.format(ResManager.loadKDString("字段类型 %1$s 不支持缺省值设计。", "ComplexPropertyService_42",
                        "bos-designer-ai"), fieldClass.getSimpleName());
            }
            // For example, if funcType is "toDate" and the set holds only other names, the message
            // lists every allowed name joined by ", ".
            if (!allowedFuncTypes.contains(funcType)) {
                return String.format(ResManager.loadKDString("字段类型 %1$s 不支持函数类型 %2$s，允许的值: %3$s。",
                                "ComplexPropertyService_43", "bos-designer-ai"),
                        fieldClass.getSimpleName(), funcType, String.join(", ", allowedFuncTypes));
            }

            String funcParameter = defValueDesignData.containsKey("FuncParameter") ? toStr(defValueDesignData.get("FuncParameter")) : null;
            // Only toDate requires a parameter; the other allowed function types may be saved
            // without one.
            if ("toDate".equals(funcType) && StringUtils.isBlank(funcParameter)) {
                return ResManager.loadKDString("toDate 函数需要指定 FuncParameter（日期参数配置 JSON）。",
                        "ComplexPropertyService_44", "bos-designer-ai");
            }

            DefValueDesign defValueDesign = new DefValueDesign();
            defValueDesign.setFuncType(funcType);
            // A FuncParameter key that is present but null arrives here as "" through toStr and is
            // still set. Only an absent key leaves the parameter unset.
            if (funcParameter != null) {
                defValueDesign.setFuncParameter(funcParameter);
            }
            // The new design replaces whatever the field held. Returning null lets withField
            // persist the change.
            setDefValueDesignMethod.invoke(field, defValueDesign);
            return null;
        });
    }

    /**
     * 控件属性设置回调，配合 {@link #withControl} 使用。
     */
    @FunctionalInterface
    interface ControlAction {
        /**
         * Return null to let the template save the metadata. A non-null message aborts with that
         * text and nothing is saved.
         */
        String execute(MetaPropertyService.MetaContext ctx, ControlAp<?> ctrl) throws Exception;
    }

    /**
     * FormAp 属性设置回调，配合 {@link #withFormAp} 使用。
     */
    @FunctionalInterface
    interface FormApAction {
        String execute(MetaPropertyService.MetaContext ctx, FormAp formAp) throws Exception;
    }

    /**
     * Callback for withEntity; it receives the entity whose key matched case-insensitively. A
     * non-null return fails the call without saving.
     */
    @FunctionalInterface
    interface EntityAction {
        String execute(MetaPropertyService.MetaContext ctx, Entity<?, ?> entity) throws Exception;
    }

    /**
     * Callback for withField. The field it receives comes from the context's entity metadata, so
     * changes made to it are what gets saved.
     */
    @FunctionalInterface
    interface FieldAction {
        String execute(MetaPropertyService.MetaContext ctx, Field<?> field) throws Exception;
    }

    /**
     * Callback for withBillEntity; it runs only after the main entity has been confirmed to be a
     * BillEntity.
     */
    @FunctionalInterface
    interface BillEntityAction {
        String execute(MetaPropertyService.MetaContext ctx, BillEntity billEntity) throws Exception;
    }

    /**
     * Callback for withMainEntity; it receives the root entity of the loaded entity metadata.
     */
    @FunctionalInterface
    interface MainEntityAction {
        String execute(MetaPropertyService.MetaContext ctx, MainEntity mainEntity) throws Exception;
    }

    /**
     * 基于内存 Map 的 IPageCache 简单实现。
     */
    private static class SimplePageCache implements IPageCache {
        /**
         * Only this map holds state. Expiry, big-object storage and saveChanges do nothing, so
         * entries live only as long as the instance.
         */
        private final Map<String, String> cache = new HashMap<>();

        @Override public String getPageId() { return null; }
        @Override public void put(String keyName, String name) { cache.put(keyName, name); }
        @Override public void put(Map<String, String> values) { cache.putAll(values); }
        @Override public String get(String keyName) { return cache.get(keyName); }
        @Override public void remove(String keyName) { cache.remove(keyName); }
        @Override public void expireAfter(int timeout) {}
        /**
         * Returns the backing map itself, so edits made by the caller change the cache directly.
         */
        @Override public Map<String, String> getAll() { return cache; }
        /**
         * Big objects are discarded, and getBigObject always returns null.
         */
        @Override public void putBigObject(String key, String name) {}
        @Override public String getBigObject(String key) { return null; }
        @Override public void removeBigObject(String keyName) {}
        @Override public void saveChanges() {}
        @Override public void batchRemove(List<String> keyNames) {}
    }

    // ──────────── 通用模板方法 ────────────

    private static PropertyResult withMainEntity(String formNumber, String propName, MainEntityAction action) {
        // The order is: load, check editability, check entity metadata, check main entity, run the
        // callback, save. Any step that fails returns before the metadata is saved.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。",
                        "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            // checkEditable returns a message when the form cannot be edited. Any non-null result
            // stops the call before the callback can change anything.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            if (ctx.entityMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("实体元数据不存在。", "ComplexPropertyService_9",
                        "bos-designer-ai"));
            }
            MainEntity mainEntity = ctx.entityMetadata.getRootEntity();
            if (mainEntity == null) {
                return PropertyResult.fail(ResManager.loadKDString("主实体不存在。", "ComplexPropertyService_10",
                        "bos-designer-ai"));
            }
            // The callback changes the entity in place inside ctx. If it returns an error, those
            // in-memory changes are simply not saved.
            String actionErr = action.execute(ctx, mainEntity);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    private static PropertyResult withBillEntity(String formNumber, String propName, BillEntityAction action) {
        // Reuses withMainEntity, so a type mismatch is returned as a callback error. It goes
        // through the same fail path, and nothing is saved.
        return withMainEntity(formNumber, propName, (ctx, mainEntity) -> {
            if (!(mainEntity instanceof BillEntity)) {
                return String.format(ResManager.loadKDString("主实体不是单据实体，无法设置%1$s。", "ComplexPropertyService_12",
                        "bos-designer-ai"), propName);
            }
            return action.execute(ctx, (BillEntity) mainEntity);
        });
    }

    private static PropertyResult withField(String formNumber, String elementKey, String propName, FieldAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            if (ctx.entityMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("实体元数据不存在。", "ComplexPropertyService_9",
                        "bos-designer-ai"));
            }
            // The field is taken from the context's entity metadata, so the callback changes the
            // same object that saveMetadata persists.
            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (field == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到字段: %1$s。", "ComplexPropertyService_13",
                        "bos-designer-ai"), elementKey));
            }
            String actionErr = action.execute(ctx, field);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    private static PropertyResult withEntity(String formNumber, String entityKey, String propName, EntityAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            if (ctx.entityMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("实体元数据不存在。", "ComplexPropertyService_9",
                        "bos-designer-ai"));
            }
            // Linear scan over all entities with a case-insensitive key match; the first match
            // wins. A null entityKey throws here and is reported through the catch block.
            Entity<?, ?> target = null;
            for (Entity<?, ?> entity : ctx.entityMetadata.getEntitys()) {
                if (entityKey.equalsIgnoreCase(entity.getKey())) { target = entity; break; }
            }
            if (target == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到实体: %1$s。", "ComplexPropertyService_14",
                        "bos-designer-ai"), entityKey));
            }
            String actionErr = action.execute(ctx, target);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    // ──────────── FormAp 级模板方法 ────────────

    /**
     * 表单级 FormAp 属性设置模板方法。
     * 与 {@link #withMainEntity} 结构对称。
     */
    private static PropertyResult withFormAp(String formNumber, String propName, FormApAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            // Only form metadata is used here; unlike the entity templates, missing entity
            // metadata does not stop this path.
            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString("表单元数据rootAp为空。", "ComplexPropertyService_FormVar_1",
                        "bos-designer-ai"));
            }
            String actionErr = action.execute(ctx, rootAp);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    // ──────────── 控件级模板方法（ControlAp 查找） ────────────

    /**
     * 按控件 key 查找 {@code ControlAp<?>} 的属性设置模板方法。
     */
    private static PropertyResult withControl(String formNumber, String elementKey, String propName, ControlAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            // withControl looks controls up in form metadata only, so this is its sole metadata
            // precondition after the editability check.
            if (ctx.formMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("表单元数据不存在。",
                        "ComplexPropertyService_Ctrl_1", "bos-designer-ai"));
            }
            // The index is built on every call before the key lookup, so getItemByKey searches an
            // index made from the metadata just loaded.
            ctx.formMetadata.createIndex();
            ControlAp<?> control = ctx.formMetadata.getItemByKey(elementKey);
            if (control == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。",
                        "ComplexPropertyService_Ctrl_0", "bos-designer-ai"), elementKey));
            }
            String actionErr = action.execute(ctx, control);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    /**
     * 验证布局是否为允许引用的可选布局。
     * <p>可选布局需满足：同一主实体 basedatafield、id 不等于自身、
     * 模型类型匹配、不为扩展单、不为自身。</p>
     */
    private static String validateLayoutNumber(
            String layoutNumber,
            String masterId,
            String modelType) {
        // Each filter is one condition on the form design query; a layout counts as valid only if
        // a record meets all of them at once.
        QFilter[] filters = new QFilter[5];
        filters[0] = new QFilter("basedatafield", "=", masterId);
        filters[1] = new QFilter("id", "!=", masterId);
        filters[2] = new QFilter("modeltype", "=", modelType);
        filters[3] = new QFilter("type", "!=", "2");
        filters[4] = new QFilter("number", "=", layoutNumber);
        DynamicObject[] results = new DesignerMetaDao().getFormDesignMeta("id,number", filters);
        // A null or empty result means no layout satisfies every filter. One or more matches count
        // as valid, and null is returned.
        if (results == null || results.length == 0) {
            return String.format(ResManager.loadKDString("布局编码 '%1$s' 不是有效的可选布局。"
                            + "请确认该布局属于同一主实体、模型类型匹配、非扩展单且非自身。",
                    "ComplexPropertyService_28", "bos-designer-ai"), layoutNumber);
        }
        return null;
    }

    // ──────────── 辅助方法 ────────────

    /** 将 LayoutType 映射到对应的 ModelType */
    private static String getModelTypeForLayoutType(String layoutType, EntityMetadata entityMetadata) {
        // Example: "pcbill" or "pclist" gives the entity's own model type. Any other value,
        // including null or a mobile layout type, gives "MobileBillFormModel".
        if ("pcbill".equals(layoutType) || "pclist".equals(layoutType)) {
            return entityMetadata.getModelType();
        }
        return "MobileBillFormModel";
    }

    /** 检查网络控制操作是否触发可扩展性锁定。如果触发锁定返回错误消息，否则返回 null。 */
    private static String checkNetworkControlLock(EntityMetadata entityMetadata, MainEntity mainEntity, Set<String> newOpKeys) {
        try {
            // Only metadata whose dev type is "2" is checked; every other dev type passes with no
            // lock check.
            if (!"2".equals(entityMetadata.getDevType())) return null;
            // The locks come from the parent's network-control list. If there is no parent
            // metadata or the list is empty, there is nothing to enforce.
            EntityMetadata parentMeta = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getParentId(), MetaCategory.Entity);
            if (parentMeta == null) return null;
            List<NetCtrlOperation> parentNetCtrl = parentMeta.getRootEntity().getNetworkControl();
            if (parentNetCtrl == null || parentNetCtrl.isEmpty()) return null;
            List<Operation> ops = mainEntity.getOperations();
            // Maps operation id to ISV, so each parent network-control entry can be matched by id
            // against this entity's operations.
            Map<String, String> opIsvMap = new HashMap<>(ops.size());
            for (Operation op : ops) opIsvMap.put(op.getId(), op.getIsv());
            List<String> isvList = DesignerUtils.ISV_LIST;
            List<String> violations = new ArrayList<>();
            for (NetCtrlOperation parentOp : parentNetCtrl) {
                String opId = parentOp.getId();
                String opIsv = opIsvMap.get(opId);
                // Only operations whose ISV is in DesignerUtils.ISV_LIST and differs from this
                // metadata's own ISV are checked for locks.
                if (isvList.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
                    ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), opId, "network");
                    if (ExtLockTypeEnum.lock.equals(lockType) || ExtLockTypeEnum.speciallock.equals(lockType)) {
                        // A locked operation is a violation only if the requested set drops its
                        // key. Example: if the parent locks "save" and "submit" and newOpKeys is
                        // {"save"}, the violations are ["submit"].
                        if (!newOpKeys.contains(parentOp.getOperationKey())) violations.add(parentOp.getOperationKey());
                    }
                }
            }
            if (violations.isEmpty()) return null;
            // Sorting keeps the message the same for the same input, whatever order the parent
            // list is in.
            violations.sort(String::compareTo);
            String lockedOps = violations.stream().collect(Collectors.joining(", "));
            return String.format(ResManager.loadKDString("以下操作因可扩展性锁定无法移除: [%1$s]", "ComplexPropertyService_27", "bos-designer-ai"), lockedOps);
        } catch (Exception ex) {
            logger.error("Failed to check NetworkControl extensibility lock, skipping: {}", ex.getMessage());
            return null;
        }
    }

    /** 将 Map 列表转换为 Plugin 列表。键名使用 PascalCase（如 ClassName, Enabled, Type, Description, FPK） */
    private static List<Plugin> parsePlugins(List<Map<String, Object>> pluginMaps) {
        // A null input list gives an empty list, never null; each map produces one Plugin, in
        // input order.
        if (pluginMaps == null) return new ArrayList<>(0);

        List<Plugin> plugins = new ArrayList<>(pluginMaps.size());
        for (Map<String, Object> m : pluginMaps) {
            Plugin p = new Plugin();
            if (m.containsKey("ClassName")) p.setClassName(toStr(m.get("ClassName")));
            // Enabled defaults to true only when the key is absent. A key that is present but null
            // goes through toBool and becomes false.
            p.setEnabled(m.containsKey("Enabled") ? toBool(m.get("Enabled")) : true);
            // Type goes through toInt, so a non-numeric string such as "abc" becomes 0.
            if (m.containsKey("Type")) p.setType(toInt(m.get("Type")));
            if (m.containsKey("Description")) p.setDescription(toStr(m.get("Description")));
            if (m.containsKey("FPK")) p.setFpk(toStr(m.get("FPK")));
            plugins.add(p);
        }
        return plugins;
    }

    /** 通用类型转换：Object → boolean */
    private static boolean toBool(Object value) {
        // Examples: "TRUE" gives true and "yes" gives false; Integer 2 gives true, and Double 0.5
        // truncates to 0, giving false; null or any other type gives false.
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return false;
    }

    /** 通用类型转换：Object → String */
    private static String toStr(Object value) {
        // Unlike String.valueOf, null becomes "" rather than the text "null".
        return value == null ? "" : String.valueOf(value);
    }

    /** 通用类型转换：Object → int */
    private static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        // Examples: "12" gives 12, while "12.5", " 3" and "abc" give 0 because parseInt neither
        // trims nor accepts decimals. A Double 3.9 gives 3 through intValue.
        if (value instanceof String) try { return Integer.parseInt((String) value); } catch (NumberFormatException e) { return 0; }
        return 0;
    }

    /**
     * 校验单个分割位置值是否合法（格式 {数字}% 或 {数字}px，正整数）。
     */
    private static boolean isValidSplitPos(String str) {
        // The pattern is anchored and the digit group may be empty, so "%" alone matches; the
        // isEmpty check below rejects it. Signs, spaces and other units never match.
        Matcher matcher = Pattern.compile("^([\\d]*)(%|px)$").matcher(str);
        if (matcher.find()) {
            String numStr = matcher.group(1);
            if (numStr.isEmpty()) {
                return false;
            }
            int value;
            try {
                // Digit strings too large for int, such as "99999999999px", throw here and are
                // rejected rather than overflowing.
                value = Integer.parseInt(numStr);
            } catch (NumberFormatException e) {
                return false;
            }
            // Zero is rejected, so "0%" and "0px" are invalid.
            if (value <= 0) {
                return false;
            }
            String suffix = matcher.group(2);
            // Bounds are inclusive: "100%" and "2000px" pass, while "101%" and "2001px" fail.
            if ("%".equals(suffix)) {
                return value <= 100;
            } else if ("px".equals(suffix)) {
                return value <= 2000;
            }
        }
        // Reached for any value the pattern does not match, such as "50em", "-5%" or "50 px".
        return false;
    }

    /**
     * 净化日志参数，防止日志注入攻击。
     * <p>将回车、换行和制表符替换为下划线，避免恶意输入伪造日志行。</p>
     *
     * @param input 待净化的字符串，可为 null
     * @return 净化后的安全字符串
     */
    private static String sanitizeLogParam(String input) {
        if (input == null) {
            return "null";
        }
        // Example: "a\r\nb" becomes "a__b". A null input becomes the literal "null", so the result
        // is never null.
        return input.replaceAll("[\\r\\n\\t]", "_");
    }
}
