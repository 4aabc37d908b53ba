/*
 * Carries one change notification from a model element: the source element, an integer type code
 * and an optional payload. The type code packs a category bit (info, update or error) with low
 * bits that pick the kind. The has* methods test bits of that code, and toString decodes it for
 * logs.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.base.ModelElement;

public class ModelUpdateInfo<Model extends ModelElement<?>> extends ModelData{
	private Model source;
	private int updateType;
	private Object data;
	
	/**
	 * The category bits are 4096, 256 and 65536. The low bits 1, 2, 4, 8 and 0x10 tell kinds apart
	 * within a category and may repeat across categories.
	 */
	public final static int INFO_MASK = 1 << 12; 
	public final static int UPDATE_MASK = 1 << 8;
	public final static int ERROR_MASK = 1 << 16;
	
	public final static int NOTIFICATION = INFO_MASK;
	public final static int LOAD_WARNING = INFO_MASK | 1;
	public final static int LOAD_PROGRESS = INFO_MASK | 2;
	
	public final static int LOAD_COMPLETE = UPDATE_MASK | 1;
	public final static int UPDATE_CONTENT = UPDATE_MASK | 2;
	public final static int INIT = UPDATE_MASK | 8;
	public final static int UPDATE_FORMAT = UPDATE_MASK | 4;
	public final static int UPDATE_POSITION = UPDATE_MASK | 0x10;
	public final static int UPDATE_ERROR = ERROR_MASK | 2;
	public final static int LOAD_ERROR = ERROR_MASK | 1;
	
	/**
	 * Equals UPDATE_ERROR, which is 65538, the largest constant defined here.
	 */
	public final static int UPDATE_TYPE_LAST = UPDATE_ERROR;
	
	public ModelUpdateInfo(int updateType, Model source){
		this.source = source;
		this.updateType = updateType;
	}
	
	public ModelUpdateInfo(int updateType, Model source, Object data){
		this.source = source;
		this.updateType = updateType;
		this.data = data;
	}
	
	public int getUpdateType() {
		return updateType;
	}
	
	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	
	public Model getSource() {
		return source;
	}

	/**
	 * Returns the same source, typed as a plain ModelElement for callers that lack the generic
	 * type.
	 */
	public ModelElement<?> getRawSource() {
		return source;
	}
	
	public void setSource(Model source) {
		this.source = source;
	}
	
	public boolean hasUpdate(){
		return ((getUpdateType() & UPDATE_MASK) != 0);
	}
	
	public boolean hasError(){
		return ((getUpdateType() & ERROR_MASK) != 0);
	}
	
	public boolean hasInfo(){
		return ((getUpdateType() & INFO_MASK) != 0);
	}
	
	/**
	 * Every bit of type must be set. LOAD_PROGRESS (4098) contains NOTIFICATION (4096), so a
	 * LOAD_PROGRESS update also matches NOTIFICATION. LOAD_ERROR (65537) does not match
	 * LOAD_COMPLETE (257), because bit 256 is missing.
	 */
	public boolean hasUpdateType(int type){
		return ((updateType & type) ==  type);
	}
	
	public Object getData() {
		return data;
	}
	
	@Override
	public String toString() {
		// Several names can print for one code, as hasUpdateType explains. UPDATE_POSITION and
		// UPDATE_ERROR get no name here and appear only in the trailing number.
		String updateString="";
		
		if (hasUpdateType(INIT)){
			updateString+="INIT";
		}
		
		if (hasUpdateType(LOAD_COMPLETE)){
			updateString+="LOAD_COMPLETE ";
		}
		
		if (hasUpdateType(UPDATE_CONTENT)){
			updateString+="UPDATE_CONTENT ";
		}
		
		if (hasUpdateType(UPDATE_FORMAT)){
			updateString+="UPDATE_FORMAT ";
		}
		
		if (hasUpdateType(NOTIFICATION)){
			updateString+="NOTIFICATION ";
		}
		
		if (hasUpdateType(LOAD_WARNING)){
			updateString+="LOAD_WARNING ";
		}
		
		if (hasUpdateType(LOAD_PROGRESS)){
			updateString+="LOAD_PROGRESS ";
		}
		
		if (hasUpdateType(LOAD_ERROR)){
			updateString+="LOAD_ERROR ";
		}
		
		updateString+="("+updateType+")";
		return ("ModelUpdateInfo(" +
						"source="+ ((getSource() != null) ? getSource().getClass().getSimpleName() : "none") +
						", type=" + updateString+
						", hasUpdate="+hasUpdate()+
						", hasErr="+hasError()+
						", hasInfo="+hasInfo()+
						")");
	}
	
	/**
	 * Uses the inherited string form instead of the decoded one above.
	 */
	public String toTraceString(){
		return super.toString();
	}
}
