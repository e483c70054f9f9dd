package com.tallarix.common.util;

/**
 * A context of named attributes. A context may have a parent; lookups fall back to it.
 */
public interface ISimpleContext {

	/** Where putAttribute stores a value. */
	enum AttributeScope {
		/** on this context */
		SCOPE_LOCAL,
		/** on the topmost ancestor, visible to every context under it */
		SCOPE_WINDOW
	}

	/** Where getAttribute looks for a value. */
	enum FetchScope {
		/** this context, then its ancestors */
		FETCH_SCOPE_DEFAULT,
		/** this context only */
		FETCH_SCOPE_LOCAL_ONLY,
		/** the ancestors only */
		FETCH_SCOPE_PARENT_ONLY
	}

	/**
	 * @return the value under key in this context or the nearest ancestor that holds it, or null
	 */
	Object getAttribute(String key);

	Object getAttribute(FetchScope scope, String key);

	/** Stores the value; a null value removes the key. Fires nothing. */
	void putAttribute(AttributeScope scope, String key, Object value);

	/**
	 * Stores the value and, when fire is true, fires a property change named key on the context
	 * that holds the value.
	 */
	void putAttribute(AttributeScope scope, String key, Object value, boolean fire);
}
