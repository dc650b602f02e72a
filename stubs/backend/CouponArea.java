// Part of the backend replacement that stands in for the chain's server: coupons, their stores, saved and used coupons.
package backend;

public class CouponArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
