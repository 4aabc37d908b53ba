/*
 * Shows a formatted time in one text view, built from a model that must be a ClockWidgetModel.
 * updateItemView creates the text view on its first run, then on every run reloads the date
 * format, the wrap and font settings, and redraws the time. start makes a repeating UI invoker
 * (passing 1000 and true) that calls updateTime, unless the model is a still clock, and stop
 * cancels it. updateTime needs the textView and dateFormat set by updateItemView, so
 * updateItemView has to run first.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class ClockWidget extends WidgetBase<TextWidgetModel> {

    private ITextView textView;
    IUpdateInvoker timeUpdater;
	DatePrinter dateFormat;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> info) {

        super.updateItemView(info);
        
        TextWidgetModel model = getModel();

		// Only the first update creates the text view; later updates reuse it and just reapply the
		// format settings.
		if (textView == null){
            // Padding is not suppressed, the layout version is -1 and the model's scale is used; a
            // null model scale becomes a uniform 1.0 scale inside TextViewOptions.
            ITextView.TextViewOptions options = new ITextView.TextViewOptions(false, -1, model.getModelScale());
            textView = Platform.UI.createTextDisplay(getPresenterView(), options);
            
            addViewWithMargins(textView);
            
        }
        
        // Throws ClassCastException if the model is only a TextWidgetModel.
        ClockWidgetModel clock = (ClockWidgetModel) model;
        dateFormat = clock.getDateTimeFormat();

    	textView.setSingleLine(!clock.isAutoWrap());
        
        textView.setTextFormat(model.getRoot().getPlayer().getFontManager(), model.getTextFormat(),
                model.getRoot().isFontSupportEnabled(),
                model.isDisablePaddding(), true);

        updateTime();
        
    }
    
    /**
     * Returns an empty string when the model has no time; otherwise it formats with dateFormat,
     * which stays null until updateItemView has run.
     */
    public String getTimeText() {

	      Date time = ((ClockWidgetModel) getModel()).getTime();
	      
            if (time != null){            	
            	return dateFormat.format(time);
            }
            
            return "";
	     
	}

	public void updateTime(){
        
        textView.setContent(getTimeText());
        
	}
	
	@Override
	public void start() {

		// This guard stops a repeated start from creating a second updater.
		if (!isStarted()){

			super.start();
			
			if (!((ClockWidgetModel)getModel()).isStillClock()){
				
		    	timeUpdater = Platform.INSTANCE.createUIInvoker(new Runnable() {
		            
		            @Override
		            public void run() {
		                
		            	updateTime();
		                
		            }
		            
		        }, 1000, true);
		    	
				timeUpdater.setSupressSubsequentTraces(true);
				
		        timeUpdater.start();
		        
			}
			
		}

	}

	@Override
	public void stop() {
		
		// Clearing the field lets a later start build a fresh updater; without an updater the call
		// goes straight to super.stop().
		if (timeUpdater != null) {
			
			timeUpdater.stop();
			timeUpdater = null;

		}
		
		super.stop();
		
	}

}
