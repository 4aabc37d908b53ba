/*
 * Wraps an optional referenced model and optional Reference to it. Load-state queries combine the
 * referenced model's state with this element's own. Termination closes the reference.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.Reference;

import java.util.List;

/**
 * Element that guards, that referenced Model will not be closed by application
 * 
 * 
 * 
 */
public class ModelReference<T extends ModelElement<?>> extends InternalElement
{
	public final ModelElement<?> modelRef;
	public final Reference<T> reference;

	/**
	 * With neither model nor reference this behaves as a plain InternalElement.
	 */
	public ModelReference(String name)
	{
		this(name, null, null);
	}

	public ModelReference(String name, T element)
	{
		this(name, element, null);
	}

	public ModelReference(String name, Reference<T> reference)
	{
		// The reference must be non-null because its value is read immediately.
		this(name, reference.getValue(), reference);
	}

	private ModelReference(String name, T modelRef, Reference<T> reference)
	{
		super(name);
		this.modelRef = modelRef;
		this.reference = reference;
	}

	@Override
	public String getDisplayName()
	{
		// For name "a" and a referenced model shown as "b" the result is "a.b".
		if (modelRef == null)
			return super.getDisplayName();
		return super.getDisplayName() + "." + modelRef.getDisplayName();
	}

	@Override
	public boolean isLoadComplete()
	{
		// Load state is taken from the referenced model if present, else from this element.
		if (modelRef == null)
			return super.isLoadComplete();
		return modelRef.isLoadComplete();
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> list)
	{
		// The referenced model's loading entries are added before this element's own.
		if (modelRef != null)
			modelRef.getLoadingElements(list);
		super.getLoadingElements(list);
	}

	@Override
	public boolean isLoadingElementsFinished()
	{
		// The referenced model, if any, and this element must be finished.
		return (modelRef == null || modelRef.isLoadingElementsFinished()) && super.isLoadingElementsFinished();
	}

	@Override
	public boolean isCompletelyLoaded()
	{
		// A null referenced model counts as completely loaded, leaving the result to this element.
		return (modelRef == null || modelRef.isCompletelyLoaded()) && super.isCompletelyLoaded();
	}

	@Override
	public synchronized void terminate()
	{
		super.terminate();
		if (reference != null)
		{
			// A failing close is logged, not rethrown, so termination still completes.
			try
			{
				reference.close();
			}
			catch (Exception e)
			{
				logError("reference.close", e);
			}
		}
	}
}
