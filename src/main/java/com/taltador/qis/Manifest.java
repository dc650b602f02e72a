/*
 * Exposes the C2D_MESSAGE permission string as a compile-time constant.
 */
package com.taltador.qis;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.taltador.qis.jujusplace.permission.C2D_MESSAGE";
	}
}
