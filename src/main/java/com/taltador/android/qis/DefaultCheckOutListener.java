/*
 * Declares an empty public class with no fields or methods.
 */
package com.taltador.android.qis;

public class DefaultCheckOutListener {
}
