// Part of the backend replacement that stands in for the chain's server: stores, about, feedback, pages, links, sharing points, social network, game register.
package backend;

public class StoresMoreArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
