/*
 * Holds children under keys in a ConcurrentHashMap and keeps their lifecycle in step with map
 * changes: put and remove initialize new and terminate replaced or removed children. Per key it
 * can also lazily hold a ModelRefCountMap child, through which callers obtain reference-counted
 * models built by a factory.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.RefCountMap;
import com.evbetia.player.util.function.SupplierEx;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;

/**
 * Map implementation of {@link ModelCollection}
 * 
 * 
 * @param <K>
 *            collection key
 */
@SuppressWarnings("serial")
public class ModelMap<K> extends ModelCollection<ModelMap<K>>
{
	/**
	 * The values view returned by getModelChildren is live, so lifecycle loops see concurrent
	 * additions and removals.
	 */
	protected final ConcurrentHashMap<K, ModelElement<?>> modelChildren = new ConcurrentHashMap<K, ModelElement<?>>();

	public ModelMap()
	{
	}

	public ModelMap(IAppContext ctx)
	{
		super(ctx);
	}

	public ModelMap(ModelElement<?> parent, String displayName)
	{
		super(parent, displayName);
	}

	public ModelMap(String displayName)
	{
		super(displayName);
	}

	@Override
	public Collection<ModelElement<?>> getModelChildren()
	{
		return modelChildren.values();
	}

	public boolean containsModelKey(K key)
	{
		return modelChildren.containsKey(key);
	}

	public ModelElement<?> getModel(K key)
	{
		return modelChildren.get(key);
	}

	/**
	 * Re-putting the same instance skips the lifecycle steps; otherwise the new model is
	 * initialized (if this map is) and the replaced one terminated.
	 */
	public ModelElement<?> putModel(K key, ModelElement<?> model)
	{
		ModelElement<?> oldModel = modelChildren.put(key, model);
		if (oldModel != model)
		{
			initModelChild(model);
			terminateModelChild(oldModel);
		}
		return oldModel;
	}

	public <T extends ModelElement<?>> T putModelIfAbsent(K key, T model)
	{
		// If the key already existed the passed model is discarded, and the existing one is
		// initialized (a no-op when already done) and returned.
		modelChildren.putIfAbsent(key, model);
		ModelElement<?> newModel = modelChildren.get(key);
		initModelChild(newModel);
		return (T) newModel;
	}

	public <T extends ModelElement<?>> T removeModel(K key)
	{
		ModelElement<?> oldModel = modelChildren.remove(key);
		terminateModelChild(oldModel);
		return (T) oldModel;
	}

	private <RK, RT extends ModelElement<?>> ModelRefCountMap<RK, RT> getReferenceMap(K key)
	{
		// An unchecked cast: the key must hold a ModelRefCountMap or nothing; putModelIfAbsent
		// makes racing callers share one map.
		ModelRefCountMap<RK, RT> map = (ModelRefCountMap<RK, RT>) getModel(key);
		if (map == null)
		{
			map = putModelIfAbsent(key, new ModelRefCountMap<RK, RT>());
		}
		return map;
	}

	public <RK, RT extends ModelElement<?>, E extends Throwable> RT referenceModel(K key, RK refKey,
			SupplierEx<RT, E> factory) throws E
	{
		// Exceptions of type E thrown by the factory propagate to the caller.
		return this.<RK, RT>getReferenceMap(key).refMap().reference(refKey, factory);
	}

	public <RK, RT extends ModelElement<?>, E extends Throwable> RefCountMap.RefCountReference<RK, RT> getReference(
			K key, RK refKey, SupplierEx<RT, E> factory) throws E
	{
		return this.<RK, RT>getReferenceMap(key).refMap().getReference(refKey, factory);
	}
}
