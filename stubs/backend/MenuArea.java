// Part of the backend replacement that stands in for the chain's server: menus, items, options, pizza parts, fill-it, sale items, the cart's lines.
package backend;

public class MenuArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
