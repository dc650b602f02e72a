// Part of the backend replacement that stands in for the chain's server: one group of endpoints.
package backend;

/**
 * A group of endpoints. An area keeps its in-memory state in the Store (Store.state), so that
 * BackendServer.reset clears it; add the area to BackendServer.areas().
 */
public interface Area {
	void register(Routes routes);
}
