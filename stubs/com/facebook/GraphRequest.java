// Stand-in for the Facebook SDK's GraphRequest (sign-in service): the "me" request, answered from the account the access token carries.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final Bundle parameters;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, Bundle parameters, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, Bundle parameters,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, parameters, callback);
    }

    /**
     * Answers on the main thread, as the SDK does. id always comes back; the other fields are the
     * ones listed in the "fields" parameter (id and name when none is given), each only when known.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                GraphResponse response;
                if (accessToken == null) {
                    response = new GraphResponse(new FacebookRequestError("An active access token must be used to query information about the current user."), 400);
                } else {
                    try {
                        object = me();
                        response = new GraphResponse(null, 200);
                    } catch (JSONException e) {
                        response = new GraphResponse(new FacebookRequestError(e.getMessage()), 500);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(object, response);
                }
            }
        });
    }

    private JSONObject me() throws JSONException {
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = Arrays.asList((fields == null ? "name" : fields).split("\\s*,\\s*"));
        JSONObject object = new JSONObject();
        object.put("id", accessToken.getUserId());
        if (wanted.contains("name") && accessToken.getName() != null) {
            object.put("name", accessToken.getName());
        }
        if (wanted.contains("email") && accessToken.getEmail() != null) {
            object.put("email", accessToken.getEmail());
        }
        return object;
    }
}
