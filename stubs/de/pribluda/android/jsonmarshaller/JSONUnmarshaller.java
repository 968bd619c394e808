// Replacement for the jsonmarshaller library (no registry serves it): fills a new bean from an org.json object.
package de.pribluda.android.jsonmarshaller;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the public setter of every property (its own and its superclasses') whose name is a key
 * of the object; keys without a setter and null values are skipped. A Date is read from epoch
 * milliseconds; JSON arrays fill arrays and nested objects other beans.
 */
public class JSONUnmarshaller {

    public static <T> T unmarshall(String json, Class<T> beanClass) throws JSONException, ReflectiveOperationException {
        return unmarshall(new JSONObject(json), beanClass);
    }

    public static <T> T unmarshall(JSONObject json, Class<T> beanClass) throws JSONException, ReflectiveOperationException {
        T bean = beanClass.getDeclaredConstructor().newInstance();
        for (Method method : beanClass.getMethods()) {
            String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers()) && name.length() > 3 && name.startsWith("set")
                    && method.getParameterTypes().length == 1) {
                String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (json.has(property) && !json.isNull(property)) {
                    method.invoke(bean, fromJson(json.get(property), method.getParameterTypes()[0]));
                }
            }
        }
        return bean;
    }

    private static Object fromJson(Object value, Class<?> type) throws JSONException, ReflectiveOperationException {
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return toNumber(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return toNumber(value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return toNumber(value).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
        }
        if (type == Date.class) {
            return new Date(toNumber(value).longValue());
        }
        if (type.isArray()) {
            JSONArray array = (JSONArray) value;
            Class<?> elementType = type.getComponentType();
            Object result = Array.newInstance(elementType, array.length());
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    Array.set(result, i, fromJson(array.get(i), elementType));
                }
            }
            return result;
        }
        return unmarshall((JSONObject) value, type);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return Long.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return Double.valueOf(value.toString());
        }
    }
}
