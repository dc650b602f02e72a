package com.taltador.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe pool of reusable objects. obtain hands out a freed object or a new one, and free
 * gives it back; at most MAX_FREE objects are kept.
 */
public abstract class Pool<T> {

	private static final int MAX_FREE = 16;

	private final List<T> freeObjects = new ArrayList<T>();

	protected abstract T newObject();

	public T obtain() {
		synchronized (freeObjects) {
			if (!freeObjects.isEmpty()) {
				return freeObjects.remove(freeObjects.size() - 1);
			}
		}
		return newObject();
	}

	public void free(T object) {
		if (object == null) {
			return;
		}
		synchronized (freeObjects) {
			if (freeObjects.size() < MAX_FREE && !freeObjects.contains(object)) {
				freeObjects.add(object);
			}
		}
	}
}
