package com.evbetia.player.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class HttpUtil {
 public static Map<String,String> parseQueryParameters(String query){
  return parseQueryParameters(query,true);
 }

 /**
  * Splits on '&' only, and the name ends at the first '=', so "a=b=c" maps a to "b=c". Empty
  * pieces and pieces starting with '=' are skipped. A repeated name keeps its first position but
  * takes the last value. A null query gives an empty map.
  */
 public static Map<String,String> parseQueryParameters(String query,boolean urlEncoded){
  Map<String,String> queryParameters = new LinkedHashMap<String,String>();//does not sort keys on iteration
  String[] params = query!=null?query.split("&"):new String[]{};
  for(String param:params){
   if(param != null && param.length()>0){
    int off = param.indexOf("=");
    String name = null;
    String value = null;
    if(off>0){
     name = param.substring(0,off);
     // URLDecoder turns '+' into a space and rejects a malformed '%' escape, which decodeUrl
     // rethrows as RuntimeException.
     if(urlEncoded){
      name = decodeUrl(name);
     }
     value = param.substring(off+1);
     if(urlEncoded){
      value = decodeUrl(value);
     }
     queryParameters.put(name, value);
    } else if(off==0){
     //a parameter without a name is skipped
    } else{
     //a parameter without '=' maps to an empty value
     name = param;
     if(urlEncoded){
      name = decodeUrl(name);
     }
     queryParameters.put(name,"");
    }
   }
  }
  return queryParameters;
 }


 /**
  * Parse query parameters into a map of Object values.
  * Note this will not parse values to the proper representation, currently only Strings.
  * 
  * @param query
  * @param urlEncoded whether names and values are URL-decoded
  * @return
  */
 public static Map<String,Object> parseRawQueryParameters(String query,boolean urlEncoded){
  Map<String,Object> queryParameters = new LinkedHashMap<String,Object>();//does not sort keys on iteration
  // Values are always Strings here; urlEncoded only selects URL decoding.
  Map<String, String> qp = parseQueryParameters(query, urlEncoded);
  for(Entry<String, String> en : qp.entrySet()){
   queryParameters.put(en.getKey(),en.getValue());
  }
  return queryParameters;
 }

 public static UrlData parseUrl(String url,boolean urlEncoded) throws MalformedURLException{
  Map<String,Object> params;
  // Everything after the first '?' is query, so a '#' fragment stays attached to the last value.
  int off = url.indexOf('?');
  if (off >= 0) {
   String queryString = url.substring(off + 1);
   url = url.substring(0, off);
   params = parseRawQueryParameters(queryString, urlEncoded);
  } else {
   // This map is immutable.
   params = Collections.emptyMap();
  }
  UrlData parsed = new UrlData();
  parsed.url = new URL(url);
  parsed.queryParameters = params;
  return parsed;
 }

 static public String decodeUrl(String urlKey) {
  try {
   if (urlKey == null || urlKey.length() == 0) {
    return urlKey;
   }
   return URLDecoder.decode(urlKey, "UTF-8");
  } catch (Exception e) {
   throw new RuntimeException(e);
  }
 }

 static public String encodeUrl(String urlKey) {
  try {
   if(urlKey==null || urlKey.length()==0){
    return urlKey;
   }
   return URLEncoder.encode(urlKey, "UTF-8");
  } catch (Exception e) {
   // should never happen
   throw new RuntimeException(e);
  }
 }
 
 public static class UrlData{
  public URL url;
  public Map<String,Object> queryParameters;
  @Override
  public String toString(){
   StringBuilder sb = new StringBuilder();
   sb.append(url);
   if(queryParameters!=null && !queryParameters.isEmpty()){
    sb.append("?");
    for(Entry<String, Object> en:queryParameters.entrySet()){
     sb.append(en.getKey()).append("=").append(en.getValue()).append("&");
    }
    // Drops the trailing '&'. Values are printed as stored, not re-encoded.
    sb.setLength(sb.length()-1);
   }
   return sb.toString();
  }
 }
}
