/*
 * Stand-in for the host platform: turns a metadata bean into a map and back. The map holds
 * "_Type_" (the bean's full class name) and one entry per readable property, keyed by the
 * property name as the getter spells it (getMessage gives "Message"); nested beans become maps the
 * same way, a LocaleString a plain map, lists lists. Reading a map creates the "_Type_" class and
 * applies each key through the setter of that name (matched ignoring case), converting the value
 * to the setter's type. Keys without a setter are skipped; null values are not written.
 */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DcJsonSerializer {

    private static final String TYPE_KEY = "_Type_";

    private final ListDcxmlBinder binder;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(Object bean, Object baseEntity) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, bean.getClass().getName());
        for (Method getter : bean.getClass().getMethods()) {
            String name = getter.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || getter.getParameterCount() != 0
                    || Modifier.isStatic(getter.getModifiers()) || getter.getDeclaringClass() == Object.class
                    || (prefix == 2 && getter.getReturnType() != boolean.class)) {
                continue;
            }
            Object value = invoke(getter, bean);
            if (value != null) {
                map.put(name.substring(prefix), toMapValue(value));
            }
        }
        return map;
    }

    private Object toMapValue(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, v == null ? null : toMapValue(v)));
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(item == null ? null : toMapValue(item));
            }
            return list;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (isPlain(value.getClass())) {
            return value;
        }
        return serializeToMap(value, null);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object baseEntity) {
        Object typeName = map.get(TYPE_KEY);
        if (typeName == null) {
            throw new IllegalArgumentException("The map has no " + TYPE_KEY + " entry.");
        }
        try {
            Object bean = binder.bindToType(typeName.toString()).getDeclaredConstructor().newInstance();
            apply(bean, map);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + typeName + ": " + e, e);
        }
    }

    private void apply(Object bean, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Method setter = findSetter(bean.getClass(), key);
            if (TYPE_KEY.equals(key) || setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            if (entry.getValue() == null && type.isPrimitive()) {
                continue;
            }
            Object value = convert(entry.getValue(), type, setter.getGenericParameterTypes()[0]);
            try {
                setter.invoke(bean, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot set " + key + " on " + bean.getClass().getName() + ": " + e, e);
            }
        }
    }

    private static Method findSetter(Class<?> type, String key) {
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                    && m.getName().equalsIgnoreCase("set" + key)) {
                return m;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value, Class<?> type, Type genericType) {
        if (value == null) {
            return null;
        }
        if (type == LocaleString.class) {
            return value instanceof Map ? LocaleString.fromMap((Map<String, Object>) value) : new LocaleString(value.toString());
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString());
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString().trim());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value.toString());
        }
        if (Collection.class.isAssignableFrom(type) && value instanceof Collection) {
            Type elementType = genericType instanceof ParameterizedType
                    ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
            Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType
                    : elementType instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) elementType).getRawType() : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(convert(item, elementClass, elementType));
            }
            return list;
        }
        if (value instanceof Map && ((Map<?, ?>) value).containsKey(TYPE_KEY)) {
            return deserializeFromMap((Map<String, Object>) value, null);
        }
        if (Map.class.isAssignableFrom(type) && value instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) value);
        }
        if (value instanceof Map && !isPlain(type) && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            try {
                Object bean = type.getDeclaredConstructor().newInstance();
                apply(bean, (Map<?, ?>) value);
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + type.getName() + ": " + e, e);
            }
        }
        return value;
    }

    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type == Object.class || type.getName().startsWith("java.");
    }

    private static Object invoke(Method getter, Object bean) {
        try {
            return getter.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + getter.getName() + " of " + bean.getClass().getName() + ": " + e, e);
        }
    }
}
