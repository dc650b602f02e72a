// Stand-in for TrustCommerce's TCLink (billing service): every request is declined, unless test code plugs in another gateway.
package com.trustcommerce;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TCLink {

    /** Answers one request with the name/value pairs of a TrustCommerce response. */
    public interface Gateway {
        Map<String, String> submit(Properties request);
    }

    /** Declines every request; only test code replaces it. */
    public static Gateway gateway = new Gateway() {
        @Override
        public Map<String, String> submit(Properties request) {
            Map<String, String> result = new HashMap<String, String>();
            result.put("status", "decline");
            result.put("declinetype", "decline");
            result.put("error", "The card was declined: no billing service is available.");
            return result;
        }
    };

    public TCLink() {
    }

    public Map<String, String> Submit(Properties request) {
        return gateway.submit(request);
    }
}
