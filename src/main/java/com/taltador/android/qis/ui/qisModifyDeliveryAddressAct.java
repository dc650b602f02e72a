/*
 * Shows a form for creating a new delivery address or editing an existing one. onCreate reads an
 * optional DeliveryAddressVO extra: when it is present, the fields are filled from it and saving
 * sends an update; when it is absent, the fields are filled from the session user and saving sends
 * an add. The Done button runs the field checks in order and then calls AddressService. The State
 * field opens a single-choice dialog whose entries come from Constants.stateMap, which is filled
 * from the local SQLite table t_state the first time it is needed. After a successful save the
 * screen sets RESULT_OK and finishes.
 */
package com.taltador.android.qis.ui;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.AddressService;
import com.taltador.android.qis.utils.DatabaseHelper;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Pattern;

/**
 * 设置当前地址
 *
 */
public class qisModifyDeliveryAddressAct extends AppActivity implements OnClickListener {

	/**
	 * Null means create mode; it chooses between add and update in checkDone and sets the bar
	 * title in initActionBar.
	 */
	private DeliveryAddressVO mDeliveryAddressVO;
	private EditText mEditAddress;
	private EditText mEditCity;
	private EditText mEditName;
	private EditText mEditPhone;
	private EditText mEditZiCode;
	private Button mBtnDone;
	private TextView tvState;
	/**
	 * Row preselected in the state dialog; -1 means no row is checked. Each pick updates it, so
	 * reopening the dialog shows the last choice.
	 */
	private int stateIndex = -1;
	/**
	 * State name to abbreviation pairs copied from Constants.stateMap once and then reused by the
	 * dialog, in the map's iteration order.
	 */
	private List<Entry<String, String>> items = new ArrayList<Entry<String,String>>();
	/**
	 * The name must start with a letter, followed by letters, digits, whitespace, underscores or
	 * hyphens; "Ann Lee" passes and "1Ann" fails.
	 */
	private Pattern namePattern = Pattern.compile("^[a-zA-Z][\\sa-zA-Z0-9_-]*$");
	private CheckBox cbSetAsDefault;
	private DatabaseHelper dbHelper;

	private AddressService rewardsService = RESTfulClient.getInstance().getClientProxy(AddressService.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_modify_delivery_address);
		
		// A missing extra gives null, which puts the screen in create mode.
		mDeliveryAddressVO = (DeliveryAddressVO) this.getIntent().getSerializableExtra("deliveryAddressVO");

		initView();

		initActionBar();
	}

	private void initView() {
		mEditAddress = (EditText)findViewById(R.id.etAddress);
		mEditCity = (EditText)findViewById(R.id.etCity);
		mEditName = (EditText)findViewById(R.id.etFirstName);
		mEditPhone = (EditText)findViewById(R.id.etPhone);
		cbSetAsDefault = (CheckBox)findViewById(R.id.cbSetAsDefault);
		mEditPhone.addTextChangedListener(new TextWatcher() {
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
				// Removes any dashes and then adds them back after the 3rd and 6th characters:
				// "5551234567" becomes "555-123-4567", and "5551" becomes "555-1".
				String result = s.toString().replaceAll("-", "");
				if (result.length() > 6) {
					result = result.substring(0, 3) + "-"
							+ result.substring(3, 6) + "-"
							+ result.substring(6, result.length());

				} else if (result.length() > 3) {
					result = result.substring(0, 3) + "-"
							+ result.substring(3, result.length());

				}

				// setText calls afterTextChanged again. temp holds the last formatted text, so on
				// that second pass the text matches and only the cursor moves to the end, which
				// stops the loop. Trace: "5551" differs from temp, temp becomes "555-1" and
				// setText runs; the nested call sees "555-1", equal to temp, and only sets the
				// selection.
				if (!temp.equals(s.toString())) {
					temp = result;
					mEditPhone.setText(result);
				} else if (s.toString().length() > 0) {
					Selection.setSelection(s, s.toString().length());
				}
			}
		});
		mEditZiCode = (EditText)findViewById(R.id.etZipcode);
		tvState = (TextView)findViewById(R.id.tvState);
		tvState.setOnClickListener(this);
		mBtnDone = (Button)findViewById(R.id.btnDeliveryDone);
		mBtnDone.setOnClickListener(this);

		// An edited address shows its stored values; a new address is filled with the session
		// user's nickname, phone and ZIP code when a user is present.
		if(mDeliveryAddressVO != null) {
			mEditAddress.setText(mDeliveryAddressVO.getAddress());
			mEditCity.setText(mDeliveryAddressVO.getCity());
			mEditName.setText(mDeliveryAddressVO.getFirstName());
			mEditPhone.setText(mDeliveryAddressVO.getPhone());
			mEditZiCode.setText(mDeliveryAddressVO.getZipCode());
			tvState.setText(mDeliveryAddressVO.getState());
			cbSetAsDefault.setChecked(mDeliveryAddressVO.isDefault());
		} else {
			UserVO user = SessionManager.getInstance(this).getUser();
			if(user != null) {
				mEditName.setText(user.getNickName());
				mEditPhone.setText(user.getPhone());
				mEditZiCode.setText(user.getZipCode());
			}
		}
	}
	
	/**
	 * Checks the fields in a fixed order: name, phone, address, state, ZIP code, city. The first
	 * failure shows a toast and returns without sending a request, and some failures also move
	 * focus to that field.
	 */
	private void checkDone() {
		String name = mEditName.getText().toString();
		if(StringTools.isEmpty(name)) {
			toast(getString(R.string.alertEmpty, "First Name"));
			return;
		}
		
		if (!namePattern.matcher(name).matches()) {
			toast(getString(R.string.alertInvalidName));
			mEditName.requestFocus();
			return;
		}
		
		String phone = mEditPhone.getText().toString();
		if(StringTools.isEmpty(phone)) {
			toast(getString(R.string.alertEmpty, "phone"));
			return;
		}
		
		if (!StringUtil.isValidPhone(phone)) {
			toast(getString(R.string.alertPhoneNumber));
			return;
		}
		
		// The phone is checked in its dashed display form but sent with only its digits.
		phone = phone.replaceAll("-", "");
		
		String address = mEditAddress.getText().toString();
		if(StringTools.isEmpty(address)) {
			toast(getString(R.string.alertEmpty,"Billing Address"));
			mEditAddress.requestFocus();
			return;
		}
		
		// Holds the abbreviation picked in the dialog, or the state stored on the edited address.
		String vstate = tvState.getText().toString();
		if(StringTools.isEmpty(vstate)) {
			toast(getString(R.string.alertEmpty, "State"));
			return;
		}
		
		String zipcode = mEditZiCode.getText().toString();
		if (StringTools.isEmpty(zipcode)) {
			toast(getString(R.string.alertEmpty, "5-digit ZIP code"));
			mEditZiCode.requestFocus();
			return;
		}
		
		String city = mEditCity.getText().toString();
		if(StringTools.isEmpty(city)) {
			toast(getString(R.string.alertEmpty, "City"));
			mEditCity.requestFocus();
			return;
		}
			
		// Both the success and error callbacks close this progress indicator.
		showProgress("Loading");
		String userId = SessionManager.getInstance(this).getUserId();
		// A new address is added for the current user ID, while an existing one is updated by its
		// address ID; both calls pass "" as the second text argument.
		if(mDeliveryAddressVO == null) {			
				addOperation(rewardsService.addDeliveryAddress(userId,
						name, "", phone, address, city, vstate,
						zipcode, cbSetAsDefault.isChecked(), new AsyncCallback() {
							
							@Override
							public void success(Object result, Object id) {
								closeProgress();
								// When isLoginOtherPhone returns true, the response is not parsed
								// and this screen does nothing further.
								if(!SsoCheckUtil.isLoginOtherPhone(result)) {
									Response resp = Response.parse(result);
									if (resp.isSuccess()) {
										toast(resp.getRespDesc());
										// RESULT_OK tells the starting activity that the save
										// succeeded before the screen finishes; on a failure the
										// server's description is shown and the form stays open.
										setResult(RESULT_OK);
										backKeyCallBack();
									} else {
										toast(resp.getRespDesc());
									}
								}
							}
							
							@Override
							public void error(Exception ex, Object id) {
								toast(getString(R.string.network_not_available));
								closeProgress();
							}
						}));
			
		} else {
			addOperation(rewardsService.updateDeliveryAddress(mDeliveryAddressVO.getAddressId(),
					name, "", phone, address, city, vstate,
					zipcode, cbSetAsDefault.isChecked(), new AsyncCallback() {
						
						@Override
						public void success(Object result, Object id) {
							closeProgress();
							if(!SsoCheckUtil.isLoginOtherPhone(result)){
								Response resp = Response.parse(result);
								if (resp.isSuccess()) {
									toast(resp.getRespDesc());
									setResult(RESULT_OK);
									backKeyCallBack();
								} else {
									toast(resp.getRespDesc());
								}
							}
						}
						
						@Override
						public void error(Exception ex, Object id) {
							toast(getString(R.string.network_not_available));
							closeProgress();
						}
					}));
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnDeliveryDone) {
			checkDone();
		} else if(v.getId() == R.id.tvState) {
			getLocalState();
		}
	}
	
	/**
	 * Has three paths. If both the list and the map are empty, the map is loaded from the database
	 * and then copied. If only the list is empty, the map is copied. If the list is already
	 * filled, it is reused. Each path runs as an async task, so the dialog opens only from the
	 * success callback.
	 */
	private void getLocalState() {
		if(items.isEmpty()) {
			if(Constants.stateMap.isEmpty()) {
				showProgress("Loading state");
				// Constants.stateMap is static, so states loaded here remain for later instances
				// of this screen and skip the database read.
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
					
					@Override
					public void act(Object... args) throws Exception {
						loadState();
						int index = 0;
						for (Entry<String, String> state  : Constants.stateMap.entrySet()) {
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
						// A load failure is only logged; no dialog opens and the list stays empty,
						// so the next tap tries again.
						logError("Load state failed.", ex);
					}
				}));
			} else {
				showProgress("Loading");
				addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
					
					@Override
					public void act(Object... _args) throws Exception {
						int index = 0;
						for (Entry<String, String> state  : Constants.stateMap.entrySet()) {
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
			showProgress("Loading");
			addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
				
				@Override
				public void act(Object... _args) throws Exception {
					int index = 0;
					for (Entry<String, String> state : items) {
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
	
	/**
	 * Creates the helper on first use, then copies every t_state row, sorted by name, into
	 * stateMap with the name as key and the abbreviation as value. A repeated name keeps the last
	 * abbreviation read.
	 */
	private void loadState() {
		if(dbHelper == null) {
			dbHelper = new DatabaseHelper(this);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("t_state", new String[]{"name", "abbr"}, null, null, null, null, "name");
		while(cursor.moveToNext()) {
			Constants.stateMap.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("abbr")));
		}

		cursor.close();
		db.close();
	}
	
	private void showStateDialog() {

		// Each row shows the entry's full state name in the platform single-choice layout and
		// reuses convertView when one is given.
		final SimpleListAdapter<Entry<String,String>> adapter = new SimpleListAdapter<Entry<String,String>>(items,
				new ListViewCreator<Entry<String,String>>() {
					@Override
					public View createView(Entry<String,String> entry,
							View convertView, int position) {
						if (convertView == null) {
							convertView = App
									.getLayoutInflater()
									.inflate(
											android.R.layout.select_dialog_singlechoice,
											null);
						}
						((CheckedTextView) convertView)
								.setText(entry.getKey());
						return convertView;
					}
				});
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("Select State")
				.setSingleChoiceItems(adapter, stateIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Saving the index lets the next dialog preselect this row; the
								// field shows the entry's value, the abbreviation, not the name.
								stateIndex = which;
								Entry<String,String> state = (Entry<String,String>) adapter.getItem(which);
								tvState.setText(state.getValue());
							}
						}).create();

		alert.show();
	}
	
	private void initActionBar() {
		if(mDeliveryAddressVO != null) {
			setBarTitle(getString(R.string.titleModifyDeliveryAddress));
		} else {
			setBarTitle(getString(R.string.titleNewDeliveryAddress));
		}
		setBarBackOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	
	/**
	 * Finishes without setting a result; the bar's back button also goes through here.
	 */
	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	/**
	 * Starts the screen in create mode, using the app's current activity as the Intent context.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisModifyDeliveryAddressAct.class);
		return intent;
	}
	
	/**
	 * Starts the screen in edit mode; the VO is read back with getSerializableExtra under the same
	 * "deliveryAddressVO" key.
	 */
	public static Intent createIntent(DeliveryAddressVO deliveryAddressVO) {
		Intent intent = new Intent(App.getCurrentActivity(), qisModifyDeliveryAddressAct.class);
		intent.putExtra("deliveryAddressVO", deliveryAddressVO);
		return intent;
	}

}
