/*
 * Edits the billing details of a saved payment card. The card arrives as a ProfilesVO in the
 * "editCard" extra and is shown in a form. The bar's home button validates the form, writes the
 * values back into that same object and sends it through one update strategy, picked from the
 * brand's PAY_TYPE value ("1", "2" or "3"). On success the edited profile goes back under
 * "cardinfo" with RESULT_OK; back returns RESULT_CANCELED. The state is chosen from a dialog whose
 * list is loaded lazily from a local SQLite table into the shared Constants.stateMap and then
 * copied into this activity's items list.
 */
package com.taltador.android.qis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.DatabaseHelper;
import com.taltador.android.qis.orderUtils.DomXmlUtils;
import com.taltador.android.qis.service.ProPayService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TrustUtil;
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
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

public class ConfirmPaymentEditActivity extends AppActivity implements View.OnClickListener {
	/**
	 * A name must start with an ASCII letter, followed only by letters, digits, whitespace,
	 * underscores or hyphens: "Mary-Ann 2" matches, while " Ann" and "O'Neil" do not.
	 */
	private Pattern namePattern = Pattern.compile("^[a-zA-Z][\\sa-zA-Z0-9_-]*$");

	private DatabaseHelper dbHelper;
	/**
	 * Position in items of the last state picked in the dialog, passed to setSingleChoiceItems so
	 * that row appears checked; -1 checks no row, which is the case the first time the dialog
	 * opens.
	 */
	private int stateIndex = -1;

	private EditText etName;
	private EditText etCardNumber;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etPhone;
	private EditText etAddress;
	private EditText etCity;
	private EditText etZipcode;
	private TextView tvState;

	private View lyName;
	private View lyflName;

	/**
	 * State entries of name to abbreviation, copied once from Constants.stateMap; the dialog rows
	 * and the index in stateIndex both refer to this list's order.
	 */
	private List<Entry<String, String>> items = new ArrayList<Entry<String, String>>();
	/**
	 * Update strategy chosen in onCreate from PAY_TYPE and called by editCard once validation has
	 * passed.
	 */
	private IUpateCrediteListener listener = null;
	private ShoppingService service = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
	private ProPayService proPayService = RESTfulClient.getInstance().getClientProxy(ProPayService.class);
	/**
	 * The profile being edited; editDone changes it in place, and that same object is sent to the
	 * server and returned to the caller.
	 */
	private ProfilesVO mProfiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmpayment_edit_card);
		mProfiles = (ProfilesVO) getIntent().getSerializableExtra("editCard");
		if ("1".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
			listener = new DefaultUpdateCreditCardListener();
		} else if ("2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
			listener = new TrustUpdateCreditCardListener();
		}else if ("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
			listener = new ProPayUpdateCreditCardListener();
		}
		// The listener is chosen before initView, and both read PAY_TYPE again, so the visible
		// name fields and the update path always follow the same setting.
		initView(mProfiles);
		initActionBar();
	}

	private void initView(ProfilesVO profiles) {
		lyName = findViewById(R.id.lyName);
		lyflName = findViewById(R.id.lyflName);

		etName = (EditText) findViewById(R.id.etName);
		etCardNumber = (EditText) findViewById(R.id.txtPaymentCardEditNumber);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etAddress = (EditText) findViewById(R.id.etAddress);
		etCity = (EditText) findViewById(R.id.etCity);
		etZipcode = (EditText) findViewById(R.id.etZipcode);
		tvState = (TextView) findViewById(R.id.tvState);
		tvState.setOnClickListener(this);

		// PAY_TYPE "2" uses one full-name field; every other value shows separate first and last
		// name fields and hides the single one.
		if (!"2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
			lyflName.setVisibility(View.VISIBLE);
			lyName.setVisibility(View.GONE);
		} else {
			lyflName.setVisibility(View.GONE);
			lyName.setVisibility(View.VISIBLE);
		}

		etPhone.addTextChangedListener(new TextWatcher() {
			String temp = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Strips hyphens and inserts them after the 3rd and 6th digit: "5551234567" becomes
			// "555-123-4567", "5551" becomes "555-1", and three or fewer characters stay as they
			// are. Input longer than ten digits is not cut, so "55512345678" becomes
			// "555-123-45678".
			@Override
			public void afterTextChanged(Editable s) {
				String tempString = s.toString();
				String source = tempString.replaceAll("-", "");
				if (source.length() > 6) {
					// 增加“-”分隔符
					source = source.substring(0, 3) + "-" + source.substring(3, 6) + "-" + source.substring(6, source.length());
				} else if (source.length() > 3) {
					source = source.substring(0, 3) + "-" + source.substring(3, source.length());
				}

				tempString = source;
				// setText calls this watcher again. temp holds the last formatted text, so on that
				// second call s equals temp and only the cursor is moved; without this check the
				// watcher would keep resetting the text forever.
				if (!temp.equals(s.toString())) {
					temp = tempString;
					etPhone.setText(tempString);
				} else if (s.toString().length() > 0) {
					// setText leaves the cursor at the start, so it is moved back to the end to
					// keep typing natural.
					Selection.setSelection(s, s.toString().length());
				}
			}
		});

		// profiles must not be null; every field is filled from it, including the name fields that
		// are hidden for the current PAY_TYPE.
		etName.setText(profiles.getName());
		etCardNumber.setText(profiles.getCardNumber());
		etFirstName.setText(profiles.getFirstName());
		etLastName.setText(profiles.getLastName());
		// Setting the phone text runs the watcher above, so a stored number without hyphens is
		// shown in the formatted style.
		etPhone.setText(profiles.getPhoneNumber());
		etAddress.setText(profiles.getAddress());
		etCity.setText(profiles.getCity());
		etZipcode.setText(profiles.getZip());
		tvState.setText(profiles.getState());
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		// The home button acts as Save; the back button cancels through backKeyCallBack.
		setBarHomeOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				editDone();
			}

		});
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure with a toast, moving focus to
	 * that field where one is set. Only if all checks pass are the values copied into mProfiles
	 * and sent.
	 */
	private void editDone() {
		if (!"2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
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
				toast(getString(R.string.alertEmpty, "name"));
				return;
			} else if (!namePattern.matcher(name).matches()) {
				toast(getString(R.string.alertInvalidName2));
				etName.requestFocus();
				return;
			}
		}

		String address = etAddress.getText().toString();
		if (StringTools.isEmpty(address)) {
			toast(getString(R.string.alertEmpty, "Billing Address"));
			etAddress.requestFocus();
			return;
		}
		String zipcode = etZipcode.getText().toString();
		if (StringTools.isEmpty(zipcode)) {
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
		String state = tvState.getText().toString();
		if (StringTools.isEmpty(state)) {
			toast(getString(R.string.alertEmpty, "State"));
			return;
		}

		String phone = etPhone.getText().toString();
		if (StringTools.isEmpty(phone)) {
			toast(getString(R.string.alertEmpty, "Phone"));
			return;
		} else if (!StringUtil.isValidPhone(phone)) {
			toast(getString(R.string.alertPhoneNumber));
			return;
		}
		{
			mProfiles.setAddress(address);
			// First and last name are copied even in PAY_TYPE "2" mode, where they come from the
			// hidden fields and so keep the profile's original values.
			mProfiles.setFirstName(etFirstName.getText().toString());
			mProfiles.setLastName(etLastName.getText().toString());
			if (!"2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
				// The full name is built as first + space + last, for example "Ann" and "Lee" give
				// "Ann Lee".
				mProfiles.setName(etFirstName.getText().toString() + " " + etLastName.getText().toString());
			} else {
				mProfiles.setName(etName.getText().toString());
			}
			mProfiles.setCity(city);
			mProfiles.setPhoneNumber(phone);
			mProfiles.setZip(zipcode);
			// After a pick in the dialog this is the state abbreviation; if nothing was picked it
			// is the text loaded from the profile.
			mProfiles.setState(String.valueOf(tvState.getText()));
		}

		editCard();
	}

	private void editCard() {
		listener.updateCreditCard();
	}

	/**
	 * Has three paths, and each ends in showStateDialog after a background task. If items and the
	 * shared map are both empty, it reads the database first and then copies. If only items is
	 * empty, another screen already filled the map, so it just copies. If items is already filled,
	 * nothing needs loading.
	 */
	private void getLocalState() {
		if (items.isEmpty()) {
			if (Constants.stateMap.isEmpty()) {
				showProgress("Loading state");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

					@Override
					public void act(Object... args) throws Exception {
						loadState();
						// Copies from the shared map rather than the cursor, so items follows the
						// map's iteration order and not the query's ORDER BY.
						for (Entry<String, String> entry : Constants.stateMap.entrySet()) {
							items.add(entry);
						}
					}

					@Override
					public void success(Object result, Object taskIdentity) {
						closeProgress();
						showStateDialog();
					}

					@Override
					public void error(Exception ex, Object taskIdentity) {
						closeProgress();
						// Only this path logs the failure; the dialog is not shown, and tapping
						// the state again retries because items stays empty.
						logError("Load state failed.", ex);
					}
				}));
			} else {
				showProgress("Loading");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

					@Override
					public void act(Object... args) throws Exception {
						int index = 0;
						for (Entry<String, String> entry : Constants.stateMap.entrySet()) {
							items.add(entry);
							index++;
						}
					}

					@Override
					public void success(Object result, Object taskIdentity) {
						closeProgress();
						showStateDialog();
					}

					@Override
					public void error(Exception ex, Object taskIdentity) {
						closeProgress();
					}
				}));
			}
		} else {
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

				@Override
				public void act(Object... args) throws Exception {
					int index = 0;
					for (Entry<String, String> entry : items) {
						index++;
					}
				}

				@Override
				public void success(Object result, Object taskIdentity) {
					closeProgress();
					showStateDialog();
				}

				@Override
				public void error(Exception ex, Object taskIdentity) {
					closeProgress();
				}
			}));
		}
	}

	/**
	 * Reads every row of t_state sorted by name and stores name to abbreviation in the static
	 * Constants.stateMap. That map outlives this activity, so later screens skip the database.
	 */
	private void loadState() {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(this);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		cursor = db.query("t_state", new String[] { "name", "abbr" }, null, null, null, null, "name");
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String code = cursor.getString(cursor.getColumnIndex("abbr"));
			Constants.stateMap.put(name, code);
		}
		cursor.close();
		db.close();
	}

	/**
	 * Each row shows the state's full name, while a pick writes the state's value (the
	 * abbreviation) into tvState and records its position for the next time the dialog opens.
	 */
	private void showStateDialog() {
		final SimpleListAdapter<Entry<String, String>> adapter = new SimpleListAdapter<Entry<String, String>>(items,
				new ListViewCreator<Entry<String, String>>() {
					@Override
					public View createView(final Entry<String, String> item, View convertView, int position) {
						if (convertView == null) {
							// Rows that Android hands back for reuse are recycled, and only new
							// rows are inflated from the platform's single-choice layout, which is
							// a CheckedTextView.
							convertView = App.getLayoutInflater().inflate(android.R.layout.select_dialog_singlechoice, null);
						}
						CheckedTextView temp = (CheckedTextView) convertView;
						temp.setText(item.getKey());
						return convertView;
					}
				});
		new AlertDialog.Builder(this).setTitle("Select State").setSingleChoiceItems(adapter, stateIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stateIndex = which;
				// The adapter wraps items directly, so which is also the index into items.
				Entry<String, String> entry = (Entry<String, String>) adapter.getItem(which);
				tvState.setText(entry.getValue());
			}
		}).show();
	}

	/**
	 * Strategy for sending the edited mProfiles; each implementation shows progress and, on
	 * success, finishes with RESULT_OK and the profile under "cardinfo".
	 */
	private interface IUpateCrediteListener {
		void updateCreditCard();
	}

	/**
	 * Runs DomXmlUtils.updateCustomerPaymentProfileRequest in the background. A false result is
	 * turned into an exception so that it reaches error and shows the same failure toast as a
	 * thrown error.
	 */
	private class DefaultUpdateCreditCardListener implements IUpateCrediteListener {
		@Override
		public void updateCreditCard() {

			showProgress("Loading");

			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

				@Override
				public void act(Object... args) throws Exception {
					boolean isOk = DomXmlUtils.updateCustomerPaymentProfileRequest(ConfirmPaymentEditActivity.this, mProfiles);
					if (!isOk) {
						throw new Exception();
					}
				}

				@Override
				public void success(Object result, Object taskIdentity) {
					closeProgress();
					toast("update successfull");

					Intent data = new Intent();
					data.putExtra("cardinfo", mProfiles);
					setResult(RESULT_OK, data);
					finish();
				}

				@Override
				public void error(Exception ex, Object taskIdentity) {
					closeProgress();
					toast("update failed");
				}
			}));
		}
	}

	/**
	 * Works in two steps. First TrustUtil.updateBilling runs in the background with the profile's
	 * billing id and master credentials. Only if that result map passes TrustUtil.isSuccessful
	 * does editBilling update the app's own server, and the screen finishes only after both
	 * succeed.
	 */
	private class TrustUpdateCreditCardListener implements IUpateCrediteListener {
		@Override
		public void updateCreditCard() {
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask2(new SimpleAsyncAction2() {
				@Override
				public Object act(Object... args) throws Exception {
					Map<String, String> temp = TrustUtil.updateBilling(mProfiles.getBillingId(), mProfiles.getMaster_custid(), mProfiles
							.getMaster_password(), mProfiles.getName(), mProfiles.getAddress(), mProfiles.getCity(), mProfiles.getState(), mProfiles
							.getZip(), mProfiles.getPhoneNumber());
					return temp;
				}

				@Override
				public void success(Object result, Object taskIdentity) {
					closeProgress();
					Map<String, String> temp = (Map<String, String>) result;
					if (TrustUtil.isSuccessful(temp)) {
						// The progress dialog closed above is opened again inside editBilling for
						// the second request.
						editBilling(mProfiles.getBillingId(), mProfiles);
					} else {
						toast("update failed");
					}
				}

				@Override
				public void error(Exception ex, Object taskIdentity) {
					closeProgress();
					toast("update failed");
				}
			}));
		}

		/**
		 * Sends the edited billing fields to ShoppingService.editTrustCard. A server-side failure
		 * shows the response's own description, while a transport error shows the app's generic
		 * network message.
		 */
		private void editBilling(String billingId, ProfilesVO profilesVo) {
			showProgress("Loading");
			service.editTrustCard(billingId, profilesVo.getName(), profilesVo.getAddress(), profilesVo.getCity(), profilesVo.getState(),
					profilesVo.getZip(), profilesVo.getPhoneNumber(), new AsyncCallback() {

						@Override
						public void success(Object result, Object taskIdentity) {
							closeProgress();
							Response response = Response.parse(result);
							if (response.isSuccess()) {
								toast("update successfull");
								Intent data = new Intent();
								data.putExtra("cardinfo", mProfiles);
								setResult(RESULT_OK, data);
								finish();
							} else {
								toast(response.getRespDesc());
							}

						}

						@Override
						public void error(Exception ex, Object taskIdentity) {
							closeProgress();
							App.toastNetworkError();
						}
					});
		}
	}
	
	/**
	 * Sends a single ProPay editPaymentMethod call using the profile's authorization, payer
	 * account id, payment method id and getProPayEditBody. It runs after editDone has copied the
	 * form values into mProfiles.
	 */
	private class ProPayUpdateCreditCardListener implements IUpateCrediteListener {
		@Override
		public void updateCreditCard() {
			showWaitingProgress();
			addOperation(proPayService.editPaymentMethod(
					mProfiles.getAuthorization(),
					mProfiles.getPayerAccountId(),
					mProfiles.getPaymentMethodID(),
					mProfiles.getProPayEditBody(),
					new AsyncCallback() {

						@Override
						public void success(Object result, Object taskIdentity) {
							closeProgress();
							ProPayBaseResponse response = ProPayBaseResponse.parse(result);
							if (response.isSuccess()) {
								toast("update successfull");
								Intent data = new Intent();
								data.putExtra("cardinfo", mProfiles);
								setResult(RESULT_OK, data);
								finish();
							} else {
								// On a rejected request, the message from the ProPay response is
								// shown and the screen stays open, so the user can correct the
								// form and save again.
								toast(response.getResultMessage());
							}
						}

						@Override
						public void error(Exception ex, Object taskIdentity) {
							closeProgress();
							App.toastNetworkError();
						}
					}));
		}
	}
	
	@Override
	protected void backKeyCallBack() {
		// Back returns RESULT_CANCELED with no data; mProfiles may already hold edited values if a
		// save attempt failed, but it is not returned.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Uses the current activity as the context and stores the profile under "editCard", the key
	 * onCreate reads.
	 */
	public static Intent createIntent(ProfilesVO value) {
		Intent intent = new Intent(App.getCurrentActivity(), ConfirmPaymentEditActivity.class);
		intent.putExtra("editCard", value);
		return intent;
	}


	@Override
	public void onClick(View v) {
		// The activity registers itself only on tvState, so only that view opens the state picker.
		if (v.getId() == R.id.tvState) {
			getLocalState();
		}
	}
}
