/*
 * Collects a new payment card and its billing address, checks the input, and hands the result to
 * one of three card-saving strategies chosen by the brand setting PAY_TYPE. onCreate reads that
 * setting to pick the listener, and initView reads it to shape the form. The action bar's home
 * button runs newCreditCard, which validates the fields in a fixed order, writes them into the
 * ProfilesVO passed in through the intent, and calls submitAddCard. Each strategy runs its network
 * work through addOperation and, on success, sets RESULT_OK and finishes. State names come from
 * the shared Constants.stateMap, filled from the local t_state table when empty, and are copied
 * into this screen's items list for the picker dialog.
 */
package com.taltador.android.qis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.APIUtilities;
import com.taltador.android.qis.service.ProPayService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.utils.DatabaseHelper;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TrustUtil;
import com.taltador.android.qis.view.CWheelView;
import com.taltador.android.qis.vo.ProPayBaseResponse;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.SimpleAsyncAction2;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class NewCreditCardActivity extends AppActivity implements
View.OnClickListener {

	/**
	 * Only one of lyName and lyFlName is visible at a time; initView picks the single-name layout
	 * only when PAY_TYPE is "2".
	 */
	private View lyName;// 输入name
	private View lyFlName;// 输入first name last name

	private EditText etFirstName, etLastName;
	private TextView etName;
	private EditText etCardNumber;
	private TextView etPayExpiration;
	private EditText etPayCVV;
	private EditText etPhone;
	private EditText etAddress;
	private EditText etCity;
	private EditText etZipcode;

	private CWheelView cWheelView;

	private Drawable icoMaster;
	private Drawable icoAmex;
	private Drawable icoVisa;

	private Drawable icoMasterBack;

	private Drawable icoAmexBack;
	private TextView tvState;
	/**
	 * Position in items of the last picked state; -1 makes the dialog open with nothing checked.
	 */
	private int stateIndex = -1;
	private Map.Entry<String, String> selectedState = null;
	/**
	 * Name-to-abbreviation pairs shown in the state dialog, copied from Constants.stateMap on a
	 * background task the first time the picker opens and reused afterwards.
	 */
	private List<Map.Entry<String, String>> items = new ArrayList();
	private DatabaseHelper dbHelper;

	/**
	 * A name must start with a letter, followed by letters, digits, whitespace, underscores or
	 * hyphens; "Mary-Ann" passes, while "1Ann" and "O'Neil" fail.
	 */
	private Pattern namePattern = java.util.regex.Pattern
			.compile("^[a-zA-Z][\\sa-zA-Z0-9_-]*$");
	/**
	 * Taken once when the activity is built, so showDateDialog compares picked dates against that
	 * moment rather than the time of the pick.
	 */
	Calendar cal = Calendar.getInstance(Locale.ENGLISH);

	// 食品类型
	private TextView tvFoodItem;
	// 饮料类型
	private TextView tvBeverageItem;
	// 体育类型
	private TextView tvSportsItem;

	/**
	 * REST proxy used only by the Trust flow, to record the stored billing profile on the shopping
	 * server.
	 */
	private ShoppingService service = RESTfulClient.getInstance()
			.getClientProxy(ShoppingService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmpayment_new_card);
		// PAY_TYPE "1" selects the XML request flow, "2" the Trust flow and "3" the ProPay flow;
		// any other value leaves listener null, and submitAddCard then does nothing.
		if ("1".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE")))
			listener = new DefaultNewCreditCardListener();
		else if ("2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE")))
			listener = new TrustNewCreditCardListener();
		else if ("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
			listener = new ProPayNewCreditCardListener();

		}
		// newCreditCard writes into this object, so the intent must carry it under the key that
		// createIntent uses.
		profileVo = (ProfilesVO) getIntent().getSerializableExtra("profileVo");
		initView();
		initActionBar();
	}

	private void initView() {
		lyName = findViewById(R.id.lyName);
		lyFlName = findViewById(R.id.lyflName);
		// PAY_TYPE "2" takes a single name field; every other type asks for first and last name
		// separately, and newCreditCard validates whichever pair is shown.
		if (!"2".equals(ServerConfig.getBrandsParamValue(NewCreditCardActivity.this, "PAY_TYPE"))) {
			lyFlName.setVisibility(View.VISIBLE);
			lyName.setVisibility(View.GONE);
		}else{
			lyFlName.setVisibility(View.GONE);
			lyName.setVisibility(View.VISIBLE);
		}
		tvState = (TextView) findViewById(R.id.tvState);
		tvState.setOnClickListener(this);
		etCardNumber = (EditText) findViewById(R.id.etCardNumber);
		etPayExpiration = (TextView) findViewById(R.id.etPayExpiration);
		etPayCVV = (EditText) findViewById(R.id.etPayCVV);
		// The ProPay flow takes no CVV, so the field is hidden; newCreditCard and the card-brand
		// watcher both test its visibility before touching it.
		if ("3".equals(ServerConfig
				.getBrandsParamValue(this, "PAY_TYPE")))
			etPayCVV.setVisibility(View.GONE);
		else
			etPayCVV.setVisibility(View.VISIBLE);
		etName = (EditText) findViewById(R.id.etName);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etPhone = (EditText) findViewById(R.id.etPhone);

		etAddress = (EditText) findViewById(R.id.etAddress);
		etCity = (EditText) findViewById(R.id.etCity);
		etZipcode = (EditText) findViewById(R.id.etZipcode);

		etPayExpiration.setOnClickListener(this);

		// Reformats the phone number as groups of 3-3-rest separated by hyphens while the user
		// types.
		etPhone.addTextChangedListener(new TextWatcher() {
			String temp = "";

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
				// Hyphens are stripped before regrouping, so re-entrant calls give the same
				// result; "5551234567" becomes "555-123-4567" and "55512" becomes "555-12".
				String last = s.toString().replaceAll("-", "");
				if (last.length() > 6) {
					last = last.substring(0, 3) + "-" + last.substring(3, 6)
							+ "-" + last.substring(6, last.length());
				} else if (last.length() > 3) {
					last = last.substring(0, 3) + "-"
							+ last.substring(3, last.length());
				}
				// setText fires this watcher again with the new text, which now equals temp, so
				// the nested call only moves the cursor to the end and the recursion stops.
				if (!temp.equals(s.toString())) {
					etPhone.setText(temp = last);
				} else if (s.toString().length() > 0) {
					Selection.setSelection(s, s.toString().length());
				}
			}
		});

		Resources res = getResources();
		icoMaster = res.getDrawable(R.drawable.icon_master_card);
		icoAmex = res.getDrawable(R.drawable.icon_amex);
		icoVisa = res.getDrawable(R.drawable.icon_visa);
		// Missing back-of-card images are logged and left null, which then clears the CVV hint
		// icon for those brands.
		try {
			icoMasterBack = res.getDrawable(R.drawable.icon_master_back);
			icoAmexBack = res.getDrawable(R.drawable.icon_amex_back);

		} catch (Resources.NotFoundException e) {
			logError("load img failed", e);
		}

		etCardNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// On insertions only (before is 0), a space is appended when the length reaches 4,
				// 9 or 14, giving "1234 5678 9012 3456"; the nested call from setText sees lengths
				// 5, 10 or 15 and adds nothing.
				int lenght = etCardNumber.getText().length();
				if (before <= 0) {
					if (lenght == 4 || lenght == 9 || lenght == 14) {
						etCardNumber.setText(etCardNumber.getText() + " ");
						etCardNumber.setSelection(etCardNumber.getText()
								.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Picks the brand icon from the leading digits: 51 to 55 show the Mastercard icon,
				// 4 shows Visa, and 34 or 37 show Amex; any other prefix clears the icons.
				String cardNo = s.toString();
				if (cardNo.startsWith("51") || cardNo.startsWith("52")
						|| cardNo.startsWith("53") || cardNo.startsWith("54")
						|| cardNo.startsWith("55")) {
					etCardNumber.setCompoundDrawablesWithIntrinsicBounds(
							icoMaster, null, null, null);
					if (etPayCVV.getVisibility() == View.VISIBLE) {
						etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null,
								null, icoMasterBack, null);
					}
				} else if (cardNo.startsWith("4")) {
					etCardNumber.setCompoundDrawablesWithIntrinsicBounds(
							icoVisa, null, null, null);

					// Visa uses the Mastercard back image as its CVV hint.
					if (etPayCVV.getVisibility() == View.VISIBLE) {
						etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null,
								null, icoMasterBack, null);
					}
				} else if (cardNo.startsWith("34") || cardNo.startsWith("37")) {
					etCardNumber.setCompoundDrawablesWithIntrinsicBounds(
							icoAmex, null, null, null);
					if (etPayCVV.getVisibility() == View.VISIBLE) {
						etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null,
								null, icoAmexBack, null);
					}
				} else {
					etCardNumber.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					if (etPayCVV.getVisibility() == View.VISIBLE) {
						etPayCVV.setCompoundDrawablesWithIntrinsicBounds(null,
								null, null, null);
					}
				}
			}
		});
		// The wheel dialog used for month and year; showDateDialog installs its listener each time
		// it opens.
		cWheelView = CWheelView.getInstent(this);

	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		// The home button acts as the submit button for the form.
		setBarHomeOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newCreditCard();
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Builds the intent from the app's current activity; the extra key must match the one read in
	 * onCreate.
	 */
	public static Intent createIntent(ProfilesVO profileVo) {
		Intent intent = new Intent(App.getCurrentActivity(),
				NewCreditCardActivity.class);
		intent.putExtra("profileVo", profileVo);
		return intent;
	}

	private ProfilesVO profileVo = null;

	@Override
	public void onClick(View v) {
		// The state label opens the state picker and the expiration label opens the month and year
		// wheel.
		if (v.getId() == R.id.tvState) {
			getLocalState();
		} else if (v.getId() == R.id.etPayExpiration) {
			showDateDialog();
		}

	}

	private void getLocalState() {
		// Three paths lead to the dialog: load from the database and copy when both the shared map
		// and items are empty, copy from the shared map when only items is empty, or open straight
		// away when items is already filled.
		if (items.isEmpty()) {
			if (Constants.stateMap.isEmpty()) {
				showProgress("Loading state");
				addOperation(TaskFactory
						.excuteAsyTask(new SimpleAsyncAction() {
							@Override
							public void act(Object... _args) throws Exception {
								// Runs on the background task, so the database read stays off the
								// UI thread; the filled map is kept in Constants for later
								// screens.
								loadState();
								int index = 0;
								for (Map.Entry<String, String> state : Constants.stateMap
										.entrySet()) {
									items.add(state);
									index++;
								}
							}

							@Override
							public void success(Object result, Object id) {
								closeProgress();
								showStateDialog();
							}

							@Override
							public void error(Exception ex, Object id) {
								closeProgress();
								// Only this path logs the failure; in every path the dialog is not
								// shown on error.
								logError("Load state failed.", ex);
							}
						}));
			} else {
				showProgress("Loading");
				addOperation(TaskFactory
						.excuteAsyTask(new SimpleAsyncAction() {
							@Override
							public void act(Object... _args) throws Exception {
								int index = 0;
								for (Map.Entry<String, String> state : Constants.stateMap
										.entrySet()) {
									items.add(state);
									index++;
								}
							}

							@Override
							public void success(Object result, Object id) {
								closeProgress();
								showStateDialog();
							}

							@Override
							public void error(Exception ex, Object id) {
								closeProgress();
							}
						}));
			}
		} else {
			// items is already filled, so the task only counts entries before the dialog opens
			// from success.
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
				@Override
				public void act(Object... _args) throws Exception {
					int index = 0;
					for (Map.Entry<String, String> state : items) {
						index++;
					}
				}

				@Override
				public void success(Object result, Object id) {
					closeProgress();
					showStateDialog();
				}

				@Override
				public void error(Exception ex, Object id) {
					closeProgress();
				}
			}));
		}
	}

	private void loadState() {
		// The helper is created on first use and kept for later loads.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(this);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = new String[] { "name", "abbr" };
		String where = null;
		String[] whereArgs = null;
		// Reads every row of t_state sorted by name and stores name to abbreviation; a repeated
		// name overwrites the earlier abbreviation.
		Cursor cursor = db.query("t_state", columns, where, whereArgs, null,
				null, "name");
		while (cursor.moveToNext()) {
			Constants.stateMap.put(
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("abbr")));
		}
		// Both the cursor and the database are closed after each load, and the next load reopens
		// the database through getReadableDatabase.
		cursor.close();
		db.close();
	}

	private void showDateDialog() {
		cWheelView.showDialog();
		cWheelView.setOnSetTimeListener(new CWheelView.onSetTimeListener() {

			@Override
			public void set(String time) {
				// The picked value is split on "/" as month then year; a year before the current
				// one is rejected outright.
				if (Integer.parseInt(time.split("/")[1]) < cal.get(Calendar.YEAR)) {
					toast("The expiration date is invalid.Please try again");
				} else if (Integer.parseInt(time.split("/")[1]) == cal
						.get(Calendar.YEAR)) {
					// Calendar.MONTH is zero-based, so in March (2) a picked month of 2 is
					// rejected and 3 is accepted.
					if (Integer.parseInt(time.split("/")[0]) <= cal
							.get(Calendar.MONTH)) {
						toast("The expiration date is invalid.Please try again");
					} else {
						etPayExpiration.setText(time);
					}
				} else {
					etPayExpiration.setText(time);
				}
			}

			@Override
			public void cancelSet() {

			}
		});
	}

	private void showStateDialog() {
		// Rows show the state name (the entry key) using the platform's single-choice row, reusing
		// convertView when given.
		final SimpleListAdapter<Map.Entry<String, String>> adapter = new SimpleListAdapter<Map.Entry<String, String>>(
				items, new ListViewCreator<Map.Entry<String, String>>() {
					@Override
					public View createView(Map.Entry<String, String> entry,
							View convertView, int position) {
						if (convertView == null) {
							convertView = App
									.getLayoutInflater()
									.inflate(
											android.R.layout.select_dialog_singlechoice,
											null);
						}
						CheckedTextView tvItem = (CheckedTextView) convertView;
						tvItem.setText(entry.getKey());
						return convertView;
					}
				});
		// Passing stateIndex keeps the previous choice checked when the dialog is reopened.
		new AlertDialog.Builder(this)
				.setTitle("Select State")
				.setSingleChoiceItems(adapter, stateIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The label shows the abbreviation (the entry value), and
								// newCreditCard sends that text as the state.
								stateIndex = which;
								Map.Entry<String, String> state = (Map.Entry<String, String>) adapter
										.getItem(which);
								selectedState = state;
								tvState.setText(state.getValue());

							}
						}).show();
	}

	/**
	 * Strategy for saving a card; onCreate chooses one implementation by PAY_TYPE.
	 */
	private interface INewCreditCardListener {
		public void addCard(Context context, ProfilesVO profiles);
	}

	private INewCreditCardListener listener = null;

	/**
	 * Saves the card by sending an XML payment-profile request built from a template and judging
	 * the reply document.
	 */
	private class DefaultNewCreditCardListener implements
	INewCreditCardListener {

		@Override
		public void addCard(final Context context, final ProfilesVO profiles) {
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
				@Override
				public void act(Object... _args) throws Exception {
					// A false result is turned into an exception so that error, not success,
					// handles it and shows its message.
					boolean result = addCard(context,
							getAddCardXml(context, profiles));
					if (!result) {
						throw new Exception("Add card fail!");
					}
				}

				@Override
				public void success(Object result, Object id) {
					closeProgress();
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void error(Exception ex, Object id) {
					closeProgress();
					// Shows "Add card fail!" for a rejected request, or the message of any
					// exception thrown while building the request.
					if (ex != null) {
						toast(ex.getMessage());
					}
				}
			}));
		}

		private String getAddCardXml(Context context, ProfilesVO profiles) {
			// Converts "M/YYYY" to "YYYY-MM" with a two-digit month; "3/2027" gives "2027-03".
			String date = profiles.getExpirationDate();
			String month = date.split("/")[0];
			if (Integer.parseInt(month) <= 9) {
				month = "0" + month;
			}
			String Year = date.split("/")[1];
			String postDate = Year + "-" + month;

			// Each $name$ marker is replaced below with an XML-escaped value, and the request asks
			// for liveMode validation.
			String xml = "$xmldecl$\r\n"
					+ "<createCustomerPaymentProfileRequest $xmlns$>$merchauth$"
					+ "<customerProfileId>$customerProfileId$</customerProfileId>"
					+ "<paymentProfile>" + "<billTo>"
					+ "<firstName>$firstName$</firstName>"
					+ "<lastName>$lastName$</lastName>"
					+ "<address>$address$</address>"
					+ "<city>$city$</city>" + "<state>$state$</state>"
					+ "<zip>$zip$</zip>"
					+ "<phoneNumber>$phoneNumber$</phoneNumber>"
					+ "</billTo>" + "<payment>" + "<creditCard>"
					+ "<cardNumber>$cardNumber$</cardNumber>"
					+ "<expirationDate>$expirationDate$</expirationDate>"
					+ "<cardCode>$cvv$</cardCode>" + "</creditCard>"
					+ "</payment>" + "</paymentProfile>"
					+ "<validationMode>liveMode</validationMode>"
					+ "</createCustomerPaymentProfileRequest>";
			// The customer profile id comes from the activity's profileVo field, while the other
			// values come from the profiles argument; submitAddCard passes that same field.
			xml = xml.replace(
					"$customerProfileId$",
					APIUtilities.escapeXml(profileVo.getCustomerProfileId()));
			xml = xml.replace("$firstName$",
					APIUtilities.escapeXml(profiles.getFirstName()));
			xml = xml.replace("$lastName$",
					APIUtilities.escapeXml(profiles.getLastName()));
			xml = xml.replace("$address$",
					APIUtilities.escapeXml(profiles.getAddress()));
			xml = xml.replace("$city$",
					APIUtilities.escapeXml(profiles.getCity()));
			xml = xml.replace("$state$",
					APIUtilities.escapeXml(profiles.getState()));
			xml = xml.replace("$zip$", APIUtilities.escapeXml(profiles.getZip()));
			xml = xml.replace(
					"$phoneNumber$",
					APIUtilities.escapeXml(profiles.getPhoneNumber()));
			xml = xml.replace(
					"$cardNumber$",
					APIUtilities.escapeXml(profiles.getCardNumber()));
			xml = xml.replace("$expirationDate$",
					APIUtilities.escapeXml(postDate));
			xml = xml.replace("$cvv$", APIUtilities.escapeXml(profiles.getCvv()));
			// The $xmldecl$, $xmlns$ and $merchauth$ markers are not replaced here, so this call
			// must finish the request before it is sent.
			xml = APIUtilities.prepareXml(context, xml);
			return xml;
		}

		private boolean addCard(Context context, String xml) {
			boolean result = false;
			try {
				// Success means a reply document arrived whose first "messages" element has a
				// first child named resultCode.
				Document doc = APIUtilities.sendRequest(context, xml);
				if ((doc != null)) {
					if (doc.getDocumentElement()
							.getElementsByTagName("messages").item(0)
							.getChildNodes().item(0).getNodeName()
							.equals("resultCode"))
						result = true;
				}
			} catch (Exception e) {
				// Any failure while sending or walking the reply is reported as a plain false.
				result = false;
			}
			return result;
		}
	};

	/**
	 * Saves the card through the ProPay service using the authorization and payer account held in
	 * the profile.
	 */
	private class ProPayNewCreditCardListener implements INewCreditCardListener {

		@Override
		public void addCard(Context context, ProfilesVO profiles) {
			showWaitingProgress();
			String m_exDate = profiles.getExpirationDate();
			// Reshapes the stored expiration string; if the substrings throw, the date is left as
			// newCreditCard set it.
			try {
				String s_year = m_exDate.substring(0, 2);
				String s_mon = m_exDate.substring(5);
				m_exDate = s_year + s_mon;
				profiles.setExpirationDate(m_exDate);
			} catch (Exception e) {

			}
			// The signed-in user's email is passed into the request body builder.
			String email = SessionManager.getInstance(
					NewCreditCardActivity.this).getEmail();
			addOperation(proPayService.createrPaymentMethod(profiles.getAuthorization(), profiles.getPayerAccountId(), profiles.getProPayCreateBody(email),
							new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							closeProgress();
							ProPayBaseResponse response = ProPayBaseResponse
									.parse(result);
							// A reply that parses but is not successful shows the service's own
							// message and keeps the form open.
							if (response.isSuccess()) {
								setResult(RESULT_OK);
								finish();
							} else {
								toastShort(response.getResultMessage());
							}

						}

						@Override
						public void error(Exception ex, Object id) {
							closeProgress();
							App.toastNetworkError();
						}
					}));

		}

	}

	;

	/**
	 * Stores the card with TrustUtil first, then records the returned billing id on the shopping
	 * server; the screen closes only after both steps succeed.
	 */
	private class TrustNewCreditCardListener implements INewCreditCardListener {

		@Override
		public void addCard(Context context, final ProfilesVO profiles) {
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask2(new SimpleAsyncAction2() {
				@Override
				public Object act(Object... _args) throws Exception {
					// Runs on a background task and returns the reply as a map, which success
					// casts back.
					return TrustUtil.storeBilling(
							profiles.getMaster_custid(),
							profiles.getMaster_password(),profiles.getName(),
							profiles.getCardNumber(), getExp(profiles),
							profiles.getAddress(), profiles.getCity(),
							profiles.getState(), profiles.getZip(),
							profiles.getPhoneNumber());
				}

				@Override
				public void success(Object result, Object id) {
					closeProgress();
					@SuppressWarnings("unchecked")
					Map<String, String> rtn = (Map<String, String>) result;
					// The billing id taken from the reply is the key that upLoadBilling registers
					// with the server.
					if (TrustUtil.isSuccessful(rtn)) {
						upLoadBilling(TrustUtil.getBilling(rtn), profiles);
					} else {
						toast("Add Credit Card Fail!");
					}
				}

				@Override
				public void error(Exception ex, Object id) {
					closeProgress();
					App.toastNetworkError();
				}
			}));
		}

		private void upLoadBilling(final String billingId,
				final ProfilesVO profiles) {
			showProgress("Loading");
			// Only the last four digits go to the shopping server, masked as "XXXX1111" for
			// "4111111111111111"; newCreditCard has already required at least 10 digits.
			String cc = profiles.getCardNumber().substring(
					profiles.getCardNumber().length() - 4,
					profiles.getCardNumber().length());
			cc = "XXXX" + cc;
			service.addTrustCard(
					billingId,
					cc,
					profiles.getName(), profiles.getAddress(),
					profiles.getCity(), profiles.getState(), profiles.getZip(),
					profiles.getPhoneNumber(), new AsyncCallback() {
						@Override
						public void success(Object result, Object id) {
							closeProgress();
							Response response = Response.parse(result);
							if (response.isSuccess()) {
								setResult(RESULT_OK);
								finish();
							} else {
								toast("Add Credit Card Fail!");
							}

						}

						@Override
						public void error(Exception ex, Object id) {
							closeProgress();
							App.toastNetworkError();
						}
					});
		}

		/**
		 * Converts "M/YYYY" to "MMYY"; "3/2027" gives "0327".
		 */
		private String getExp(ProfilesVO profiles) {
			String date = profiles.getExpirationDate();
			String month = date.split("/")[0];
			String year = date.split("/")[1].substring(2, 4);
			if (Integer.parseInt(month) < 10) {
				month = "0" + month;
			}
			String postDate = month + year;
			return postDate;
		}
	}

	/**
	 * Validates the form in a fixed order and stops at the first failure with a toast, often
	 * focusing the bad field; only when every check passes is the profile filled and submitted.
	 */
	private void newCreditCard() {
		String cardNumber = etCardNumber.getText().toString();
		if (StringTools.isEmpty(cardNumber)) {
			toast(getString(R.string.alertEmpty, "CardNumber"));
			return;
		} else {
			// Spaces added by the card watcher are stripped first, so "1234 5678 9" counts as 9
			// digits and is rejected.
			cardNumber = cardNumber.replaceAll(" ", "");
			if (cardNumber.length() < 10) {
				toast(getString(R.string.alertcardNumber));
				return;
			}

		}

		if (!"2".equals(ServerConfig.getBrandsParamValue(
				NewCreditCardActivity.this, "PAY_TYPE"))) {
			String firstName = etFirstName.getText().toString();
			if (StringTools.isEmpty(firstName)) {
				toast(getString(R.string.alertEmpty, "First Name"));
				return;
			} else if (!namePattern.matcher(firstName).matches()) {
				toast(getString(R.string.alertInvalidName));
				etFirstName.requestFocus();
				return;
			}
			String lastName = etLastName.getText().toString();
			if (StringTools.isEmpty(lastName)) {
				toast(getString(R.string.alertEmpty, "Last Name"));
				return;
			} else if (!namePattern.matcher(lastName).matches()) {
				toast(getString(R.string.alertInvalidName));
				etLastName.requestFocus();
				return;
			}
		} else {
			String name = etName.getText().toString();
			if (StringTools.isEmpty(name)) {
				toast(getString(R.string.alertEmpty, "Name"));
				return;
			} else if (!namePattern.matcher(name).matches()) {
				toast(getString(R.string.alertInvalidName2));
				etName.requestFocus();
				return;
			}
		}

		// 验证cvv
		String cvv = etPayCVV.getText().toString();
		// Checked only while the field is shown, so ProPay forms skip it; two characters or fewer
		// are rejected.
		if (etPayCVV.getVisibility() == View.VISIBLE) {
			if (StringTools.isEmpty(cvv)) {
				toast(getString(R.string.credit_card_cvv_null));
				etPayCVV.requestFocus();
				return;
			} else {
				if (cvv.length() <= 2) {
					toast(getString(R.string.credit_card_cvv_invalid));
					etPayCVV.requestFocus();
					return;
				}
			}
		}

		String phone = etPhone.getText().toString();
		if (StringTools.isEmpty(phone)) {
			toast(getString(R.string.alertEmpty, "phone"));
			return;
		} else if (!StringUtil.isValidPhone(phone)) {
			toast(getString(R.string.alertPhoneNumber));
			return;
		} else {
			// Hyphens added by the phone watcher are removed before the number is stored.
			phone = phone.replaceAll("-", "");
		}

		// 验证 billing address
		String address = etAddress.getText().toString();
		if (StringTools.isEmpty(address)) {
			toast(getString(R.string.alertEmpty, "Billing Address"));
			etAddress.requestFocus();
			return;
		}

		// 验证 state
		String vstate = tvState.getText().toString();
		// The label holds the abbreviation chosen in the dialog, so this only checks that a state
		// was picked.
		if (StringTools.isEmpty(vstate)) {
			toast(getString(R.string.alertEmpty, "State"));
			return;
		}

		// 验证 zipcode
		String zipcode = etZipcode.getText().toString();
		// Empty and malformed ZIP codes show the same message.
		if (StringTools.isEmpty(zipcode)) {
			toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
			etZipcode.requestFocus();
			return;
		} else if (!StringUtil.isZipcode(zipcode)) {
			toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
			etZipcode.requestFocus();
			return;
		}

		String city = etCity.getText().toString();
		if (StringTools.isEmpty(city)) {
			toast(getString(R.string.alertEmpty, "City"));
			etCity.requestFocus();
			return;
		}

		String date = etPayExpiration.getText().toString();
		if (StringTools.isEmpty(date)) {
			toast(getString(R.string.alertEmpty, "Expiration"));
			return;
		} else {
			// For "3/2027", month becomes "03" and Year becomes "27".
			String month = date.split("/")[0];
			if (Integer.parseInt(month) <= 9) {
				month = "0" + month;
			}
			String Year = date.split("/")[1].substring(2);
			String postDate = date.split("/")[1]
					+ "-"
					+ month;
			if (StringTools.isEmpty(postDate)) {
				toast(getString(R.string.alertEmpty, "Expiration Date"));
				etPayExpiration.requestFocus();
			}

			profileVo.setAddress(address);
			profileVo.setCardNumber(cardNumber);
			profileVo.setCity(city);
			profileVo.setCvv(cvv);
			profileVo.setEmail("");
			// ProPay receives the expiration as MMYY, e.g. "0327"; the other flows get the raw
			// "M/YYYY" text and convert it themselves.
			if ("3".equals(ServerConfig.getBrandsParamValue(
					NewCreditCardActivity.this, "PAY_TYPE"))) {
				profileVo.setExpirationDate(month + Year);
			} else {
				profileVo.setExpirationDate(date);
			}

			// First and last name are copied in every mode; the combined name depends on which
			// layout is shown.
			profileVo.setFirstName(etFirstName.getText().toString());
			profileVo.setLastName(etLastName.getText().toString());
			if (!"2".equals(ServerConfig.getBrandsParamValue(
					NewCreditCardActivity.this, "PAY_TYPE")))
				profileVo.setName(etFirstName.getText().toString() + " "
						+ etLastName.getText().toString());
			else
				profileVo.setName(etName.getText().toString());
			profileVo.setPhoneNumber(phone);
			profileVo.setState(vstate);
			profileVo.setZip(zipcode);

			submitAddCard(profileVo);
		}
	}

	/**
	 * Does nothing when PAY_TYPE matched no strategy.
	 */
	private void submitAddCard(ProfilesVO profilesVo) {
		if (listener != null)
			listener.addCard(this, profilesVo);
	}

	/**
	 * Depth-first search of the view tree that returns the first DatePicker found, or null when
	 * the group is null or holds none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

	/**
	 * REST proxy used by the ProPay flow to create the payment method.
	 */
	private ProPayService proPayService = RESTfulClient.getInstance()
			.getClientProxy(ProPayService.class);

}
