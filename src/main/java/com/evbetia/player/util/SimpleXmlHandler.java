package com.evbetia.player.util;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple XML file content parser handling only element content or attribute value for specified paths.
 * Allows to extract data from XML file without mapping structure to the objects.
 * 
 * For: <code>&lt;content&gt;test&lt;/content&gt;</code>
 * Corresponding path: <code>/content</code>
 * 
 * XmlPathDef def = new XmlPathDef( "/content" );
 * enablePath( def ) ; // string "test"
 * 
 * For: <code>&lt;content width="200" height="100"/&gt;</code>
 * Corresponding path: <code>/content</code>
 * 
 * XmlPathDef def1 = new XmlPathDef( "/content" , "width" );
 * enablePath( def1 ); // string "200"
 * 
 * XmlPathDef def2 = new XmlPathDef( "/content" , "height" );
 * enablePath( def2 ); // string "100"
 */
public class SimpleXmlHandler extends DefaultHandler {
  /**
   * Holds collected value of an enabled path or attribute.
   */
  public static class XmlEntry {
    /**
     * Entries are created only by the handler when a path or attribute is enabled.
     */
    private XmlEntry() {
    }

    public String value;

    public String toString() {
      return value + "";
    }
  }

  /**
   * A null attribute selects the element text at path. Otherwise it selects the named attribute of
   * that element.
   */
  public static class XmlPathDef {
    public String path;
    public String attribute;

    public XmlPathDef(String path) {
      this.path = path;
    }

    public XmlPathDef(String path, String attribute) {
      this.path = path;
      this.attribute = attribute;
    }
  }

  /**
   * Holds the slash-joined qNames of open elements, e.g. "/a/b" inside <a><b>. pathPosition stores
   * the length before each append so endElement can cut it back.
   */
  public StringBuilder currentPath = new StringBuilder();
  public String currentPathStr = "";
  public Stack<Integer> pathPosition = new Stack<Integer>();
  public Map<String, XmlEntry> enabledPaths = CollectionsUtil.newHashMap();

  public Map<String, Map<String, XmlEntry>> enabledAttributes = CollectionsUtil.newHashMap();

  public boolean enableAllAttributes = false;

  public boolean enabledAllPaths = false;


  public SimpleXmlHandler() {
    super();
  }

  public void enablePath(String path) {
    // Re-enabling a path replaces its entry and discards any value already collected.
    enabledPaths.put(path, new XmlEntry());
  }

  public void enableAttribute(String path, String attribute) {
    Map<String, XmlEntry> map = enabledAttributes.get(path);
    if (map == null) {
      map = CollectionsUtil.newHashMap();
      enabledAttributes.put(path, map);
    }
    map.put(attribute, new XmlEntry());
  }

  public XmlPathDef enablePath(XmlPathDef pathDef) {
    if (pathDef.attribute == null) {
      enablePath(pathDef.path);
    } else {
      enableAttribute(pathDef.path, pathDef.attribute);
    }
    return pathDef;
  }

  public void enableAllPaths(boolean enable) {
    enabledAllPaths = enable;
  }

  public void enableAllAttributes(boolean enable) {
    enableAllAttributes = enable;
  }

  public final XmlEntry getAttributeEntry(String path, String attribute) {
    // In all-attributes mode every attribute met gets a fresh entry, so the lookup below finds
    // one.
    if (enableAllAttributes) {
      enableAttribute(path, attribute);
    }
    Map<String, XmlEntry> map = enabledAttributes.get(path);
    if (map == null) {
      return null;
    }
    return map.get(attribute);
  }

  public final XmlEntry getPathEntry(String path) {
    // In all-paths mode the entry for the current path is created when it does not exist yet.
    if (enabledAllPaths && !enabledPaths.containsKey(path)) {
      enablePath(path);
    }
    return enabledPaths.get(path);
  }

  public String getPathContent(String path) {
    XmlEntry entry = enabledPaths.get(path);
    return entry != null ? entry.value : null;
  }

  public String getAttributeValue(String path, String attribute) {
    Map<String, XmlEntry> map = enabledAttributes.get(path);
    if (map == null) {
      return null;
    }

    XmlEntry entry = map.get(attribute);
    return entry != null ? entry.value : null;
  }

  public String getValue(XmlPathDef pathDef) {
    if (pathDef.attribute != null) {
      return getAttributeValue(pathDef.path, pathDef.attribute);
    }
    return getPathContent(pathDef.path);
  }

  public float getFloatValue(XmlPathDef pathDef) {
    String value = getValue(pathDef);
    try {
      // Null or non-numeric text yields NaN instead of an exception.
      return Float.parseFloat(value);
    } catch (Exception e) {
      return Float.NaN;
    }
  }

  public int getIntValue(XmlPathDef pathDef) {
    // The fraction is truncated toward zero, so "12.7" gives 12. NaN casts to 0.
    return (int) getFloatValue(pathDef);
  }

  @Override
  public void startDocument() {
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
    pathPosition.push(currentPath.length());
    currentPath.append("/");
    currentPath.append(qName);
    currentPathStr = currentPath.toString();

    // copy new attributes into enabled XmlEntry objects
    for (int i = 0; i < atts.getLength(); ++i) {
      // Attribute values are stored at element start, so the last element seen at a path wins.
      XmlEntry entry = getAttributeEntry(currentPathStr, atts.getQName(i));
      if (entry != null) {
        entry.value = atts.getValue(i);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    int pos = pathPosition.pop();
    currentPath.delete(pos, currentPath.length());
    currentPathStr = currentPath.toString();
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    XmlEntry entry = getPathEntry(currentPathStr);
    if (entry != null) {
      // SAX may split text across several calls, so chunks are concatenated. Whitespace between
      // child elements is appended to the parent's text too.
      if (entry.value == null) {
        entry.value = new String(ch, start, length);
      } else {
        entry.value += new String(ch, start, length);
      }
    }
  }
}
