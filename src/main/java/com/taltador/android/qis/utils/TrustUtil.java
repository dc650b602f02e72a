/*
 * Sends billing requests to the TrustCommerce gateway through TCLink. Each call fills a Properties
 * object with credentials, an action and that action's fields, submits it, and returns the
 * response map. The static helpers at the end read the status, transaction id, error and billing
 * id from that map. isSuccessful counts approved or accepted as success.
 */
package com.taltador.android.qis.utils;

import com.trustcommerce.TCLink;

import java.util.Map;
import java.util.Properties;

public class TrustUtil {
    /**
     * Stores a card with its holder and address details; getBilling reads the new record's
     * billingid from the returned map, and saleBilling takes that id.
     */
    public static Map storeBilling(String custid, String password, String name, String cc, String exp,
            String address, String city, String state, String zip, String phone) {
        TCLink t = new TCLink();
        Properties p = new Properties();
        p.put("custid", custid);
        p.put("password", password);
        p.put("action", "store");
        p.put("name", name);
        p.put("cc", cc);
        p.put("exp", exp);
        p.put("address1", address);
        p.put("city", city);
        p.put("state", state);
        p.put("zip", zip);
        p.put("phone", phone);
        return t.Submit(p);
    }

    /**
     * Reuses the store action, but adds an existing billingid and leaves out the card number and
     * expiry.
     */
    public static Map updateBilling(String billingId, String custid, String password, String name, String address,
            String city, String state, String zip, String phone) {
        TCLink t = new TCLink();
        Properties p = new Properties();
        p.put("billingid", billingId);
        p.put("custid", custid);
        p.put("password", password);
        p.put("action", "store");
        p.put("name", name);
        p.put("address1", address);
        p.put("city", city);
        p.put("state", state);
        p.put("zip", zip);
        p.put("phone", phone);
        return t.Submit(p);
    }

    /**
     * Charges a stored billing record with both master and customer credentials, passing the
     * amount on as the given string.
     */
    public static Map saleBilling(String master_custId, String master_password, String custid, String password,
            String billingId, String amount) {
        TCLink t = new TCLink();
        Properties p = new Properties();
        p.put("master_custId", master_custId);
        p.put("master_password", master_password);
        p.put("custid", custid);
        p.put("password", password);
        p.put("action", "sale");
        p.put("billingid", billingId);
        p.put("amount", amount);
        return t.Submit(p);
    }

    /**
     * Removes a stored record using only the master credentials and its billing id.
     */
    public static Map unstoreBilling(String master_custid, String master_pwd, String billingId) {
        TCLink t = new TCLink();
        Properties p = new Properties();
        p.put("master_custid", master_custid);
        p.put("master_password", master_pwd);
        p.put("action", "unstore");
        p.put("billingid", billingId);
        return t.Submit(p);
    }

    public static class Status {
        public static final String approved = "approved";

        public static final String accepted = "accepted";

        public static final String decline = "decline";

        public static final String baddata = "baddata";

        public static final String error = "error";
    }

    /**
     * The status entry must be present; "decline", "baddata" and "error" all return false.
     */
    public static boolean isSuccessful(Map result) {
        String value = (String) result.get("status");
        return value.equals(Status.approved) || value.equals(Status.accepted);
    }

    public static String getTransId(Map result) {
        return (String) result.get("transid");
    }

    public static String getError(Map result) {
        return (String) result.get("error");
    }

    public static String getBilling(Map result) {
        return (String) result.get("billingid");
    }

}
