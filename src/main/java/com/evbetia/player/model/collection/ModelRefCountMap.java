/*
 * Children live in a RefCountMap whose create and remove callbacks initialize and terminate them,
 * so each child's lifecycle follows its reference count.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.RefCountMap;

public class ModelRefCountMap<K, T extends ModelElement<?>> extends ModelCollection<ModelRefCountMap<K, T>>
{
	private final RefCountMap<K, T> modelChildren = new RefCountMap<K, T>()
	{
		@Override
		public void onCreate(T value)
		{
			initModelChild(value);
		}

		@Override
		public void onRemove(T value)
		{
			terminateModelChild(value);
		}
	};

	@Override
	public Iterable<? extends ModelElement<?>> getModelChildren()
	{
		return modelChildren.values();
	}

	public RefCountMap<K, T> refMap()
	{
		return modelChildren;
	}
}
