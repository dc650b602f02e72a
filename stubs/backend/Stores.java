// Part of the backend replacement that stands in for the chain's server: the store fields its answers share.
package backend;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Stores of the data list "stores": storeId, name, address, city, state, zipCode, phone, email,
 * description, logoUrl, lat, lng, timeZone, hours {"Mon":[["11:00","22:00"]],...} (24-hour
 * ranges, none = closed), orderType, orderingTip, deliveryInstruction, deliveryFee,
 * minOrderForDelivery (numbers), deliveryFeeType, status.
 */
public final class Stores {

	private static final DateTimeFormatter TWELVE_HOUR = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

	private Stores() {
	}

	/** The fields vo.StoreVO and vo.DefaultStoreVO read, open state as of now. */
	public static JSONObject summary(JSONObject store) {
		JSONObject o = new JSONObject();
		for (String key : new String[] { "storeId", "name", "logoUrl", "address", "city", "state", "zipCode", "phone",
				"email", "description", "status", "orderType", "orderingTip", "deliveryInstruction",
				"deliveryFeeType" }) {
			o.put(key, store.get(key) == null ? "" : store.get(key));
		}
		o.put("detailAddress", detailAddress(store));
		o.put("deliveryFee", money(store.get("deliveryFee")));
		o.put("minOrderForDelivery", money(store.get("minOrderForDelivery")));
		o.put("distance", "");
		ZonedDateTime now = ZonedDateTime.now(zone(store));
		o.put("openning", isOpen(store, now));
		o.put("openInfo", hoursText(store, now));
		return o;
	}

	public static String detailAddress(JSONObject store) {
		return store.get("address") + ", " + store.get("city") + ", " + store.get("state") + " " + store.get("zipCode");
	}

	public static ZoneId zone(JSONObject store) {
		Object tz = store.get("timeZone");
		return tz == null ? ZoneId.systemDefault() : ZoneId.of(tz.toString());
	}

	/** The day's time ranges ([from, to] in 24-hour "HH:mm"), empty when closed. */
	public static JSONArray ranges(JSONObject store, ZonedDateTime day) {
		Object hours = store.get("hours");
		String name = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
		Object r = hours instanceof JSONObject ? ((JSONObject) hours).get(name) : null;
		return r instanceof JSONArray ? (JSONArray) r : new JSONArray();
	}

	public static boolean isOpen(JSONObject store, ZonedDateTime now) {
		LocalTime t = now.toLocalTime();
		for (Object r : ranges(store, now)) {
			JSONArray range = (JSONArray) r;
			LocalTime from = LocalTime.parse(range.get(0).toString());
			LocalTime to = LocalTime.parse(range.get(1).toString());
			boolean in = to.isAfter(from) ? !t.isBefore(from) && t.isBefore(to) : !t.isBefore(from) || t.isBefore(to);
			if (in) {
				return true;
			}
		}
		return false;
	}

	/** The day's hours, e.g. "11:00 AM - 10:00 PM", or "Closed today". */
	public static String hoursText(JSONObject store, ZonedDateTime day) {
		StringBuilder sb = new StringBuilder();
		for (Object r : ranges(store, day)) {
			JSONArray range = (JSONArray) r;
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(LocalTime.parse(range.get(0).toString()).format(TWELVE_HOUR)).append(" - ")
					.append(LocalTime.parse(range.get(1).toString()).format(TWELVE_HOUR));
		}
		return sb.length() == 0 ? "Closed today" : sb.toString();
	}

	/** A number of dollars as the app shows money, e.g. "$2.99". */
	public static String money(Object amount) {
		double d = amount instanceof Number ? ((Number) amount).doubleValue() : 0;
		return String.format(Locale.US, "$%.2f", d);
	}
}
