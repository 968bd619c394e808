// Replacement for the jsonmarshaller library (no registry serves it): turns a bean into an org.json object.
package de.pribluda.android.jsonmarshaller;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes every property with a public getter (its own and its superclasses') under the property
 * name. Null values are left out; a Date is written as epoch milliseconds; arrays become JSON
 * arrays and other beans nested objects.
 */
public class JSONMarshaller {

    public static JSONObject marshall(Object bean) throws JSONException, ReflectiveOperationException {
        JSONObject json = new JSONObject();
        for (Method method : bean.getClass().getMethods()) {
            String property = propertyOfGetter(method);
            if (property != null) {
                Object value = method.invoke(bean);
                if (value != null) {
                    json.put(property, toJson(value));
                }
            }
        }
        return json;
    }

    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        int prefix;
        if (name.startsWith("get") && method.getReturnType() != void.class) {
            prefix = 3;
        } else if (name.startsWith("is") && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            prefix = 2;
        } else {
            return null;
        }
        if (name.length() == prefix) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    private static Object toJson(Object value) throws JSONException, ReflectiveOperationException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object element = Array.get(value, i);
                array.put(element == null ? JSONObject.NULL : toJson(element));
            }
            return array;
        }
        return marshall(value);
    }
}
