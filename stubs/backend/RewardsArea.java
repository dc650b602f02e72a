// Part of the backend replacement that stands in for the chain's server: rewards, points, loyalty card and its log.
package backend;

public class RewardsArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
