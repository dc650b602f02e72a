// Part of the backend replacement that stands in for the chain's server: news, surveys, push device tokens.
package backend;

public class NewsArea implements Area {

	@Override
	public void register(Routes routes) {
	}
}
