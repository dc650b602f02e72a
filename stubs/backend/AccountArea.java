// Part of the backend replacement that stands in for the chain's server: accounts, profiles, SMS authorisation, HBC, favourite stores, delivery addresses.
package backend;

public class AccountArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
