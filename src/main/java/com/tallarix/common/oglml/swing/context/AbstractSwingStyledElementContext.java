package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of Swing contexts. A root context (no parent) holds the window-scope attributes, the
 * ids, the dirty flag, the onload queue and the script scope; a sub-context has its own local
 * attributes, clean-up list and listeners, and reaches the root for the rest. Closing a context
 * closes its sub-contexts, and events fired on a context reach the listeners of its sub-contexts.
 */
public abstract class AbstractSwingStyledElementContext implements IStyledElementContext<Component> {

	private static final Logger log = LoggerFactory.getLogger(AbstractSwingStyledElementContext.class);

	private final IStyledElementContext<Component> parent;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private final Map<String, List<Object>> ids = new LinkedHashMap<>();
	private final List<IMustBeClosed> cleanUp = new ArrayList<>();
	private final List<AbstractSwingStyledElementContext> children = new CopyOnWriteArrayList<>();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private final List<Runnable> onLoads = new ArrayList<>();
	private volatile boolean closed, dirty, loadsDone, finished;
	private Scriptable scope;

	/** @param parent the context this one is created under, or null for a root */
	public AbstractSwingStyledElementContext(IStyledElementContext<Component> parent) {
		this.parent = parent;
		if (parent instanceof AbstractSwingStyledElementContext) {
			((AbstractSwingStyledElementContext) parent).children.add(this);
		}
	}

	@Override
	public IStyledElementContext<Component> getParentContext() {
		return parent;
	}

	private IStyledElementContext<Component> getRoot() {
		IStyledElementContext<Component> c = this;
		while (c.getParentContext() != null) {
			c = c.getParentContext();
		}
		return c;
	}

	@Override
	public Object getAttribute(String key) {
		return getAttribute(FetchScope.FETCH_SCOPE_DEFAULT, key);
	}

	@Override
	public Object getAttribute(FetchScope scope, String key) {
		if (scope != FetchScope.FETCH_SCOPE_PARENT_ONLY) {
			Object value = attributes.get(key);
			if (value != null || scope == FetchScope.FETCH_SCOPE_LOCAL_ONLY) {
				return value;
			}
		}
		return parent == null ? null : parent.getAttribute(key);
	}

	@Override
	public void putAttribute(AttributeScope scope, String key, Object value) {
		putAttribute(scope, key, value, false);
	}

	@Override
	public void putAttribute(AttributeScope scope, String key, Object value, boolean fire) {
		if (scope == AttributeScope.SCOPE_WINDOW && parent != null) {
			getRoot().putAttribute(AttributeScope.SCOPE_LOCAL, key, value, fire);
			return;
		}
		Object old = value == null ? attributes.remove(key) : attributes.put(key, value);
		if (fire) {
			firePropertyChange(key, old, value);
		}
	}

	@Override
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(property, listener);
	}

	@Override
	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(property, listener);
	}

	/** Fires to this context's listeners for the property and to those of its sub-contexts. */
	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		if (oldValue == null || !oldValue.equals(newValue)) {
			fire(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	private void fire(PropertyChangeEvent evt) {
		listeners.firePropertyChange(evt);
		for (AbstractSwingStyledElementContext child : children) {
			child.fire(evt);
		}
	}

	@Override
	public Collection<Object> getElementsById(String id) {
		synchronized (ids) {
			List<Object> objs = ids.get(id);
			return objs == null ? null : new ArrayList<>(objs);
		}
	}

	@Override
	public void putElementById(String id, Object obj) {
		synchronized (ids) {
			ids.computeIfAbsent(id, k -> new ArrayList<>()).add(obj);
		}
	}

	@Override
	public void removeElementById(String id, Object obj) {
		synchronized (ids) {
			List<Object> objs = ids.get(id);
			if (objs != null && objs.remove(obj) && objs.isEmpty()) {
				ids.remove(id);
			}
		}
	}

	/** @return the ids registered at the root */
	@Override
	public String[] getAllIds() {
		if (parent != null) {
			return getRoot().getAllIds();
		}
		synchronized (ids) {
			return ids.keySet().toArray(new String[0]);
		}
	}

	/** Sets the dirty flag of the root; a sub-context passes the call to its parent. */
	@Override
	public void setDirty(boolean dirty) {
		if (parent != null) {
			parent.setDirty(dirty);
		} else {
			this.dirty = dirty;
		}
	}

	public boolean isDirty() {
		return parent instanceof AbstractSwingStyledElementContext ? ((AbstractSwingStyledElementContext) parent).isDirty() : dirty;
	}

	@Override
	public boolean isClosed() {
		return closed || (parent != null && parent.isClosed());
	}

	@Override
	public void addElementToCleanUp(IMustBeClosed toClose) {
		synchronized (cleanUp) {
			cleanUp.add(toClose);
		}
	}

	@Override
	public void removeElementToCleanUp(IMustBeClosed toClose) {
		synchronized (cleanUp) {
			cleanUp.remove(toClose);
		}
	}

	/** Marks the context closed, then closes its sub-contexts and each clean-up item once. */
	public void close() {
		closed = true;
		if (parent instanceof AbstractSwingStyledElementContext) {
			((AbstractSwingStyledElementContext) parent).children.remove(this);
		}
		for (AbstractSwingStyledElementContext child : children) {
			child.close();
		}
		List<IMustBeClosed> items;
		synchronized (cleanUp) {
			items = new ArrayList<>(cleanUp);
			cleanUp.clear();
		}
		for (IMustBeClosed item : items) {
			try {
				item.close();
			} catch (RuntimeException e) {
				log.error("Error closing {}", item, e);
			}
		}
	}

	/** Rebuilds through the target's "rebuilder" (or the target itself when reloadable), else through the root container. */
	@Override
	public void rebuild(Object target, RebuildEvent evt) {
		Object rebuilder = target instanceof JComponent ? ((JComponent) target).getClientProperty("rebuilder") : null;
		IReloadableContainer container = rebuilder instanceof IReloadableContainer ? (IReloadableContainer) rebuilder
				: target instanceof IReloadableContainer ? (IReloadableContainer) target : getRootContainer();
		try {
			if (container != null) {
				container.rebuild(evt);
			}
		} catch (OGLMLException e) {
			log.error("Rebuild failed", e);
		}
	}

	/** Runs r once the loads of the current build have finished, at once if they already have. */
	@Override
	public void addOnLoad(Runnable r) {
		if (parent != null) {
			parent.addOnLoad(r);
			return;
		}
		synchronized (onLoads) {
			if (!loadsDone) {
				onLoads.add(r);
				return;
			}
		}
		r.run();
	}

	/** Called once the build's components are in place: runs the onload work, then onLoadsFinished on the EDT. */
	public void rebuildComplete(Component container, RebuildEvent evt) {
		List<Runnable> todo;
		synchronized (onLoads) {
			loadsDone = true;
			todo = new ArrayList<>(onLoads);
			onLoads.clear();
		}
		for (Runnable r : todo) {
			try {
				r.run();
			} catch (RuntimeException e) {
				log.error("onload failed", e);
			}
		}
		if (EventQueue.isDispatchThread()) {
			onLoadsFinished(evt);
		} else {
			EventQueue.invokeLater(() -> onLoadsFinished(evt));
		}
	}

	/** Called on the EDT when the build's loads have finished; hasPendingWork is false from then on. */
	public void onLoadsFinished(RebuildEvent evt) {
		finished = true;
	}

	@Override
	public boolean hasPendingWork() {
		return parent != null ? parent.hasPendingWork() : !finished;
	}

	/** Creates the script scope of a root context. */
	protected void initOGScript() {
		scope = OGScriptStatics.createContextScope(this);
	}

	@Override
	public Scriptable getContextScope() {
		return scope == null && parent != null ? parent.getContextScope() : scope;
	}

	/** @return selection state held outside Swing components; this base holds none and returns null */
	public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose) {
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<IProductRootContext<Component>> productRoots() {
		List<IProductRootContext<Component>> roots = new ArrayList<>();
		for (IStyledElementContext<Component> c = this; c != null; c = c.getParentContext()) {
			if (c instanceof IProductRootContext) {
				roots.add((IProductRootContext<Component>) c);
			}
		}
		return roots;
	}

	@Override
	public String[] getActiveProductTypes() {
		return productRoots().stream().map(IProductRootContext::getContextType).distinct().toArray(String[]::new);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IProductRootContext<Component>[] getProductRoots(String type) {
		return productRoots().stream().filter(r -> type.equals(r.getContextType())).toArray(IProductRootContext[]::new);
	}

	@Override
	public boolean isProductTypeActive(String type) {
		return productRoots().stream().anyMatch(r -> type.equals(r.getContextType()));
	}
}
