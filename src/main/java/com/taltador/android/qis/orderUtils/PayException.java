/*
 * Checked exception for payment failures; its constructors mirror Exception's, forwarding the
 * message and cause unchanged.
 */
package com.taltador.android.qis.orderUtils;

/**
 * 支付异常类
 */
public class PayException extends Exception {

	private static final long serialVersionUID = 1L;

	public PayException() {
	}

	public PayException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PayException(String detailMessage) {
		super(detailMessage);
	}

	public PayException(Throwable throwable) {
		super(throwable);
	}

}
