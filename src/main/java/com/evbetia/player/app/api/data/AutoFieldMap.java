/*
 * Copies an object's own String fields by reflection, either to and from a positional List or to
 * and from a Map keyed by field name, so data classes that extend it need no per-field code. The
 * instance methods pass this to static versions that accept any object, and the from-methods
 * return this cast to the caller's type so calls can be chained. Only fields declared by the
 * runtime class itself are visited, not inherited ones, and only those whose type is exactly
 * String. Each pass walks the field array from last to first. An exception while reading or
 * writing one field is logged, and the pass moves on to the next field.
 */
package com.evbetia.player.app.api.data;

import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AutoFieldMap {
    public List<String> toListFromFields() {
        return toListFromFields(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends AutoFieldMap> T fromListToFields(List<String> values) {
        fromListToFields(this, values);
        return (T) this;
    }

    public Map<String, String> toMapFromFields() {
        return toMapFromFields(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends AutoFieldMap> T fromMapToFields(Map<String, String> values) {
        fromMapToFields(this, values);
        return (T) this;
    }

    public static List<String> toListFromFields(Object object) {
        Field[] fields = object.getClass().getDeclaredFields();
        int fieldCount = fields.length;
        List<String> values = new ArrayList<String>(fieldCount);
        // The backward walk puts the String fields into the list in reverse getDeclaredFields
        // order. fromListToFields uses the same walk, so the two agree on one class, but
        // reflection does not promise that order across runtimes.
        for (int i = fieldCount - 1; i >= 0; i--) {
            try {
                Field field = fields[i];
                if (field.getType().equals(String.class)) {
                    values.add((String) fields[i].get(object));
                }
            } catch (Exception ex) {
                AppContext.logger().wtf(object, "wtf?", ex);
            }
        }
        return values;
    }

    public static void fromListToFields(Object object, List<String> values) {
        Field[] fields = object.getClass().getDeclaredFields();
        int fieldCount = fields.length;
        // index advances only on String fields, so non-String fields take no slot. List entries
        // past the last String field are ignored.
        int index = 0;
        for (int i = fieldCount - 1; i >= 0; i--) {
            Field field = fields[i];
            try {
                if (field.getType().equals(String.class)) {
                    // The list holds the String fields in the order toListFromFields writes them.
                    // If the list is too short, get throws; the error is logged and that field is
                    // left unchanged.
                    fields[i].set(object, values.get(index++));
                }
            } catch (Exception ex) {
                AppContext.logger().wtf(object, "wtf?", ex);
            }
        }
    }

    public static Map<String, String> toMapFromFields(Object object) {
        Field[] fields = object.getClass().getDeclaredFields();
        int fieldCount = fields.length;
        // LinkedHashMap keeps insertion order, so the map's iteration follows the same reversed
        // walk as the list.
        Map<String, String> values = new LinkedHashMap<String, String>(fieldCount);
        for (int i = fieldCount - 1; i >= 0; i--) {
            try {
                Field field = fields[i];
                if (field.getType().equals(String.class)) {
                    values.put(field.getName(), (String) field.get(object));
                }
            } catch (Exception ex) {
                AppContext.logger().wtf(object, "wtf?", ex);
            }
        }
        return values;
    }

    public static void fromMapToFields(Object object, Map<String, String> values) {
        Field[] fields = object.getClass().getDeclaredFields();
        int fieldCount = fields.length;
        for (int i = fieldCount - 1; i >= 0; i--) {
            try {
                Field field = fields[i];
                if (field.getType().equals(String.class)) {
                    // Map.get returns null for a missing key, so any String field whose name is
                    // absent is set to null rather than left unchanged. For example, a map holding
                    // only status leaves a PlayerInfoData's playerName null.
                    field.set(object, values.get(field.getName()));
                }

            } catch (Exception ex) {
                AppContext.logger().wtf(object, "wtf?", ex);
            }
        }
    }
}
