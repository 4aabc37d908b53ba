package com.evbetia.player.model.script;

public class EvalResult {
	public final String expression;
	public final Object value; // resulting value object, may be null, number, string, boolean
	public final ValueNode node;

	public final String displayValue; // value to display
	public final boolean isSuccesfull;
	public final String error;
	
	
	
	/**
	 * Failure form: value is always null and displayValue is empty, so a template that appends
	 * this result adds no text for the failed expression.
	 */
	public EvalResult(String expression, ValueNode node, boolean isSuccesfull, String error) {
		this.expression = expression;
		this.node = node;
		this.isSuccesfull = isSuccesfull;
		this.error = error;
		this.value = null;
		this.displayValue = "";
	}

	/**
	 * @param expression - string with path to the node (e.g. "a.b.c")
	 * @param node - if affected, value node
	 * @param displayValue value to display
	 */
	public EvalResult(String expression, ValueNode node, Object value, String displayValue, boolean isSuccesfull, String error) {
		this.expression = expression;
		this.node = node;
		this.value = value;
		this.displayValue = displayValue;
		this.isSuccesfull = isSuccesfull;
		this.error = error;
		
	}
}
