/*
 * Rounds a double to a given number of decimal places through BigDecimal, in away-from-zero,
 * toward-zero or half-up mode.
 */
package com.taltador.android.qis.orderUtils;

import java.math.BigDecimal;

/**
 * @描述Math数学运算
 */
public class MathUtil {
	/**
	 * @描述：保留几位小数（double，只入不舍，远离零方向进位）
	 */
	public static double roundUp(double value, int scale) {
		// String.valueOf gives the double's shortest decimal text, so roundUp(2.31, 1) gives 2.4
		// and roundUp(-2.31, 1) gives -2.4.
		BigDecimal result = new BigDecimal(String.valueOf(value)).setScale(scale, BigDecimal.ROUND_UP);
		return result.doubleValue();
	}

	/**
	 * @描述：保留几位小数（double，只舍不入）
	 */
	public static double roundDown(double value, int scale) {
		BigDecimal result = new BigDecimal(String.valueOf(value)).setScale(scale, BigDecimal.ROUND_DOWN);
		return result.doubleValue();
	}

	/**
	 * @描述：保留几位小数（double，采用四舍五入）
	 */
	public static double round(double value, int scale) {

		// With HALF_UP a tie goes away from zero: round(2.35, 1) gives 2.4.
		BigDecimal result = new BigDecimal(String.valueOf(value)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		return result.doubleValue();
	}

}
