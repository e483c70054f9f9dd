package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

/**
 * The context an OGLML element is built in: attributes, ids, formatter, factory, clean-up list
 * and script scope. Contexts form a tree; a root context has no parent.
 *
 * @param <T> the widget type
 */
public interface IStyledElementContext<T> extends ISimpleContext {

	/** @return the context this one was created under, or null for a root */
	IStyledElementContext<T> getParentContext();

	/** Creates a context for building the children of element, with this one as its parent. */
	IStyledElementContext<T> createSubContext(Element element);

	/** @return true once this context or an ancestor has been closed */
	boolean isClosed();

	void addElementToCleanUp(IMustBeClosed toClose);

	void removeElementToCleanUp(IMustBeClosed toClose);

	void addPropertyChangeListener(String property, PropertyChangeListener listener);

	void removePropertyChangeListener(String property, PropertyChangeListener listener);

	GenericControlFormatter<T> getControlFormatter();

	/** @return every object registered under id, or null when there is none */
	Collection<Object> getElementsById(String id);

	void putElementById(String id, Object obj);

	void removeElementById(String id, Object obj);

	/** @return a new array of the ids that have objects registered, or null */
	String[] getAllIds();

	/** Sets the editing dirty flag; a sub-context passes it on to its root. */
	void setDirty(boolean dirty);

	IStyledElementFactory<T> getOglmlElementFactory();

	IRevealListener getRootRevealListener();

	IReloadableContainer getRootContainer();

	/**
	 * Rebuilds the view from the (already edited) document. The target is the component whose
	 * subtree changed, or this context; evt may be null.
	 */
	void rebuild(Object target, RebuildEvent evt);

	/** @return the context types of the product roots from this context up to the root, or null */
	String[] getActiveProductTypes();

	/** @return the product roots of the type from this context up to the root */
	IProductRootContext<T>[] getProductRoots(String type);

	boolean isProductTypeActive(String type);

	/** @return true until the loads of the build that made this context have finished */
	boolean hasPendingWork();

	/** Runs r once the loads of the current build have finished (at once if they already have). */
	void addOnLoad(Runnable r);

	/** @return the context's OGScript scope, or null before it is set up */
	Scriptable getContextScope();
}
