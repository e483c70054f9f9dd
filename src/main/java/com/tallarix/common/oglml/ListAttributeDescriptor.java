/*
 * Holds a list attribute's options either as a fixed array or through a provider, and the provider
 * wins on every read when it is set. Reloading needs the provider to be an IListProvider2. The
 * options from a reload reach the caller's callback on the Swing event dispatch thread.
 */
package com.tallarix.common.oglml;

import java.awt.EventQueue;

/**
 * A list attribute whose options are fixed or come from an {@link IListProvider}.
 */
public class ListAttributeDescriptor extends SimpleAttributeDescriptor implements IListAttributeDescriptor {

	private final String[] options;
	private final IListProvider provider;
	private final boolean readOnly;
	private final boolean lowerCase;

	public ListAttributeDescriptor(String id, String name, String description, String styleClass, String[] options, boolean readOnly, boolean lowerCase, String sharedProperty) {
		this(id, name, description, styleClass, options, null, readOnly, lowerCase, sharedProperty);
	}

	public ListAttributeDescriptor(String id, String name, String description, String styleClass, IListProvider provider, boolean readOnly, boolean lowerCase, String sharedProperty) {
		this(id, name, description, styleClass, null, provider, readOnly, lowerCase, sharedProperty);
	}

	private ListAttributeDescriptor(String id, String name, String description, String styleClass, String[] options, IListProvider provider, boolean readOnly, boolean lowerCase, String sharedProperty) {
		super(id, name, description, styleClass, sharedProperty);
		this.options = options;
		this.provider = provider;
		this.readOnly = readOnly;
		this.lowerCase = lowerCase;
	}

	@Override
	public String[] getOptions() {
		// The provider is asked again on each call, so its options are never cached here; with
		// neither an array nor a provider set, the result is null.
		return provider != null ? provider.getList() : options;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean lowerCase() {
		return lowerCase;
	}

	@Override
	public boolean isReloadable() {
		// False for fixed options, since a null provider is not an instance of IListProvider2.
		return provider instanceof IListProvider2;
	}

	@Override
	public void reloadOptions(IListProvider2.ListCallback cb) {
		((IListProvider2) provider).reloadList(opts -> {
			// The provider may answer from any thread. An answer already on the EDT is passed on
			// at once, and any other answer is queued with invokeLater.
			if (EventQueue.isDispatchThread()) {
				cb.listRefreshed(opts);
			} else {
				EventQueue.invokeLater(() -> cb.listRefreshed(opts));
			}
		});
	}
}
