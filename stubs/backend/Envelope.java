// Part of the backend replacement that stands in for the chain's server: the response envelope vo.Response reads.
package backend;

import java.util.Collection;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * {"respCode":"0"|"1"|"2","respDesc":..., "results":[...], "currentPage":n, "totalPage":n, ...}.
 * Entity fields the VOs read at the top level are put beside respCode.
 */
public final class Envelope {

	public static final String SUCCESS = "0";
	public static final String FAIL = "1";
	public static final String LOGIN_OTHER_PHONE = "2";

	private Envelope() {
	}

	public static JSONObject of(String code, String desc) {
		JSONObject o = new JSONObject();
		o.put("respCode", code);
		o.put("respDesc", desc == null ? "" : desc);
		return o;
	}

	public static JSONObject ok() {
		return of(SUCCESS, "");
	}

	public static JSONObject ok(String desc) {
		return of(SUCCESS, desc);
	}

	public static JSONObject fail(String desc) {
		return of(FAIL, desc);
	}

	/** Success with the given fields at the top level. */
	public static JSONObject ok(JSONObject fields) {
		JSONObject o = ok();
		o.putAll(fields);
		return o;
	}

	/** Success with a "results" list. */
	public static JSONObject list(Collection<?> items) {
		JSONObject o = ok();
		JSONArray results = new JSONArray();
		results.addAll(items);
		o.put("results", results);
		return o;
	}

	/** Success with one page (1-based) of the items, currentPage and totalPage. */
	public static JSONObject page(List<?> items, int page, int pageSize) {
		if (pageSize <= 0) {
			pageSize = 15;
		}
		int totalPage = (items.size() + pageSize - 1) / pageSize;
		int current = Math.max(page, 1);
		int from = Math.min((current - 1) * pageSize, items.size());
		int to = Math.min(from + pageSize, items.size());
		JSONObject o = list(items.subList(from, to));
		o.put("currentPage", current);
		o.put("totalPage", totalPage);
		return o;
	}
}
