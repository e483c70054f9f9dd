package com.tallarix.common.oglml.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared registry of context factories, keyed by context type. The host registers its
 * factories with {@link #registerFactory}.
 */
public class ContextFactoryRegistry {

	private static final ContextFactoryRegistry DEFAULT = new ContextFactoryRegistry();

	private final Map<String, IContextFactory<?>> factories = new ConcurrentHashMap<>();

	public static ContextFactoryRegistry getDefault() {
		return DEFAULT;
	}

	public void registerFactory(String type, IContextFactory<?> factory) {
		factories.put(type, factory);
	}

	/** @return the registered types, sorted */
	public String[] getContextTypes() {
		return factories.keySet().stream().sorted().toArray(String[]::new);
	}

	public IContextFactory getFactory(String type) {
		return factories.get(type);
	}

	/** @return the factory's label for the type, or the type itself */
	public String getName(String type) {
		IContextFactory<?> f = factories.get(type);
		String name = f == null ? null : f.getName(type);
		return name == null ? type : name;
	}

	/** @return the label of the type followed by the bound object's id, if it has one */
	public String getDescription(IProductRootContext<?> root, String type, String primaryIdentifier) {
		if (primaryIdentifier == null || primaryIdentifier.isEmpty()) {
			return getName(type);
		}
		return getName(type) + " (" + primaryIdentifier + ")";
	}
}
