/*
 * Applies lifecycle calls to the element itself and then to every child that the subclass supplies
 * through getModelChildren. The calls covered are init, preload, update activation and
 * deactivation, terminate and markAccessed. Load completeness combines the element's own state
 * with that of all children. A positive "children finished" result is cached in
 * isLoadingChildrenFinished until retryFailedDownloads clears it. Children added after init are
 * initialized with this collection's order through initModelChild, and removed ones are terminated
 * through terminateModelChild(ren).
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for collection of {@link ModelElement}s
 * 
 * 
 * @param <Model>
 *            model subclass
 */
public abstract class ModelCollection<Model extends ModelCollection<Model>> extends ModelElement<Model>
{
	/**
	 * When non-null this replaces the inherited display name; otherwise getDisplayName falls back
	 * to super.
	 */
	protected String displayName = null;
	/**
	 * Only terminateModelChildren consults this flag; terminate() and terminateModelChild ignore
	 * it.
	 */
	private boolean terminateChildren = true;
	/**
	 * Retry helper applied to the current children on each reset/retry and used by
	 * isCompletelyLoaded.
	 */
	IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

	protected ModelElement<?> parent;

	public ModelCollection()
	{
	}

	public ModelCollection(IAppContext ctx)
	{
		super(ctx);
	}

	public ModelCollection(ModelElement<?> parent, String displayName)
	{
		this.displayName = displayName;
		this.parent = parent;
	}

	public ModelCollection(String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName()
	{
		return displayName != null ? displayName : super.getDisplayName();
	}

	public boolean isTerminateChildren()
	{
		return terminateChildren;
	}

	public void setTerminateChildren(boolean terminateChildren)
	{
		this.terminateChildren = terminateChildren;
	}

	/**
	 * Does nothing until this collection is initialized; children present before that are
	 * initialized by init(int) instead.
	 */
	public void initModelChildren(Iterable<ModelElement<?>> children)
	{
		if (isInitialized())
		{
			for (ModelElement<?> child : children)
			{
				initModelChild(child);
			}
		}
	}

	/**
	 * Uses this collection's order, so a child added later gets the same order the collection was
	 * initialized with.
	 */
	public void initModelChild(ModelElement<?> child)
	{
		if (isInitialized())
		{
			if (!child.isInitialized())
			{
				child.init(getOrder());
			}
		}
	}

	public void terminateModelChildren(Iterable<ModelElement<?>> children)
	{
		// When false, the whole loop is skipped; null entries are skipped either way.
		if (isTerminateChildren())
		{
			for (ModelElement<?> child : children)
			{
				if (child != null)
					child.terminate();
			}
		}
	}

	public void terminateModelChild(ModelElement<?> child)
	{
		if (child != null)
			child.terminate();
	}

	/**
	 * Every lifecycle method iterates this afresh on each call, so it must reflect the current
	 * children.
	 */
	public abstract Iterable<? extends ModelElement<?>> getModelChildren();

	@Override
	public void init(int order)
	{
		// The guard makes a second init a no-op for both this element and its children.
		if (!isInitialized())
		{
			super.init(order);
			for (ModelElement<?> model : getModelChildren())
			{
				// A failing child does not abort the loop; it is logged, marked with error text,
				// and the remaining children are still initialized.
				try
				{
					model.init(order);
				}
				catch (Exception e)
				{
					logError("failed to initialize child model", e);
					String msg = e.getMessage();
					// An exception without a usable message falls back to its toString, so the
					// text still names the exception class.
					if (msg == null || msg.isEmpty() || "null".equals(msg))
						msg = "" + e;
					model.setErrorText("Error: " + msg);
				}
			}
		}
	}

	@Override
	public void preload(int order)
	{
		super.preload(order);

		for (ModelElement<?> model : getModelChildren())
		{
			model.preload(order);
		}
	}

	@Override
	public void runUpdate()
	{
		super.runUpdate();
		for (ModelElement<?> model : getModelChildren())
		{
			model.runUpdate();
		}
	}

	@Override
	public void activateUpdate()
	{
		// Children are only forwarded to when this element changes state, so repeated activation
		// does not reach them again.
		if (!isUpdateActive())
		{
			super.activateUpdate();
			for (ModelElement<?> model : getModelChildren())
			{
				model.activateUpdate();
			}
		}
	}

	@Override
	public void activateUpdateIfExpired()
	{
		if (!isUpdateActive())
		{
			super.activateUpdateIfExpired();
			for (ModelElement<?> model : getModelChildren())
			{
				model.activateUpdateIfExpired();
			}
		}
	}

	@Override
	public void deactivateUpdate()
	{
		// Mirrors activateUpdate: children are deactivated only when this element was active.
		if (isUpdateActive())
		{
			super.deactivateUpdate();
			for (ModelElement<?> model : getModelChildren())
			{
				model.deactivateUpdate();
			}
		}
	}

	@Override
	public void terminate()
	{
		super.terminate();

		for (ModelElement<?> model : getModelChildren())
		{
			model.terminate();
		}
	}

	@Override
	public synchronized void resetFailedDownloads()
	{
		childrenRetry.resetFailedDownloads(getModelChildren());
	}

	@Override
	public synchronized boolean retryFailedDownloads()
	{
		// Clearing the cached flag makes the next isLoadingElementsFinished rescan children whose
		// downloads were just restarted.
		if (childrenRetry.retryFailedDownloads(getModelChildren()))
		{
			isLoadingChildrenFinished = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean isCompletelyLoaded()
	{
		return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getModelChildren());
	}

	@Override
	public boolean isLoadingElementsFinished()
	{
		// An error counts as finished; an incomplete own load means unfinished; only then are
		// children checked. A false result is not sticky because the scan repeats, e.g. three
		// children with the second unfinished stop at the second and rescan next call.
		if (hasError())
			return true;
		if (!isLoadComplete())
			return false;
		if (!isLoadingChildrenFinished)
		{
			boolean complete = true;
			for (ModelElement<?> model : getModelChildren())
			{
				if (!model.isLoadingElementsFinished())
				{
					complete = false;
					break;
				}
			}
			isLoadingChildrenFinished = complete;
		}
		return isLoadingChildrenFinished;
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> list)
	{
		super.getLoadingElements(list);

		for (ModelElement<?> model : getModelChildren())
		{
			model.getLoadingElements(list);
		}
	}

	@Override
	public void markAccessed()
	{
		super.markAccessed();
		for (ModelElement<?> model : getModelChildren())
		{
			model.markAccessed();
		}
	}

	public List<ModelElement<?>> cloneChildren()
	{
		List<ModelElement<?>> list = new ArrayList<>();
		for (ModelElement<?> model : getModelChildren())
		{
			// Each child is copied through its own clone, so the list holds new instances rather
			// than the live children.
			list.add((ModelElement<?>) model.clone());
		}
		return list;
	}

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot snap)
	{
		// Only children contribute to the snapshot; this element's own status is not added.
		for (ModelElement<?> model : getModelChildren())
		{
			model.getDownloadStatus(snap);
		}
	}
}
