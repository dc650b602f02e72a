/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.taltador.android.qis.orderUtils;

public class TrustCommerceUtil {
}
