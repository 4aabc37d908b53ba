/*
 * Reads typed values from a Gson JsonObject by key, returning the given default, or null, when the
 * key is missing or its value is not a primitive (for getJsonObject, not an object). A member
 * holding JSON null counts as missing.
 */
package com.evbetia.player.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class GsonUtil {

 public static String getString(JsonObject jo, String key) {
  return getString(jo, key, null);
 }

 public static String getString(JsonObject jo, String key, String defaultValue) {
  if (jo.has(key)) {
   JsonElement je = jo.get(key);
   if (je.isJsonPrimitive()) {
    return je.getAsString();
   }
  }
  return defaultValue;
 }

 public static boolean getBoolean(JsonObject jo, String key, boolean defaultValue) {
  if (jo.has(key)) {
   JsonElement je = jo.get(key);
   if (je.isJsonPrimitive()) {
    return je.getAsBoolean();
   }
  }
  return defaultValue;
 }

 public static Number getNumber(JsonObject jo, String key, Number defaultValue) {
  if (jo.has(key)) {
   JsonElement je = jo.get(key);
   if (je.isJsonPrimitive()) {
    return je.getAsNumber();
   }
  }
  return defaultValue;
 }

 public static Object getPrimitive(JsonObject jo, String key, Number defaultValue) {
  if (jo.has(key)) {
   JsonElement je = jo.get(key);
   if (je.isJsonPrimitive()) {
    JsonPrimitive pe = je.getAsJsonPrimitive();
    if (pe.isString()) {
     return pe.getAsString();
    }
    if (pe.isNumber()) {
     Number n = je.getAsNumber();
     // Example: a number that prints as 1.5 becomes Float 1.5, 42 becomes Long 42, and 1.0e39
     // overflows float and becomes Double; the choice rests on a dot in the printed form.
     boolean decimal = n.toString().contains(".");
     if (decimal) {
      float f = n.floatValue();
      if (!Float.isInfinite(f)) {
       return f;
      } else {
       return n.doubleValue();
      }
     } else {
      return n.longValue();
     }
    }
    if (pe.isBoolean()) {
     return pe.getAsBoolean();
    }
   }
  }
  return defaultValue;
 }

 public static JsonObject getJsonObject(JsonObject jo, String key) {
  if (jo.has(key)) {
   JsonElement je = jo.get(key);
   if (je.isJsonObject()) {
    return je.getAsJsonObject();
   }
  }
  return null;
 }
}
