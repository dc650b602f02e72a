/*
 * Runs a survey screen that loads age ranges and questions from the server, lets the user answer
 * them, and posts the answers back. The flow is: onCreate, then initView, then BindAdapter, then
 * loadBulletinData. The load callback fills page with a tip row, the parsed questions and a submit
 * row, then refreshes the grid, and getConverView rebuilds each row. Answers live in shared state:
 * value maps question id to answer value, uiValue maps row position to the checked button id, and
 * text answers stay on each SurveyQuestionVO. submit checks gender, age, store and answers before
 * calling addSurvey, and the store comes back from the store picker through onActivityResult.
 */
package com.taltador.android.qis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.SurveyAgeVO;
import com.taltador.android.qis.vo.SurveyAnswerVO;
import com.taltador.android.qis.vo.SurveyJson;
import com.taltador.android.qis.vo.SurveyQuestionVO;
import com.taltador.android.qismore.MoreNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class qisSurveyAct extends AppActivity {
	/**
	 * Single proxy used both to load the survey (getSurveysList) and to send it (addSurvey).
	 */
	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(
			MoreService.class);
	private GridView lvQuestions;
	private Button btnAge, btnChosseStore;
	private SimpleListAdapter<SurveyQuestionVO> adapter;
	private Page<SurveyQuestionVO> page;
	private RadioGroup rgGender;
	/**
	 * Maps question id to answer value. Choice answers are put here on click, and text answers are
	 * copied in at submit. A repeated question id overwrites the earlier answer, and the whole map
	 * becomes the results JSON.
	 */
	private HashMap<String, String> value = new HashMap<String, String>();
	/**
	 * submit resets this to "" and then sets it from rgGender before use.
	 */
	private String gender = "male";
	/**
	 * Empty until a store comes back from the picker. For STORE_TYPE other than 2, submit fills it
	 * from the user's single store id.
	 */
	private String storeId = "";
	/**
	 * Null until an age is picked in the dialog; submit rejects a null or empty value.
	 */
	private String ageRange;
	/**
	 * Holds the names in ageList order, so a dialog index also indexes ageList.
	 */
	private String[] ageItems;
	List<SurveyAgeVO> ageList;
	/**
	 * Passed to the store picker and matched in onActivityResult.
	 */
	public static final int REQUEST_CODE_SURVEY_STORES = 77;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.taltador.android.qis.more.R.layout.act_survey);
		initView();
	}

	private void initView() {
		btnAge = (Button) findViewById(com.taltador.android.qis.more.R.id.btnAge);
		btnChosseStore = (Button) findViewById(com.taltador.android.qis.more.R.id.btnChosseStore);

		// With STORE_TYPE 1 the picker is hidden; submit then takes the user's single store id
		// instead.
		if (1 == ServerConfig.STORE_TYPE) {
			btnChosseStore.setVisibility(View.GONE);
		} else {
			btnChosseStore.setVisibility(View.VISIBLE);
			btnChosseStore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MoreNavigator.gotoSurveyStoresAct("", SessionManager
							.getInstance(getApplicationContext()).getZipcode(),
							"survey", REQUEST_CODE_SURVEY_STORES);
				}
			});
		}
		rgGender = (RadioGroup) findViewById(com.taltador.android.qis.more.R.id.rgGender);
		lvQuestions = (GridView) findViewById(com.taltador.android.qis.more.R.id.lvQuestions);
		page = new Page<SurveyQuestionVO>();
		// The adapter must exist before initData runs, because the load callback calls
		// adapter.notifyDataSetChanged.
		BindAdapter();
		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		initData();
	}

	/**
	 * Called only after a non-empty age list has loaded, so btnAge has no click listener until
	 * then.
	 */
	private void setAgeClick() {
		btnAge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != ageList) {
					new AlertDialog.Builder(qisSurveyAct.this)
							.setTitle("Select Age")
							.setSingleChoiceItems(ageItems, checkedItem,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Remembering the index makes the dialog preselect the
											// previous choice when reopened. Before the first tap
											// it is 0, so the first item shows as selected even
											// though ageRange is still unset.
											checkedItem = which;
											setAgeValue(ageList.get(which));
										}
									}).show();
				}

			}
		});
	}

	/**
	 * The label shows the name, while the value is what submit sends as ageRange.
	 */
	private void setAgeValue(SurveyAgeVO age) {
		String txt = age.getName();
		btnAge.setText(txt);
		ageRange = age.getValue();
	}

	private void setItems() {
		// The ageItems null check means the array is built only once, so a later load does not
		// replace the first names.
		if (null != ageList && null == ageItems) {
			ageItems = new String[ageList.size()];
			for (int i = 0; i < ageList.size(); i++) {
				String txt = ageList.get(i).getName();
				ageItems[i] = txt;
			}
		}
	}

	private void initData() {
		loadBulletinData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void BindAdapter() {
		adapter = new SimpleListAdapter<SurveyQuestionVO>(page.getEntries(),
				new ListViewCreator<SurveyQuestionVO>() {

					@Override
					public View createView(SurveyQuestionVO entry,
							View convertView, int position) {
						return getConverView(convertView, entry, null, position);
					}
				});

		lvQuestions.setAdapter(adapter);
	}

	int checkedItem = 0;

	// Entry types: 1 choice question, 2 text question, 3 tip header, 4 submit button
	private View getConverView(View convertView, final SurveyQuestionVO entry,
			String string, final int position) {
		// A new row is inflated every time and convertView is ignored, so all row state must be
		// reapplied here from uiValue and each entry's text.
		convertView = getLayoutInflater().inflate(
				com.taltador.android.qis.more.R.layout.adapter_survey, null);
		TextView tvSurveyTitle = (TextView) convertView
				.findViewById(com.taltador.android.qis.more.R.id.tvSurveyTitle);
		RadioGroup rgBtnAs = (RadioGroup) convertView
				.findViewById(com.taltador.android.qis.more.R.id.rgBtnAs);
		EditText tvSurveyWrite = (EditText) convertView
				.findViewById(com.taltador.android.qis.more.R.id.tvSurveyWrite);
		Button btnDone = (Button) convertView
				.findViewById(com.taltador.android.qis.more.R.id.btnDone);
		final View vDiv = convertView
				.findViewById(com.taltador.android.qis.more.R.id.vDiv);
		switch (entry.getType()) {
		case SurveyQuestionVO.TYPE_CHOICE:
			tvSurveyTitle.setVisibility(View.VISIBLE);
			rgBtnAs.setVisibility(View.VISIBLE);
			tvSurveyWrite.setVisibility(View.GONE);

			btnDone.setVisibility(View.GONE);
			vDiv.setVisibility(View.VISIBLE);
			setSelect(convertView, entry, position);
			// position counts the tip row at 0, so the first question is titled "1. ...".
			tvSurveyTitle.setText(position + ". " + entry.getDescription());
			break;
		case SurveyQuestionVO.TYPE_DESCRIPTE:
			tvSurveyTitle.setVisibility(View.VISIBLE);
			rgBtnAs.setVisibility(View.GONE);
			tvSurveyWrite.setVisibility(View.VISIBLE);

			btnDone.setVisibility(View.GONE);
			vDiv.setVisibility(View.VISIBLE);
			tvSurveyTitle.setText(position + ". " + entry.getDescription());
			setTextView(convertView, entry);
			break;
		case SurveyQuestionVO.TYPE_TIP:

			vDiv.setVisibility(View.GONE);
			tvSurveyTitle.setVisibility(View.VISIBLE);
			rgBtnAs.setVisibility(View.GONE);
			tvSurveyWrite.setVisibility(View.GONE);
			btnDone.setVisibility(View.GONE);
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel size returned by
			// getDimensionPixelSize.
			tvSurveyTitle
					.setTextSize(
							0,
							getResources().getDimensionPixelSize(
									com.taltador.android.qis.more.R.dimen.fontsize_small));
			tvSurveyTitle.setText(getString(com.taltador.android.qis.more.R.string.txtSurveyTip));
			break;
		case SurveyQuestionVO.TYPE_BUTTON:
			tvSurveyTitle.setVisibility(View.GONE);
			rgBtnAs.setVisibility(View.GONE);
			tvSurveyWrite.setVisibility(View.GONE);
			btnDone.setVisibility(View.VISIBLE);
			vDiv.setVisibility(View.GONE);
			btnDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submit();
				}
			});
			break;

		default:
			break;
		}
		return convertView;
	}

	/**
	 * Maps adapter position to the id of the checked answer button so the selection can be
	 * restored on every rebuild. It is kept apart from value, which holds the server values.
	 */
	private HashMap<Integer, Integer> uiValue = new HashMap<Integer, Integer>();

	private void setSelect(View convertView, final SurveyQuestionVO entry,
			final int position) {
		// Only five answer buttons exist, so answers after the fifth get no button and cannot be
		// chosen.
		int[] ids = { com.taltador.android.qis.more.R.id.btnA1,
				com.taltador.android.qis.more.R.id.btnA2,
				com.taltador.android.qis.more.R.id.btnA3,
				com.taltador.android.qis.more.R.id.btnA4,
				com.taltador.android.qis.more.R.id.btnA5 };
		final List<SurveyAnswerVO> list = entry.getList();
		final int size = list.size();
		Button btn = null;
		for (int i = 0; i < size; i++) {
			if (i < ids.length) {
				final SurveyAnswerVO ss = list.get(i);
				btn = (Button) convertView.findViewById(ids[i]);
				btn.setText(ss.getName());
				convertView.findViewById(ids[i]).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								value.put(entry.getQuestionId(), ss.getValue());
								uiValue.put(position, v.getId());
								// Refreshing rebuilds every row, so the block below re-checks the
								// buttons from uiValue.
								adapter.notifyDataSetChanged();
							}
						});
			}
		}

		RadioButton btnSelect = null;
		// With no stored choice, every shown button is unchecked. Example: tapping btnA3 in row 2
		// stores {2: btnA3}; on rebuild the third button is checked and the others are cleared.
		// Buttons past list.size() are not touched.
		if (!uiValue.containsKey(position)) {
			for (int i = 0; i < list.size() && i < ids.length; i++) {
				btnSelect = (RadioButton) convertView.findViewById(ids[i]);
				btnSelect.setChecked(false);
			}
		} else {
			for (int i = 0; i < list.size() && i < ids.length; i++) {
				btnSelect = (RadioButton) convertView.findViewById(ids[i]);
				if (ids[i] == uiValue.get(position)) {
					btnSelect.setChecked(true);
				} else {
					btnSelect.setChecked(false);
				}
			}
		}
	}

	private void setTextView(View convertView, final SurveyQuestionVO entry) {

		final EditText et = (EditText) convertView
				.findViewById(com.taltador.android.qis.more.R.id.tvSurveyWrite);
		et.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et.requestFocus();
			}
		});
		// Restores typed text when the row is rebuilt. Each entry keeps its own trimmed text.
		if (!StringUtil.isEmpty(entry.getEditTextContent())) {
			et.setText(entry.getEditTextContent());
		}

		// Rows are freshly inflated, so each EditText gets a single watcher that writes straight
		// to its entry.
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed on every change, so the entry stores no leading or trailing
				// spaces.
				String name = s.toString().trim();
				entry.setEditTextContent(name);
			}
		});
	}

	/**
	 * Checks run in the order gender, age, store, then answers. Each failure shows a toast and
	 * returns before any network call.
	 */
	private void submit() {
		gender = "";
		if (rgGender.getCheckedRadioButtonId() == com.taltador.android.qis.more.R.id.rgGenderMale) {
			gender = "male";
		} else if (rgGender.getCheckedRadioButtonId() == com.taltador.android.qis.more.R.id.rgGenderFemale) {
			gender = "female";
		} else {
			toast(getString(com.taltador.android.qis.more.R.string.alertSurveyGender));
			rgGender.requestFocus();
			return;
		}

		if (StringTools.isEmpty(ageRange)) {
			toast(getString(com.taltador.android.qis.more.R.string.alertSurveyAge));
			btnAge.requestFocus();
			return;
		}

		// STORE_TYPE 2 requires a store picked in this screen; any other type uses the session
		// user's single store id.
		if (2 == ServerConfig.STORE_TYPE) {
			if (StringTools.isEmpty(storeId)) {
				toast(getString(com.taltador.android.qis.more.R.string.alertSurveyStore));
				btnChosseStore.requestFocus();
				return;
			}
		} else {

			storeId = SessionManager.getInstance(this).getUser().getSingleStoreId();
		}
		// i counts the choice questions, while writeList collects the text questions.
		int i = 0;
		List<SurveyQuestionVO> writeList = new ArrayList<SurveyQuestionVO>();
		for (SurveyQuestionVO survey : page.getEntries()) {
			if (survey.isSelect()) {
				i++;
			} else if (survey.isDescripte()) {
				writeList.add(survey);
			}

		}
		// Example: with 4 choice questions and 3 answered, value holds 3 entries, 3 < 4, so submit
		// stops. Text answers are merged only when this check passes.
		if (value.size() < i) {
			toastShort(getString(com.taltador.android.qis.more.R.string.alertSurveyFailed));
			btnChosseStore.requestFocus();
			return;
		} else {
			for (SurveyQuestionVO survey : writeList) {
				value.put(survey.getQuestionId(), survey.getEditTextContent());
			}
		} 

		// Built after the text answers are merged, so the JSON covers both kinds of answer.
		String resultJson = getSelectJson();
		showWaitingProgress();
		moreService.addSurvey(storeId, ageRange, gender, resultJson,
				new AsyncCallback() {

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						toast(getString(com.taltador.android.qis.more.R.string.network_not_available)); 
					}

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When SsoCheckUtil.isLoginOtherPhone is true, the response is not handled
						// here at all.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							try {
								JSONObject obj = new JSONObject(
										result.toString());
								String respCode = obj.get("respCode")
										.toString();
								String respDesc = obj.get("respDesc")
										.toString();
								toastLong(respDesc);
								// respCode "0" means success: the returned points are stored in
								// the session, saved, and the screen closes. Any other code only
								// shows respDesc, leaving the screen open so the user can submit
								// again.
								if ("0".equals(respCode)) {
									int points = obj.getInt("points");
									SessionManager
											.getInstance(
													getApplicationContext())
											.setPoints(points);
									SessionManager.getInstance(
											getApplicationContext()).save(
											getApplicationContext());
									backKeyCallBack();
								} 
							} catch (Exception e) {
								toast(getString(com.taltador.android.qis.more.R.string.network_not_available)); 
							}
						}
					}
				});
	}

	/**
	 * Produces {"results": [...]} through json-smart. The item order follows HashMap key
	 * iteration, not question order.
	 */
	private String getSelectJson() {
		List<SurveyJson> list = new ArrayList<SurveyJson>();
		for (String id : value.keySet()) {
			String v = value.get(id);
			list.add(new SurveyJson(id, v));
		}
		Map<String, List<SurveyJson>> map = new HashMap<String, List<SurveyJson>>();
		map.put("results", list);
		return JSONValue.toJSONString(map);
	}

	public void loadBulletinData() {
		// Resets the page before loading so the entries are replaced, not appended.
		page.firstPage();
		showWaitingProgress();
		addOperation(moreService.getSurveysList(new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				try {
					closeProgress();
					if (!SsoCheckUtil.isLoginOtherPhone(result)) {
						lvQuestions.setVisibility(View.VISIBLE);
						JSONObject obj = new JSONObject(result.toString());
						String respCode = obj.get("respCode").toString();
						String respDesc = obj.get("respDesc").toString();
						if ("0".equals(respCode)) {
							JSONArray ageArray = new JSONArray(obj.get(
									"ageRangeList").toString());
							// With an empty age list the age button gets no listener, so submit
							// can never pass the age check.
							if (ageArray.length() > 0) {
								ageList = SurveyAgeVO.parseList(ageArray);
								setItems();
								setAgeClick();

							}

							JSONArray jsonArray = new JSONArray(obj.get(
									"questionList").toString());
							// An empty question list is handled like a failure code: respDesc is
							// shown if present and the screen closes.
							if (jsonArray.length() > 0) {
								// The tip header goes first and the submit button last
								List<SurveyQuestionVO> entries = new ArrayList<SurveyQuestionVO>();
								SurveyQuestionVO tipVO = new SurveyQuestionVO();
								tipVO.setType(SurveyQuestionVO.TYPE_TIP);
								entries.add(tipVO);
								entries.addAll(SurveyQuestionVO
										.parseList(jsonArray));
								SurveyQuestionVO btnVO = new SurveyQuestionVO();
								btnVO.setType(SurveyQuestionVO.TYPE_BUTTON);
								entries.add(btnVO);
								page.setEntries(entries);
								adapter.notifyDataSetChanged();

							} else {
								if (!StringUtil.isEmpty(respDesc)) {
									toast(respDesc);
								}
								backKeyCallBack();
							}

						} else {
							if (!StringUtil.isEmpty(respDesc)) {
								toast(respDesc);
							}
							backKeyCallBack();
						}
					}
				} catch (Exception e) {
					// Any parse failure is rethrown as a RuntimeException that carries only the
					// message.
					throw new RuntimeException(e.getMessage());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
				// On network failure the grid is hidden and the screen stays open without data.
				lvQuestions.setVisibility(View.GONE);
			}
		}));
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Uses the current activity from App as the intent's context.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(),
				qisSurveyAct.class);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SURVEY_STORES:
			// The chosen store arrives as a serialized StoreVO under "extra_store".
			if (RESULT_OK == resultCode) {
				logDebug("Result ok");
				StoreVO store = (StoreVO) data.getSerializableExtra("extra_store");
				btnChosseStore.setText(store.getName());
				storeId = store.getStoreId();
			} else {
				// Any result other than OK clears the store, so with STORE_TYPE 2 submit is
				// blocked until a store is picked again.
				btnChosseStore.setText("");
				storeId = "";
			}
			break;

		default:
			break;
		}
	}
}
