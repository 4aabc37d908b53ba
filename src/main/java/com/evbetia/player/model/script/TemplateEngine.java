/*
 * Compiles text containing ${...} expressions into templates and evaluates them against named
 * ValueTree roots. compile splits the source into literal and expression parts. In each
 * expression, the segment before the first dot picks a root from the properties map, and the rest
 * is evaluated as a path on that root. Text without "${" becomes a LiteralTemplate with fixed
 * output. An ExpressionTemplate registers a change handler on each root it resolved; on an update
 * it re-evaluates and notifies its listener only when the output or skip flag differs from the
 * last result. evaluateTemplate chains placeholder substitution, compilation, first evaluation and
 * listener wiring.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class TemplateEngine {

	/**
	 * Group 1 is the whole ${...} and group 2 the text inside, so "a${x.y}b" gives group 2 "x.y".
	 * The lookbehind skips a "${" preceded by a backslash, and that backslash stays in the literal
	 * output. The reluctant [^}] stops at the first closing brace.
	 */
	static final Pattern EXPR_PATTERN = Pattern.compile("(?<!\\\\)(\\$\\{([^}]*?)\\})");

	/**
	 * Quick pre-check that ignores escapes, so true can still compile to a literal when every "${"
	 * is escaped or never closed. For empty text len is -1 and the loop never runs.
	 */
	public boolean mayHaveExpression(CharSequence text) {
		int len = text.length()-1;
		for (int i=0; i<=len; i++) {
			char s = text.charAt(i);
			if (s == '$' && i < len && text.charAt(i+1) == '{') {
				return true;
			}
		}
		return false;
	}

	/**
	 * prevEnd marks the end of the previous match, so each literal is the gap between matches. An
	 * unknown root still yields an expression part, which later renders nothing, plus a warning. A
	 * root is added once per resolving expression, so it can appear more than once in roots.
	 */
	public ITemplate compile(String source, Map<String, ValueTree> properties) {
		if (!mayHaveExpression(source)) {
			return new LiteralTemplate(source);
		}
		List<ITemplatePart> templateParts = new ArrayList<ITemplatePart>(3);
		List<ValueTree> roots = new ArrayList<ValueTree>(1);
		int prevEnd = 0;
		List<String> warnings = new ArrayList<String>(0);

		Matcher m = EXPR_PATTERN.matcher(source);
		while (m.find()) {
			int start = m.start(1);
			// For adjacent expressions start equals prevEnd, so no empty literal is inserted
			// between them.
			if (start > prevEnd) {
				templateParts.add(new TemplateLiteral(source.subSequence(prevEnd, start)));
			}

			prevEnd = m.end(1);

			String cmd = m.group(2);

			TemplateExpression expr = new TemplateExpression(cmd, properties);
			templateParts.add(expr);

			String expressionError = expr.parseError;
			if (expressionError != null) {
				warnings.add(expressionError);
			}

			ValueTree root = expr.root;
			if (root != null) {
				roots.add(root);
			}
		}

		// Empty only when every "${" was escaped or unclosed; the result is then a literal
		// template of the whole source.
		if (templateParts.size() > 0) {
			int sz = source.length();
			if (prevEnd < sz) {
				templateParts.add(new TemplateLiteral(source.subSequence(prevEnd, sz)));
			}
			return new ExpressionTemplate(templateParts, roots, properties, warnings);
		} else {
			return new LiteralTemplate(source);
		}
	}

	/**
	 * @param resultTemplates to return template to evaluate again
	 * @return template evaluation result with result string
	 */
	public static TemplateEvalResult evaluateTemplate(String source, Map<String, ValueTree> properties, ITemplateListener changeListener, List<ITemplate> resultTemplates, Map<String, String> placeholders) {
		// Placeholders are plain text replacements applied in map iteration order before
		// compiling, so a replacement can itself introduce ${...} expressions.
		source = replacePlaceholders(source, placeholders);
		// Rejects a listener without a list, since the listener would be attached to a template
		// the caller never receives.
		Validate.isTrue(changeListener == null || resultTemplates != null, "resultTemplates must be set if changeListener is set");
		if (resultTemplates != null) {
			// Cleared first, so after the call the list holds at most this one template.
			resultTemplates.clear();
		}

		ITemplate template = TemplateEngine.instance().compile(source, properties);
		TemplateEvalResult evalResult = template.evaluate(properties);

		// Literal templates cannot change, so they get no listener and are not returned.
		if (!template.isLiteral()) {
			if (changeListener != null) {
				template.setChangeListener(changeListener);
			}
			if (resultTemplates != null) {
				resultTemplates.add(template);
			}
		}

		return evalResult;
	}

	private static String replacePlaceholders(String src, Map<String, String> placeholders) {
		if (placeholders != null) {
			for (Map.Entry<String, String> e : placeholders.entrySet()) {
				src = src.replace(e.getKey(), e.getValue());
			}
		}
		return src;
	}

	public static interface ITemplatePart {
		public void evaluate(StringBuilder target, Map<String, ValueTree> properties, List<EvalResult> evaluated, List<String> errors);
	}

	public static interface ITemplate {
		public TemplateEvalResult evaluate(Map<String, ValueTree> properties);
		public List<String> getParseWarnings();
		public boolean isLiteral();
		public void setChangeListener(TemplateEngine.ITemplateListener changeListener);
	}

	public static interface ITemplateListener extends IListener<ExpressionTemplate, TemplateEvalResult> {
	}

	public static class LiteralTemplate implements ITemplate {
		public final String content;

		public LiteralTemplate(String content) {
			this.content = content;
		}

		@Override
		public TemplateEvalResult evaluate(Map<String, ValueTree> properties) {
			return new TemplateEvalResult(content);
		}

		@Override
		public List<String> getParseWarnings() {
			return Collections.emptyList();
		}

		@Override
		public boolean isLiteral() {
			return true;
		}

		@Override
		public void setChangeListener(TemplateEngine.ITemplateListener changeListener) {
			// noop
		}
	}

	public static class TemplateExpression implements ITemplatePart {

		/** Expression value tree root node.
		 * Example: value root property: "id". */
		public final String rootName;

		/** Expression path in value tree to access value of root node: e.g. "owner.g1". */
		public final String expression;

		/** Root node of evaluation */
		public final ValueTree root;

		public final String expressionSrc;

		/** message if expression has parsing error. */
		public final String parseError;

		/**
		 * Splits at the first dot: "owner.g1.x" gives rootName "owner" and expression "g1.x". With
		 * no dot, or a dot at index 0, the whole source is the root name and expression is empty.
		 * A trailing dot records an error but still uses the prefix as root, and that error takes
		 * precedence over the missing-property message. Any warning is dropped when the resolved
		 * root suppresses errors.
		 */
		public TemplateExpression(String expressionSrc, Map<String, ValueTree> properties) {
			super();
			int dotidx = expressionSrc.indexOf(".");

			String parseError = null;
			if (dotidx > 0) {
				rootName = expressionSrc.substring(0, dotidx);
				if (dotidx == expressionSrc.length() - 1) {
					this.expression = "";
					parseError = "unexpected '.' at the end of '" + expressionSrc;
				} else {
					this.expression = expressionSrc.substring(dotidx+1, expressionSrc.length());
				}
			} else {
				rootName = expressionSrc;
				expression = "";
			}

			root = properties.get(rootName);
			if (root == null && parseError == null) {
				parseError = "no property '" + rootName + "' in '" + expressionSrc + "' ";
			}
			this.expressionSrc = expressionSrc;
			if (root != null && root.isSupressErrors()) {
				this.parseError = null;
			} else {
				this.parseError = parseError;
			}
		}

		@Override
		public void evaluate(StringBuilder target, Map<String, ValueTree> properties, List<EvalResult> evaluated, List<String> errors) {
			if (root != null) {
				EvalResult res = root.eval(expressionSrc, expression);
				evaluated.add(res);
				if (res.error != null && !root.isSupressErrors()) {
					errors.add(res.error);
				}
				target.append(res.displayValue);
			}
		}

		@Override
		public String toString() {
			// Shows only the path after the root name, not expressionSrc.
			return "TemplateExpression('"+expression+"')";
		}
	}

	public static class TemplateLiteral implements TemplateEngine.ITemplatePart {
		public final CharSequence content;

		public TemplateLiteral(CharSequence content) {
			super();
			this.content = content;
		}

		@Override
		public void evaluate(StringBuilder target, Map<String, ValueTree> properties, List<EvalResult> evaluated, List<String> errors) {
			target.append(content);
		}

		@Override
		public String toString() {
			return "TemplateLiteral('"+content+"')";
		}
	}

	public static class TemplateEvalResult {
		public final TemplateEngine.ITemplate template;
		public final List<ValueTree> roots;
		public final List<String> errors;
		public final List<EvalResult> evaluated;
		public final String output;
		public final boolean skipCreative;

		/**
		 * Full result from an ExpressionTemplate; errors holds evaluation errors, while parse
		 * warnings are read from the template.
		 */
		public TemplateEvalResult(TemplateEngine.ITemplate template, List<ValueTree> roots, List<String> errors, List<EvalResult> evaluated, String output, boolean skipCreative) {
			this.roots = roots;
			this.errors = errors;
			this.evaluated = evaluated;
			this.output = output;
			this.skipCreative = skipCreative;
			this.template = template;
		}

		/**
		 * weak result of evaluation  for literal strings
		 */
		public TemplateEvalResult(String output) {
			this.roots = Collections.emptyList();
			this.errors = Collections.emptyList();
			this.evaluated = Collections.emptyList();
			this.output = output;
			this.skipCreative = false;
			// Wraps the output in a fresh LiteralTemplate so template-based methods such as
			// buildErrorMessage work and report no warnings.
			this.template = new LiteralTemplate(output);
		}

		/**
		 * Returns "" when there is nothing to report, even if commonError is set. Otherwise it
		 * gives the commonError line, then evaluation errors, then parse warnings, newline-joined.
		 * Each LinkedHashSet drops duplicates but keeps first-occurrence order.
		 */
		public String buildErrorMessage(String commonError) {
			Collection<String> warnings = template.getParseWarnings();
			Collection<String> evalErrors = this.errors;
			if (evalErrors.isEmpty() && warnings.isEmpty()) {
				return "";
			}

			StringBuilder sb = new StringBuilder();
			if (!StringUtils.isBlank(commonError)) {
				sb.append(commonError);
				sb.append("\n");
			}

			if (!evalErrors.isEmpty()) {
				sb.append(StringUtils.join(new LinkedHashSet<String>(evalErrors), "\n"));
				if (!warnings.isEmpty()) {
					sb.append("\n");
				}
			}
			if (!warnings.isEmpty()) {
				sb.append(StringUtils.join(new LinkedHashSet<String>(warnings), "\n"));
			}

			return sb.toString();
		}

		public boolean hasWarningsOrErrors() {
			return !template.getParseWarnings().isEmpty() || !errors.isEmpty();
		}

		public boolean isLiteral() {
			return template.isLiteral();
		}

		public String getOutput() {
			return output == null ? "" : output;
		}
	}

	public static class ExpressionTemplate implements ITemplate {

		public final List<ValueTree> roots;

		public final List<ITemplatePart> templateParts;
		public final List<String> compileWarnings;

		private final Map<String, ValueTree> properties;

		/**
		 * volatile so a listener set from one thread is seen by the change handler, whichever
		 * thread runs it.
		 */
		volatile TemplateEngine.ITemplateListener changeListener;

		volatile TemplateEvalResult lastResult = null;

		/**
		 * Does nothing without a listener or before the first evaluate. The updated set is
		 * ignored, so any root change triggers a full re-evaluation. evaluate already stores
		 * lastResult, so later comparisons are against the latest evaluation even when no
		 * notification was sent.
		 */
		ValueTree.IValueListener changeHandler = new ValueTree.IValueListener() {
			@Override
			public void update(ValueTree sender, Set<ValueNode> updated) {
				TemplateEngine.ITemplateListener listener = getChangeListener();
				if (listener != null) {
					TemplateEvalResult curr, prev = lastResult;
					if (prev != null) {
						curr = evaluate(properties);
						if (!StringUtils.equals(curr.output, prev.output)
								|| curr.skipCreative != prev.skipCreative) {
							listener.update(ExpressionTemplate.this, curr);
							lastResult = curr;
						}
					}
				}
			}
		};

		/**
		 * Subscribes to every resolved root during construction, so each compiled expression
		 * template stays registered on those trees.
		 */
		public ExpressionTemplate(List<ITemplatePart> templateParts, List<ValueTree> roots, Map<String, ValueTree> properties, List<String> compileWarnings) {
			super();

			this.roots = Collections.unmodifiableList(roots);

			this.templateParts = Collections.unmodifiableList(templateParts);
			this.properties = properties;
			this.compileWarnings = compileWarnings;

			// add self as listener/monitor on  value trees
			for(ValueTree root : this.roots) {
				root.addListener(changeHandler);
			}
		}

		@Override
		public TemplateEvalResult evaluate(Map<String, ValueTree> properties) {
			StringBuilder result = new StringBuilder();
			List<EvalResult> evaluatedNodes = new ArrayList<EvalResult>();
			List<String> errors = new ArrayList<String>();
			boolean skipCreative = true;

			try {
				for(ITemplatePart part: templateParts) {
					part.evaluate(result, properties, evaluatedNodes, errors);
				}
				skipCreative = false;
			} catch (SkipCreativeException ex) {
				skipCreative = true;
			}
			TemplateEvalResult out = new TemplateEvalResult(this, roots, errors, evaluatedNodes, result.toString(), skipCreative);
			this.lastResult = out;

			return out;
		}

		public TemplateEngine.ITemplateListener getChangeListener() {
			return changeListener;
		}

		@Override
		public void setChangeListener(TemplateEngine.ITemplateListener changeListener) {
			this.changeListener = changeListener;
		}

		@Override
		public List<String> getParseWarnings() {
			return compileWarnings;
		}

		@Override
		public boolean isLiteral() {
			return false;
		}
	}

	// singleton
	static final TemplateEngine instance = new TemplateEngine();

	public static TemplateEngine instance() {
		return instance;
	}
}
