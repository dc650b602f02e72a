// Part of the backend replacement that stands in for the chain's server: accounts, profiles, SMS authorisation, HBC, favourite stores, delivery addresses.
package backend;

import net.minidev.json.JSONObject;

public class AccountArea implements Area {

	@Override
	public void register(Routes r) {
		r.post("/users/login?token={token}", this::login);
	}

	/** E-mail and password (Base64, as the app sends it); answers the user (vo.UserVO). */
	private Object login(Call call) {
		JSONObject user = call.store().userByEmail(call.param("email", ""));
		if (user == null || !call.param("password", "").equals(user.get("password")))
			throw new Failure("The e-mail or password is incorrect.");
		String id = String.valueOf(user.get("userId"));
		call.store().login(id, call.token().get("phoneUUID"));
		return Envelope.ok(call.store().userFields(user));
	}
}
