/*
 * Unit of work taking varargs that returns nothing and may throw any Exception.
 */
package com.taltador.android.utils.thread;

public interface AsyncAction {

	public void act(Object... _args) throws Exception;

}
