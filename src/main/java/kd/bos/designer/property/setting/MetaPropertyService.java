/*
 * Reads and writes the properties of the elements of a form's metadata. loadMetaContext reads a
 * form's layout and entity metadata into a MetaContext; in a mobile scope the context's layout is
 * the mobile layout nested in the bill (or the form itself when it is a mobile form), while the
 * save always writes the root form. An element key names an entity item (an entity or a field)
 * and the layout control with the same key; a property is read through the element's getters and
 * written through the setter of its name (matched ignoring case) on every element that has one.
 * The read methods throw with a message when the form or the element is missing; the write
 * methods never throw and answer a PropertyResult.
 */
package kd.bos.designer.property.setting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.list.MobileListFormAp;

/**
 * 元数据属性服务：查询表单元素、属性 Schema 与属性值，设置简单属性。
 */
public final class MetaPropertyService {

    private static final Log logger = LogFactory.getLog(MetaPropertyService.class);
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private static final String SCOPE_MOBFORM = "mobform";
    private static final String SCOPE_MOBLIST = "moblist";
    private static final String TARGET_ENTITY = "entity";
    private static final String TARGET_CONTROL = "control";

    private MetaPropertyService() {
    }

    /**
     * 元数据上下文：表单 ID、当前 scope 的布局元数据、实体元数据，以及保存用的根表单。
     */
    static class MetaContext {
        String formId;
        String formNumber;
        /** null for the PC layout, else mobform or moblist. */
        String scope;
        /** The layout of the scope: the PC form, or the mobile layout edited in place inside rootForm. */
        FormMetadata formMetadata;
        EntityMetadata entityMetadata;
        /** The form as stored; saving writes it, with any nested mobile layout. */
        FormMetadata rootForm;
    }

    /**
     * Null when no form has this number. A form without entity metadata gives a context whose
     * entityMetadata is null. A mobile scope (mobform or moblist, any case) the form has no layout
     * for throws IllegalArgumentException; any other scope, blank included, means the PC layout.
     */
    static MetaContext loadMetaContext(String formNumber, String scope) {
        String formId = MetadataUtil.getFormIdByNumber(formNumber);
        FormMetadata form = MetadataUtil.readFormMetadata(formId);
        if (form == null) {
            return null;
        }
        MetaContext ctx = new MetaContext();
        ctx.formId = formId;
        ctx.formNumber = formNumber;
        ctx.rootForm = form;
        ctx.entityMetadata = MetadataUtil.readEntityMetadata(form.getEntityId());
        ctx.scope = SCOPE_MOBFORM.equalsIgnoreCase(scope) ? SCOPE_MOBFORM : SCOPE_MOBLIST.equalsIgnoreCase(scope) ? SCOPE_MOBLIST : null;
        ctx.formMetadata = ctx.scope == null ? form : mobileLayout(form, ctx.scope, formNumber);
        if (ctx.entityMetadata != null) {
            ctx.formMetadata.bindEntityMetadata(ctx.entityMetadata);
        }
        return ctx;
    }

    /**
     * A bill keeps its mobile form and mobile list layouts nested in its root control; a mobile
     * form or mobile list form is itself the layout of its scope.
     */
    private static FormMetadata mobileLayout(FormMetadata form, String scope, String formNumber) {
        FormAp root = form.getRootAp();
        boolean mobform = SCOPE_MOBFORM.equals(scope);
        FormMetadata layout = null;
        if (root instanceof BillFormAp) {
            layout = mobform ? ((BillFormAp) root).getMobMeta() : ((BillFormAp) root).getMobListMeta();
        } else if (mobform ? root instanceof MobileFormAp && !(root instanceof MobileListFormAp) : root instanceof MobileListFormAp) {
            layout = form;
        }
        if (layout == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表单 %1$s 没有 %2$s 布局。",
                    "MetaPropertyService_1", BOS_DESIGNER_AI), formNumber, scope));
        }
        layout.createIndex(true);
        // A nested layout is saved with its root form, so it belongs to the root form's developer.
        layout.setIsv(form.getIsv());
        return layout;
    }

    /**
     * 保存上下文中的根表单与实体元数据，并记录元数据日志。
     */
    static PropertyResult saveMetadata(MetaContext ctx) {
        try {
            Map<String, Object> saved = MetadataUtil.saveAndLog(ctx.formNumber, ctx.rootForm, ctx.entityMetadata);
            if (Boolean.TRUE.equals(saved.get("success"))) {
                return PropertyResult.success(ResManager.loadKDString("保存成功。", "MetaPropertyService_2", BOS_DESIGNER_AI));
            }
            return PropertyResult.fail(String.format(ResManager.loadKDString("元数据保存失败: %1$s",
                    "MetaPropertyService_3", BOS_DESIGNER_AI), saved.get("message")));
        } catch (Exception e) {
            logger.error("Failed to save metadata: " + ctx.formNumber, e);
            return PropertyResult.fail(String.format(ResManager.loadKDString("保存元数据异常: %1$s。",
                    "MetaPropertyService_4", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    /**
     * 查询表单的实体、字段与 PC 布局控件。
     *
     * @param category entity、field 或 control（忽略大小写），空时返回全部
     */
    public static List<ElementInfo> listElements(String formNumber, String category) {
        MetaContext ctx = requireContext(formNumber, null);
        List<ElementInfo> result = new ArrayList<>();
        if (ctx.entityMetadata != null) {
            Map<String, String> keys = new HashMap<>();
            ctx.entityMetadata.getItems().forEach(item -> keys.put(item.getId(), item.getKey()));
            for (EntityItem<?> item : ctx.entityMetadata.getItems()) {
                String itemCategory = item instanceof Field ? "field" : item instanceof Entity ? "entity" : null;
                addElement(result, category, itemCategory, item.getKey(), item.getName(), item.getId(), item, keys.get(item.getParentId()));
            }
        }
        Map<String, String> keys = new HashMap<>();
        ctx.formMetadata.getItems().forEach(item -> keys.put(item.getId(), item.getKey()));
        for (ControlAp<?> item : ctx.formMetadata.getItems()) {
            addElement(result, category, TARGET_CONTROL, item.getKey(), item.getName(), item.getId(), item, keys.get(item.getParentId()));
        }
        return result;
    }

    private static void addElement(List<ElementInfo> result, String wanted, String category, String key, LocaleString name,
            String id, Object element, String parentKey) {
        if (category == null || (StringUtils.isNotBlank(wanted) && !category.equalsIgnoreCase(wanted.trim()))) {
            return;
        }
        ElementInfo info = new ElementInfo();
        info.setKey(key);
        info.setName(name != null ? name.toString() : "");
        info.setId(id);
        info.setCategory(category);
        info.setType(element.getClass().getSimpleName());
        info.setParentKey(parentKey != null ? parentKey : "");
        result.add(info);
    }

    /**
     * 查询元素可设置的属性：简单属性（有 setter 的文本、布尔、数值、枚举、多语言文本）
     * 与 {@link ComplexPropertyRouter} 可设置的复杂属性（editorType 为 btnedit）。
     */
    public static List<PropertySchema> getPropertySchema(String formNumber, String elementKey, String scope) {
        MetaContext ctx = requireContext(formNumber, scope);
        List<PropertySchema> result = new ArrayList<>();
        for (Map.Entry<String, Object> element : requireElements(ctx, elementKey).entrySet()) {
            Map<String, Object> values = readValues(element.getValue());
            for (Map.Entry<String, Method[]> property : properties(element.getValue().getClass()).entrySet()) {
                Method setter = property.getValue()[1];
                Class<?> type = setter != null ? setter.getParameterTypes()[0] : property.getValue()[0].getReturnType();
                String editorType = ComplexPropertyRouter.isComplex(property.getKey(), element.getValue()) ? "btnedit"
                        : setter != null ? editorType(type) : null;
                if (editorType == null) {
                    continue;
                }
                PropertySchema schema = new PropertySchema();
                schema.setName(property.getKey());
                schema.setTarget(element.getKey());
                schema.setEditorType(editorType);
                schema.setValueType(type.getSimpleName());
                if (type.isEnum()) {
                    List<String> options = new ArrayList<>();
                    for (Object constant : type.getEnumConstants()) {
                        options.add(((Enum<?>) constant).name());
                    }
                    schema.setOptions(options);
                }
                schema.setValue(values.get(property.getKey()));
                result.add(schema);
            }
        }
        return result;
    }

    /**
     * 读取元素属性当前值；propertyNames 为 null 时返回全部可读属性，否则按给出的名称（忽略大小写）返回，
     * 未设置的属性值为 null。实体元素与控件同名的属性取实体元素的值。
     */
    public static Map<String, Object> getProperties(String formNumber, String elementKey, List<String> propertyNames, String scope) {
        MetaContext ctx = requireContext(formNumber, scope);
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Object> elements = requireElements(ctx, elementKey);
        for (String target : new String[]{TARGET_CONTROL, TARGET_ENTITY}) {
            if (elements.containsKey(target)) {
                values.putAll(readValues(elements.get(target)));
            }
        }
        if (propertyNames == null) {
            return new LinkedHashMap<>(values);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : propertyNames) {
            result.put(name, values.get(name));
        }
        return result;
    }

    /**
     * 在当前 {@link ComplexPropertyService} 线程 scope 下设置简单属性。
     */
    public static PropertyResult setProperties(String formNumber, String elementKey, Map<String, Object> properties) {
        return setProperties(formNumber, elementKey, properties, ComplexPropertyService.currentScope());
    }

    /**
     * 设置简单属性：每个属性写入有同名 setter 的实体元素与控件，值转换为 setter 的参数类型。
     * 任一属性无法设置时不保存，fieldErrors 给出每个属性的原因。
     */
    public static PropertyResult setProperties(String formNumber, String elementKey, Map<String, Object> properties, String scope) {
        try {
            MetaContext ctx = loadMetaContext(formNumber, scope);
            if (ctx == null) {
                return PropertyResult.fail(formNotFound(formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            Map<String, Object> elements = findElements(ctx, elementKey);
            if (elements.isEmpty()) {
                return PropertyResult.fail(elementNotFound(elementKey));
            }
            if (properties == null || properties.isEmpty()) {
                return PropertyResult.fail(ResManager.loadKDString("没有要设置的属性。", "MetaPropertyService_5", BOS_DESIGNER_AI));
            }
            Map<String, String> fieldErrors = new LinkedHashMap<>();
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                String error = applyProperty(elements.values(), property.getKey(), property.getValue());
                if (error != null) {
                    fieldErrors.put(property.getKey(), error);
                }
            }
            if (!fieldErrors.isEmpty()) {
                List<String> reasons = new ArrayList<>();
                fieldErrors.forEach((name, reason) -> reasons.add(name + ": " + reason));
                return PropertyResult.partial(String.format(ResManager.loadKDString("属性设置失败，未保存: %1$s",
                        "MetaPropertyService_6", BOS_DESIGNER_AI), String.join("; ", reasons)), fieldErrors);
            }
            return saveMetadata(ctx);
        } catch (Exception e) {
            logger.error("setProperties failed: " + formNumber + "/" + elementKey, e);
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置属性异常: %1$s。",
                    "MetaPropertyService_7", BOS_DESIGNER_AI), e.getMessage()));
        }
    }

    /** Null once written to every element with a setter of this name, else the reason. */
    private static String applyProperty(Collection<Object> elements, String name, Object value) {
        boolean written = false;
        for (Object element : elements) {
            Method setter = properties(element.getClass()).getOrDefault(name, new Method[2])[1];
            if (setter == null) {
                continue;
            }
            try {
                setter.invoke(element, convert(value, setter));
                written = true;
            } catch (Exception e) {
                return String.format(ResManager.loadKDString("值 %1$s 不能转换为 %2$s", "MetaPropertyService_8", BOS_DESIGNER_AI),
                        JSON.toJSONString(value), setter.getParameterTypes()[0].getSimpleName());
            }
        }
        return written ? null : ResManager.loadKDString("元素没有该属性", "MetaPropertyService_9", BOS_DESIGNER_AI);
    }

    /**
     * A text or a language map makes a LocaleString; an object or array given for a text is
     * stored as its JSON; anything else is read as JSON into the setter's declared type.
     */
    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Method setter) {
        Class<?> type = setter.getParameterTypes()[0];
        if (value == null || (type.isInstance(value) && !(value instanceof Map) && !(value instanceof Collection))) {
            return value;
        }
        if (type == LocaleString.class) {
            return value instanceof Map ? LocaleString.fromMap((Map<String, Object>) value) : new LocaleString(value.toString());
        }
        if (type == String.class) {
            return value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : value.toString();
        }
        return JSON.parseObject(JSON.toJSONString(value), setter.getGenericParameterTypes()[0]);
    }

    /** The element's readable properties, keyed as their getters spell them. */
    private static Map<String, Object> readValues(Object element) {
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>())).serializeToMap(element, null));
        values.remove("_Type_");
        return values;
    }

    /** Property name (ignoring case) to its {getter, setter}, either of which may be null. */
    private static Map<String, Method[]> properties(Class<?> type) {
        Map<String, Method[]> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Method m : type.getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("set") && m.getParameterCount() == 1 ? 3
                    : name.startsWith("get") && m.getParameterCount() == 0 ? 3
                    : name.startsWith("is") && m.getParameterCount() == 0 && m.getReturnType() == boolean.class ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String property = Character.toUpperCase(name.charAt(prefix)) + name.substring(prefix + 1);
            properties.computeIfAbsent(property, k -> new Method[2])[prefix == 3 && name.startsWith("set") ? 1 : 0] = m;
        }
        return properties;
    }

    /** The editor of a simple property type; null for any other type. */
    private static String editorType(Class<?> type) {
        if (type == String.class) {
            return "text";
        }
        if (type == LocaleString.class) {
            return "localetext";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "checkbox";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
            return "integer";
        }
        if (type == BigDecimal.class || type == double.class || type == Double.class) {
            return "decimal";
        }
        return type.isEnum() ? "combo" : null;
    }

    /**
     * The entity item (entity or field) and the layout control of the scope with this key
     * (ignoring case), under "entity" and "control"; either may be missing.
     */
    private static Map<String, Object> findElements(MetaContext ctx, String elementKey) {
        Map<String, Object> elements = new LinkedHashMap<>();
        if (StringUtils.isBlank(elementKey)) {
            return elements;
        }
        if (ctx.entityMetadata != null) {
            ctx.entityMetadata.getItems().stream().filter(item -> elementKey.equalsIgnoreCase(item.getKey())).findFirst()
                    .ifPresent(item -> elements.put(TARGET_ENTITY, item));
        }
        ctx.formMetadata.getItems().stream().filter(item -> elementKey.equalsIgnoreCase(item.getKey())).findFirst()
                .ifPresent(item -> elements.put(TARGET_CONTROL, item));
        return elements;
    }

    private static MetaContext requireContext(String formNumber, String scope) {
        MetaContext ctx = loadMetaContext(formNumber, scope);
        if (ctx == null) {
            throw new IllegalArgumentException(formNotFound(formNumber));
        }
        return ctx;
    }

    private static Map<String, Object> requireElements(MetaContext ctx, String elementKey) {
        Map<String, Object> elements = findElements(ctx, elementKey);
        if (elements.isEmpty()) {
            throw new IllegalArgumentException(elementNotFound(elementKey));
        }
        return elements;
    }

    private static String formNotFound(String formNumber) {
        return String.format(ResManager.loadKDString("表单不存在: %1$s。", "MetaPropertyService_10", BOS_DESIGNER_AI), formNumber);
    }

    private static String elementNotFound(String elementKey) {
        return String.format(ResManager.loadKDString("未找到元素: %1$s。", "MetaPropertyService_11", BOS_DESIGNER_AI), elementKey);
    }
}
