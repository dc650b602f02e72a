// Stand-in for the Facebook SDK's GraphResponse (sign-in service): the error, or the status of the answered request.
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;
    private final Connection connection;

    GraphResponse(FacebookRequestError error, int responseCode) {
        this.error = error;
        this.connection = new Connection(responseCode);
    }

    public FacebookRequestError getError() {
        return error;
    }

    public Connection getConnection() {
        return connection;
    }

    /** In place of the SDK's HttpURLConnection: only the status code is read. */
    public static class Connection {
        private final int responseCode;

        Connection(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }
}
