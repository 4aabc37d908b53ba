package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List implementation of {@link ModelCollection}; children keep the order they were added in.
 *
 * @param <Model> model subclass
 */
public class ModelList<Model extends ModelList<Model>> extends ModelCollection<Model>
{
	/**
	 * Copy on write, so readers can iterate while models are added.
	 */
	protected final List<ModelElement<?>> modelChildren = new CopyOnWriteArrayList<ModelElement<?>>();

	public ModelList()
	{
	}

	public ModelList(IAppContext ctx)
	{
		super(ctx);
	}

	public ModelList(ModelElement<?> parent, String displayName)
	{
		super(parent, displayName);
	}

	public ModelList(String displayName)
	{
		super(displayName);
	}

	@Override
	public List<ModelElement<?>> getModelChildren()
	{
		return modelChildren;
	}

	/**
	 * Appends the models; once this list is initialized they are initialized as they come.
	 */
	public void addModels(ModelElement<?>... models)
	{
		for (ModelElement<?> model : models)
		{
			modelChildren.add(model);
			initModelChild(model);
		}
	}
}
