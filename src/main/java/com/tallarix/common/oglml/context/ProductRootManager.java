package com.tallarix.common.oglml.context;

import com.tallarix.common.util.ISimpleContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compares the product roots active on two context paths.
 */
public class ProductRootManager {

	/** @return the product roots on source's path whose type is not active on target's path */
	public static IProductRootContext[] getMissingContexts(IStyledElementContext<?> target, ISimpleContext source) {
		List<IProductRootContext<?>> missing = new ArrayList<>();
		if (source instanceof IStyledElementContext) {
			IStyledElementContext<?> src = (IStyledElementContext<?>) source;
			String[] types = src.getActiveProductTypes();
			for (String type : types == null ? new String[0] : types) {
				if (!target.isProductTypeActive(type)) {
					missing.addAll(Arrays.asList(src.getProductRoots(type)));
				}
			}
		}
		return missing.toArray(new IProductRootContext[0]);
	}
}
