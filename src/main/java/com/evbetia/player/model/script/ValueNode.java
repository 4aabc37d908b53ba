/*
 * Tree of values keyed by child name, loaded from Gson JSON and queried by dotted paths. Setters
 * mark a node dirty when its value or children change, and commitChanges walks the tree to collect
 * dirty nodes and clear the flags. For nodes built from JSON arrays or objects, the value field
 * holds the children map itself. getDisplayValue detects this by identity and shows "[]". eval
 * walks path chunks through children. When a chunk matches no child, the remaining text is parsed
 * as a formatter call name(args), looked up in ValueFormatters.DEFAULT, with arguments read by
 * getArgValue.
 */
package com.evbetia.player.model.script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Objects;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hierarchical dynamic state value
 */
public class ValueNode {
	public static final boolean IS_DISPLAY_DEBUG = false;
	
	/**
	 * May hold the very children map of this node, which marks it as a container.
	 */
	volatile Object value;
	
	/** children are stored in insertion order */
	volatile Map<String,ValueNode> children;

	/** flag, if  value or its children were changed. top level value propagates dirty to top of the tree.
	 */
	volatile boolean isDirty = true;

	/*package*/ long updated = 0;


	/**
	 * A new node starts dirty, so the first commitChanges reports it.
	 */
	public ValueNode() {

	}

	public ValueNode(Object v) {
		this.value = v;
	}

	@Override
	public String toString() {
		// Containers print as a recursive bracketed key/value list; leaves print their display
		// value.
		if (hasChildren()) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for(String key : children.keySet()) {
				ValueNode child = children.get(key);
				sb.append(" key - '").append(key).append("' value - '");
				if (child != null) {
					sb.append(child.toString());
					sb.append("', ");
				} else {
					sb.append("-null-");
				}
			}
			sb.append("]");
			return sb.toString();
		} else {
			return getDisplayValue();
		}
	}	


	/**
	 * @return string representing this tree in pretty-print format. does not mark dirty flags.
	 */
	public String getDisplayValue() {
		Object value = getValue();
		// Identity test: only a value that is this node's own children map counts as a container,
		// including an empty map.
		if (value == children && children != null) {
			return "[]";
		} else {
			return value != null ? value.toString() : "";
		}
	}

	public String getStringValue() {
		Object value = getValue();
		return value != null ? value.toString() : null;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Marks dirty only when Objects.equal reports a difference, so setting an equal value leaves
	 * the flag as it was.
	 */
	public ValueNode setValue(Object v) {
		if (!Objects.equal(v, value)) {
			value = v;
			isDirty = true;
		}
		return this;
	}

	/**
	 * A node with an empty children map and a null value counts as empty.
	 */
	public boolean isEmpty() {
		return !hasChildren() && value == null;
	}

	public boolean hasChildren() {
		Map<String,ValueNode> chs = children;
		return chs != null && !chs.isEmpty();
	}

	public ValueNode getChild(String key) {
		Map<String,ValueNode> chs = children;
		if(chs != null) {
			return chs.get(key);
		} else {
			return null;
		}
	}

	public Map<String, ValueNode> getChildren() {
		return children;
	}

	public boolean hasChild(String key) {
		Map<String,ValueNode> chs = children;
		return chs != null && chs.containsKey(key);
	}

	public Map<String, ValueNode> createChildrenMap() {
		return new LinkedHashMap<String, ValueNode>();
	}

	/**
	 * synchronized so concurrent callers share one map. A node without a value takes the map as
	 * its value, but an existing scalar value is kept.
	 */
	synchronized public Map<String,ValueNode> createChildren() {
		if (children == null) {
			children = createChildrenMap();
			isDirty = true;
			if (value == null) {
				setValue(children);
			}
		}
		return children;
	}

	/**
	 * Leaves value untouched, so callers set the value first, as setJson does, or a container
	 * keeps the old map as its value.
	 */
	synchronized public void removeChildren() {
		if (children != null) {
			children = null;
			isDirty = true;
		}
	}

	/**
	 * Marks only this node dirty, not its ancestors; commitChanges still finds it by descending
	 * from the top.
	 */
	public void setChild(String key, ValueNode v) {
		Map<String,ValueNode> chs = createChildren();
		chs.put(key, v);
		isDirty = true;
	}

	public ValueNode createChild(String name) {
		ValueNode child = getChild(name);
		if (child == null) {
			child = new ValueNode();
			setChild(name, child);
		}
		return child;
	}

	public boolean getDirty() {
		return isDirty;
	}

	/**
	 * Returns the previous flag so a caller can test-and-reset in one call.
	 */
	public boolean setDirty(boolean value) {
		boolean oldVal = isDirty;
		isDirty = value;
		return oldVal;
	}

	/**
	 * Method to recursively commit changes in value tree and track nodes with changed values (the same as dirty).
	 * @param changed set of changed nodes
	 * @return true if any change detected
	 */
	public boolean commitChanges(Set<ValueNode> changed) {
		boolean anyChanged = false;

		boolean selfChanged = isDirty;
		if (changed != null && selfChanged) {
			changed.add(this);
		}

		Map<String,ValueNode> chs = children;
		if (chs != null) {
			for(ValueNode child : chs.values()) {
				boolean childChanged = child.commitChanges(changed);
				if (childChanged) {
					anyChanged = true;
				}
			}
		}

		anyChanged = anyChanged || selfChanged;
		isDirty = false;

		return anyChanged;
	}

	/**
	 * A key missing from the JSON sets the child's value to null but keeps that child's own
	 * children.
	 */
	public void setJson(JsonObject tree, String key) {
		ValueNode varChild = createChild(key);
		if (tree.has(key)) {
			varChild.setJson(tree.get(key));
		} else {
			varChild.setValue(null);
		}
	}

	public ValueNode setJson(JsonElement jel) {
		return setJson(jel, true);
	}

	/**
	 * Primitives set the value and drop children. Arrays use keys "0", "1", ... When resetMissing
	 * is set, children whose keys are absent are removed: a node with children "0".."4" given a
	 * three-element array keeps "0", "1", "2". An empty array or object on a node without children
	 * leaves children null, so the value becomes null.
	 */
	public ValueNode setJson(JsonElement jel, boolean resetMissing) {
		if (jel.isJsonPrimitive()) {
			JsonPrimitive je = (JsonPrimitive)jel;
			if (je.isString()) {
				setValue(je.getAsString());
			} else if (je.isNumber()) {
				setValue(je.getAsNumber());
			} else if (je.isBoolean()) {
				setValue(je.getAsBoolean());
			} else {
				setValue(je.getAsString());
			}

			removeChildren();
		} else if (jel.isJsonNull()) {
			setValue(null);

			removeChildren();
		} else if (jel.isJsonArray()) {
			JsonArray je = jel.getAsJsonArray();
			List<String> existingChilds = new ArrayList<String>();
			for(int i=0; i<je.size(); i++) {
				String childKey = Integer.toString(i);
				JsonElement childVal = je.get(i);
				setJsonChild(childKey, childVal);
				existingChilds.add(childKey);
			}

			// delete all childs that weren't listed in json
			if (resetMissing && children != null) {
				// retainAll returns true when it removed a key, which is ORed into the dirty flag.
				isDirty |= children.keySet().retainAll(existingChilds);
			}

			setValue(children); // mark arrays as just parent values
		} else if (jel.isJsonObject()) {
			JsonObject je = jel.getAsJsonObject();
			List<String> existingChilds = new ArrayList<String>();
			for (Map.Entry<String, JsonElement> el : je.entrySet()) {
				String childKey = el.getKey();
				setJsonChild(childKey, el.getValue());
				existingChilds.add(childKey);
			}

			if (resetMissing && children != null) {
				isDirty |= children != null && children.keySet().retainAll(existingChilds);
			}

			setValue(children);
		} else {
			AppContext.logger().error(this, "unrecognized json type " + jel);
		}
		return this;
	}

	/**
	 * Nested children always load with resetMissing true, whatever the caller passed at the top
	 * level.
	 */
	private void setJsonChild(String key, JsonElement value) {
		ValueNode valueChild = createChild(key);
		valueChild.setJson(value);
	}

	public String printTree() {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		printTree("root", out, "\t", "");
		out.close();
		
		return sw.toString();
	}
	
	/**
	 * Each level adds one indent to the prefix; container nodes print "[]" after their name.
	 */
	public void printTree(String name, PrintWriter out, String indent, String prefix) {
		out.print(prefix);out.print(name);out.print("=");out.println(getDisplayValue());
		Map<String,ValueNode> chs = children;
		if (chs != null) {
			String childPrefix = prefix + indent;
			for(Map.Entry<String, ValueNode> ch : chs.entrySet()) {
				ch.getValue().printTree(ch.getKey(), out, indent, childPrefix);
			}
		}
	}

	/**
	 * @param expression expression like "a.b.c"
	 * @return value at path
	 */
	public EvalResult eval(String expression) {
		return eval(expression, expression);
	}


	/**
	 * @param fullInputValue path of the expression beginning with first property
	 * @param path path of the expression, mutable
	 */
	public EvalResult eval(String fullInputValue, String path) {
		// The split limit of 100 caps the chunk count, so the 100th chunk keeps any further dots.
		// A null or blank path returns this node itself. Chunks are trimmed, but offsets in the
		// recursive eval index the untrimmed inner text of trimmedPath.
		final String trimmedPath = path != null ? path.trim() : "";
		if (trimmedPath.length() > 0) {
			String[] pth = trimmedPath.split("\\.", 100);
			for(int i=0; i<pth.length; i++) {
				pth[i] = pth[i].trim();
			}
			return eval(fullInputValue, trimmedPath, pth, 0, 0);
		} else {
			return new EvalResult(trimmedPath, this, getValue(), getDisplayValue(), true, null);
		}
	}

	/**
	 * startOffset is the position of the current chunk in pathExpression: just past the preceding
	 * dot. For example, "a.b.c" gives offsets 0, 2, 4.
	 */
	public EvalResult eval(String fullPath, String pathExpression, String[] pathChunks, int chunkIdx, int startOffset) {
		// When a chunk matches no child and more chunks follow, the whole remaining text is taken
		// as one member, because arguments may contain dots. "price.fmt(0.5)" splits into "price",
		// "fmt(0", "5)". "price" is a child, and the next offset is 6, just past the dot. "fmt(0"
		// matches no child, so "fmt(0.5)" is evaluated on the price node.
		if (chunkIdx >= pathChunks.length) {
			return new EvalResult(pathExpression, this, getValue(), getDisplayValue(), true, null);
		}

		String currentChunk = pathChunks[chunkIdx];
		ValueNode child = getChild(currentChunk);
		if (child != null) {
			return child.eval(fullPath, pathExpression, pathChunks, chunkIdx+1, pathExpression.indexOf('.', startOffset) + 1);
		} else {
			String member;
			if (chunkIdx != pathChunks.length - 1) { // another path element follows, check only for matched brackets for this element
				member = pathExpression.substring(startOffset).trim();
				if (member.charAt(member.length()-1) == ')') {
					return evalValue(fullPath, pathExpression, member, startOffset);
				} else {
					int braceB = member.indexOf('(');
					int braceE = member.indexOf(')');
					return getBracketError(fullPath, pathExpression, member, braceB, braceE);
				}
			} else { // last element can meat value expression element
				member = currentChunk;
				return evalValue(fullPath, pathExpression, member, startOffset);
			}
		}
	}

	/**
	 * Needs at least one character before '(' and ')' as the last character. "fmt()" gives null
	 * params, and "fmt(a,b)" splits on every comma, including commas inside quotes.
	 */
	private EvalResult evalValue(String fullPath, String pathExpression, String member, int startOffset) {
		int braceB = member.indexOf('(');
		int braceE = -1;
		if (member.length() > 0 && member.charAt(member.length()-1) == ')') {
			braceE = member.length()-1;
		}

		if (braceB > 0 && braceE > braceB) {
			String methodName = member.substring(0, braceB);
			String[] params = braceE-braceB != 1 ? member.substring(braceB+1, braceE).split(",") : null;
			return evalMember(fullPath, pathExpression, member, methodName, params);
		} else {
			return getBracketError(fullPath, pathExpression, member, braceB, braceE);
		}
	}

	/**
	 * An unparsable argument fails with this node attached. Other formatter exceptions become a
	 * failed result with empty display. SkipCreativeException propagates unwrapped so
	 * ExpressionTemplate.evaluate can catch it. A formatter that disallows composites still
	 * succeeds on a container, but carries a warning as its error.
	 */
	public EvalResult evalMember(String fullPath, String pathExpression,  String member, String methodName, String[] params) {

		ValueFormatter fmtOp = ValueFormatters.DEFAULT.get(methodName);
		if (fmtOp != null) {
			Object[] actArgs = null;
			if (params != null) {
				actArgs = new Object[params.length];
				try {
					for(int i=0; i<actArgs.length; i++) {
						actArgs[i] = getArgValue(member, params[i]);
					}
				} catch (Exception ex) {
					return new EvalResult(pathExpression, this, false, ex.getMessage());
				}
			}

			try {
				String data = fmtOp.format(this, actArgs);
				String nodeError = null;
				if (hasChildren() && !fmtOp.isAllowOnCompositeValue()) {
					nodeError = "WARNING evaluating '" + member + "' on composite value in '" + fullPath + "'";
				}
				return new EvalResult(pathExpression, this, getValue(), data, true, nodeError);
			} catch (SkipCreativeException ex) {
				throw ex; // skip error wrapping
			} catch (Exception ex) {
				return new EvalResult(pathExpression, null, null, "", false, methodName + " error: " + ex.getMessage() + ", in " + fullPath);
			}
		} else {
			return new EvalResult(pathExpression, null, null, "", false, "'" + methodName + "' is not defined in '" + fullPath + "'");
		}

	}

	/**
	 * With no '(', a ')' anywhere in member gives "missing '('", and a plain name gives "not
	 * defined". Any '(' gives the misplaced ')' message. For example, "f)x" arrives with braceE -1
	 * but still gets "missing '('".
	 */
	public static EvalResult getBracketError(String fullPath, String pathExpression, String member, int braceB, int braceE) {
		String message = "";
		if (braceB < 0) {
			if(braceE < 0) {
				if(member.indexOf(')') >= 0) {
					message = "missing '(' for '" + member + "' in " + fullPath;
				} else {
					message = "'" + member + "' is not defined in " + fullPath;
				}
			} else {
				message = "missing '(' for '" + member + "' in " + fullPath;
			}
		} else { // braceB >= 0
			message = "misplaced or missing ')' for '" + member + "' in " + fullPath;
		}
		return new EvalResult(pathExpression, null, false, message);
	}

	/**
	 * Text wrapped in matching double or single quotes returns its inner text; a lone quote
	 * character gives "". Other text is parsed as the value of a JSON object, and only numbers,
	 * booleans and null are accepted. An unquoted word fails with "argument does not evaluate to
	 * value". An empty or blank argument gives null.
	 */
	public static Object getArgValue(final String member, String arg) throws Exception {
		String str = arg.trim();
		if (!str.isEmpty()) {
			char firstChar = str.charAt(0), lastChar = str.charAt(str.length()-1);
			if ((firstChar == '"' && lastChar == '"') || (firstChar == '\'' && lastChar == '\'')) {
				return str.length() > 1 ? str.substring(1, str.length()-1) : "";
			} else {
				try {
					JsonElement el = new JsonParser().parse(new StringReader("{val: " + str + "}")).getAsJsonObject().get("val");
					if (el.isJsonPrimitive())  {
						JsonPrimitive jp = (JsonPrimitive)el;
						if(jp.isNumber()) {
							return jp.getAsNumber();
						} else if (jp.isBoolean()) {
							return jp.getAsBoolean();
						}
					} else if (el.isJsonNull()) {
						return null;
					}
					// pass all the rest to error below
					throw new Exception();
				} catch (Exception ex) {
					throw new Exception("argument does not evaluate to value");
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * isAllowOnCompositeValue decides whether evalMember attaches the composite-value warning.
	 */
	public static interface ValueFormatter {
		public String format(ValueNode node, Object[] params) throws Exception;

		public boolean isAllowOnCompositeValue();
		
		public String getSpec();
	}
	
	/**
	 * Disallows composite values by default, so subclasses trigger the warning on container nodes
	 * unless they override this.
	 */
	public abstract static class AbstractValueFormatter implements ValueFormatter {
		@Override
		public boolean isAllowOnCompositeValue() {
			return false;
		}
	}

}
