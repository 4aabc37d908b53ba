/*
 * Keeps the titles and texts of ticker entries in step with template values. init checks every
 * entry and evaluates only those whose title or text may contain an expression. It writes the
 * evaluated strings back into the entry and stores each field's template list in a map keyed by
 * entry index and field. prepareContent then builds the content from the whole list. Each field
 * has its own listener, which overwrites that field, rebuilds the content from all entries and
 * dispatches UPDATE_CONTENT.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TickerWidgetModel extends RollingTextWidgetModel<TickerWidgetModel>{
	
	@Expose TextEntryListData textEntries = new TextEntryListData();
	/**
	 * Keys follow TITLE_KEY_FORMAT and TEXT_KEY_FORMAT, so the entry at index 2 uses "title_2" and
	 * "text_2"; the map is cleared at each init.
	 */
	private Map<String, List<TemplateEngine.ITemplate>> templates = new HashMap<String, List<TemplateEngine.ITemplate>>();
	
	private static final String  TITLE_KEY_FORMAT = "title_%d";
	private static final String  TEXT_KEY_FORMAT = "text_%d";
	

	public List<TextEntryData> getTickerEntries() {
		// A null textEntries is replaced by an empty TextEntryListData before the entries are
		// read.
		if(textEntries == null) {
			textEntries = new TextEntryListData();
		}
		return textEntries.getEntries();
	}

	@Override
	public void init(int scheme) {
		super.init(scheme);
		if (getUpdateHandler() == null) {
			setUpdateHandler(new NotifyUpdateHandler<TickerWidgetModel>(this));
		}
			
		templates.clear();
		List<TextEntryData> entries = getTickerEntries();
		for (TextEntryData entry: entries) {
			TemplateEngine engine = TemplateEngine.instance();
			if (engine.mayHaveExpression(entry.title) || engine.mayHaveExpression(entry.text)) {
				// The list position names both map keys; for example, index 0 gives "title_0" and
				// "text_0".
				int index = entries.indexOf(entry);
				List<TemplateEngine.ITemplate> titleTemplates = new ArrayList<TemplateEngine.ITemplate>();
				List<TemplateEngine.ITemplate> textTemplates = new ArrayList<TemplateEngine.ITemplate>();
				templates.put(String.format(TITLE_KEY_FORMAT, index), titleTemplates);
				templates.put(String.format(TEXT_KEY_FORMAT, index), textTemplates);
				
				// The fields now hold the evaluated strings instead of the expressions; the
				// listeners replace them again on each change.
				entry.title = evaluateTemplate(entry.title, getTitleListener(entry), titleTemplates).toString();
				entry.text = evaluateTemplate(entry.text, getTextListener(entry), textTemplates).toString();
			}
		}
		prepareContent(entries, false);
	}
	
	/**
	 * Stores the new title in the entry, rebuilds the content from all entries, and dispatches
	 * update UPDATE_CONTENT.
	 */
	private TemplateEngine.ITemplateListener getTitleListener(final TextEntryData entry) {
		return new TemplateChangeListener() {

			@Override
			public void onContentChange(CharSequence content) {
				entry.title = content.toString();
				prepareContent(getTickerEntries(), false);
				TickerWidgetModel.this.dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
			}
		};
	}
	
	
	/**
	 * Works like getTitleListener, but writes the new value into entry.text.
	 */
	private TemplateEngine.ITemplateListener getTextListener(final TextEntryData entry) {
		return new TemplateChangeListener() {

			@Override
			public void onContentChange(CharSequence content) {
				entry.text = content.toString();
				prepareContent(getTickerEntries(), false);
				TickerWidgetModel.this.dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
			}
		};
	}

}
