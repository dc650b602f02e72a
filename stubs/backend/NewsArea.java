// Part of the backend replacement that stands in for the chain's server: news, surveys, push device tokens.
package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * News of the data list "news" (bulletinId, time "yyyy-MM-dd HH:mm", storeId, membersOnly, title,
 * content, html), the survey of the data key "survey" (points, ageRangeList, questionList) and the
 * surveys taken (state "surveys": one per user and store).
 */
public class NewsArea implements Area {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter GROUP = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);
	private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

	@Override
	public void register(Routes r) {
		r.get("/bulletins/list?token={token}&page={page}&pageSize={pageSize}&login={login}", this::bulletins);
		r.get("/bulletins/detail/{bulletinId}?token={token}", this::bulletin);
		r.get("/surveys/list?token={token}", this::survey);
		r.post("/surveys/save?token={token}", this::saveSurvey);
		// The store list is StoresMoreArea's; the survey's store picker uses it too.
	}

	/** Newest first; members-only news when login is "Yes". */
	private Object bulletins(Call call) {
		boolean member = "Yes".equals(call.param("login"));
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Object o : call.store().list("news")) {
			JSONObject n = (JSONObject) o;
			if (member || !Boolean.TRUE.equals(n.get("membersOnly")))
				items.add(n);
		}
		items.sort(Comparator.comparing((JSONObject n) -> String.valueOf(n.get("time"))).reversed());
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject n : items)
			rows.add(fields(call.store(), n));
		return Envelope.page(rows, call.intParam("page", 1), call.intParam("pageSize", 15));
	}

	private Object bulletin(Call call) {
		JSONObject n = call.store().find("news", "bulletinId", call.param("bulletinId"));
		if (n == null || (Boolean.TRUE.equals(n.get("membersOnly")) && call.userId() == null))
			throw new Failure("This news item is no longer available.");
		return Envelope.ok(fields(call.store(), n));
	}

	/** The fields vo.Bulletin reads: grouped by day, shown with the time of day. */
	private static JSONObject fields(Store store, JSONObject n) {
		LocalDateTime time = LocalDateTime.parse(String.valueOf(n.get("time")), TIME);
		JSONObject s = store.find("stores", "storeId", String.valueOf(n.get("storeId")));
		JSONObject o = new JSONObject();
		o.put("bulletinId", n.get("bulletinId"));
		o.put("title", n.get("title"));
		o.put("content", n.get("content"));
		o.put("html", n.get("html"));
		o.put("groupTime", time.format(GROUP));
		o.put("displayTime", time.format(DISPLAY));
		o.put("storeName", s == null ? "" : s.get("name"));
		o.put("storeAddress", s == null ? "" : Stores.detailAddress(s));
		return o;
	}

	/** The age ranges and questions, at the top level. */
	private Object survey(Call call) {
		JSONObject survey = (JSONObject) call.store().data().get("survey");
		JSONObject o = Envelope.ok();
		o.put("ageRangeList", survey.get("ageRangeList"));
		o.put("questionList", survey.get("questionList"));
		return o;
	}

	/**
	 * Keeps the answers (resultJson {"results":[{questionId, value}]}) of a signed-in user about a
	 * store, once per store, and adds the survey's points; answers the user's new points.
	 */
	private Object saveSurvey(Call call) {
		JSONObject user = call.user();
		JSONObject survey = (JSONObject) call.store().data().get("survey");
		JSONObject store = call.store().find("stores", "storeId", call.param("storeId"));
		if (store == null)
			throw new Failure("Please choose the store you visited.");
		String gender = call.param("gender", "");
		if (!"male".equals(gender) && !"female".equals(gender))
			throw new Failure("Please choose your gender.");
		if (find((JSONArray) survey.get("ageRangeList"), "value", call.param("ageRange", "")) == null)
			throw new Failure("Please choose your age range.");
		JSONObject answers = new JSONObject();
		try {
			Object parsed = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(call.param("resultJson", "{}"));
			for (Object a : (JSONArray) ((JSONObject) parsed).get("results")) {
				JSONObject answer = (JSONObject) a;
				answers.put(String.valueOf(answer.get("questionId")), answer.get("value") == null ? "" : String.valueOf(answer.get("value")));
			}
		} catch (Exception e) {
			throw new Failure("The answers cannot be read.");
		}
		for (Object q : (JSONArray) survey.get("questionList")) {
			JSONObject question = (JSONObject) q;
			Object value = answers.get(String.valueOf(question.get("questionId")));
			if ("1".equals(String.valueOf(question.get("type")))
					&& (value == null || find((JSONArray) question.get("answerList"), "value", value.toString()) == null))
				throw new Failure("Please answer every question.");
		}
		List<JSONObject> taken = call.store().state("surveys", ArrayList::new);
		for (JSONObject t : taken) {
			if (user.get("userId").equals(t.get("userId")) && store.get("storeId").equals(t.get("storeId")))
				throw new Failure("You have already taken the survey for this store.");
		}
		JSONObject record = new JSONObject();
		record.put("userId", user.get("userId"));
		record.put("storeId", store.get("storeId"));
		record.put("gender", gender);
		record.put("ageRange", call.param("ageRange"));
		record.put("answers", answers);
		taken.add(record);
		int points = ((Number) survey.get("points")).intValue();
		int total = (user.get("points") instanceof Number ? ((Number) user.get("points")).intValue() : 0) + points;
		user.put("points", total);
		JSONObject o = Envelope.ok("Thank you for your feedback! You earned " + points + " points.");
		o.put("points", total);
		return o;
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		for (Object o : list) {
			if (value.equals(String.valueOf(((JSONObject) o).get(key))))
				return (JSONObject) o;
		}
		return null;
	}
}
