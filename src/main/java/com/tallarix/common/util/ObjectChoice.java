package com.tallarix.common.util;

/**
 * A payload object with a display name, shown by its name in lists and combo boxes.
 */
public class ObjectChoice<T> {
	private final String name;
	private final T object;

	public ObjectChoice(String name, T object) {
		this.name = name;
		this.object = object;
	}

	public String getName() {
		return name;
	}

	public T getObject() {
		return object;
	}

	@Override
	public String toString() {
		return name;
	}
}
