// Part of the backend replacement that stands in for the chain's server: the cart, prices, orders and their history, favourite and usual orders, payment gateways.
package backend;

public class OrdersArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
