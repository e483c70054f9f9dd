package com.tallarix.common.oglml.context;

/**
 * A context bound to a product (a device or data source) of some context type.
 */
public interface IProductRootContext<T> extends IStyledElementContext<T> {

	/** @return the product type, which is the element's "contexttype" and the registry key */
	String getContextType();

	/** @return the bound object's id, possibly null or empty */
	String getPrimaryIdentifier();

	/** @return the bound object's type, possibly null or empty */
	String getRootObjectType();
}
