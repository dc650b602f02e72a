/*
 * Collects the signed-in user's name, mobile phone, zip code and birth date, plus up to a
 * server-configured number of family members, and either submits them as one JSON array through
 * UserService.addHBC or skips the step through skipHbc. initView reads the user and a type code
 * from the launching Intent, fills the form and builds one row per family member through
 * initFamilyView. The type decides the controls: type 3 uses the title bar's back and home
 * actions, while other types use Skip and Done buttons. After a successful call, the type and user
 * flags decide whether the screen opens SMS authorization, opens favorite stores, or finishes with
 * the updated user.
 */
package com.taltador.android.qis.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.StringFormat;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class HBCActivity extends AbsLoginActivity {
	/**
	 * Indexed by the 0-based month used by Date.getMonth and DatePicker, so index 0 gives "Jan".
	 */
	public static final String[] MONTH_ENG = { "Jan", "Feb", "Mar", "Apr",
			"May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	private TextView tvHbcNotice;

	private EditText etFirstName;
	private EditText etLastName;
	private EditText etZipCode;
	private EditText etPhone;
	private View linButton;

	// user'BirthDate
	private TextView tvBirthDate;

	private Button btnDone, btnSkip;

	/**
	 * Today's year, 0-based month and day, captured once in initView. Both date pickers compare
	 * against these to reject future dates.
	 */
	private int cYear, cMonth, cDay;

	/**
	 * Used as the picker's start date when no birth date is set. Month 0 is January in 0-based
	 * Calendar terms, so the picker opens on Jan 1, 1990.
	 */
	private final int DEFAULT_YEAR = 1990;
	private final int DEFAULT_MONTH = 0;
	private final int DEFAULT_DAY = 1;
	private UserVO mUser;
	/**
	 * Read from the "type" extra and defaulting to 3. It selects the visible controls, the
	 * back-key behavior and the navigation after skip or submit.
	 */
	private int mType;

	// family hbc
	private LinearLayout linEditFamilyMemberBirthDate;
	/**
	 * Stays 0 unless ALLOW_FAMILY_MEMBER is "1" and MAX_NUM_OF_FAMILY_MEMBER parses as an int. It
	 * sets both the number of rows built and the number checked on submit.
	 */
	private int mFamilyMembersNum;
	private TextView tvHBCNoticeOther;

	public HBCActivity() {
		super();
		// The userService field has no initializer, so this value set in the constructor body is
		// the one the later requests use.
		userService = RESTfulClient.getInstance().getClientProxy(
				UserService.class);
	}

	/**
	 * Holds one person's birth date, with a 1-based month, and names. The user's own date uses
	 * only the date fields, while family rows also use the names.
	 */
	class BirthDateEntity {
		int year;
		int month;
		int day;
		boolean hasValue;
		String lastName = "";
		String firstName = "";

		/**
		 * A row counts as valid when all three of date, first name and last name are present, or
		 * when none are, so a blank row passes. For a partly filled row, it toasts the first
		 * missing field in the order first name, last name, date, with index shown as "#index",
		 * and returns false.
		 */
		public boolean isValid(int index) {
			boolean ok = true;

			if (hasValue && !StringUtil.isEmpty(firstName)
					&& !StringUtil.isEmpty(lastName)) {
				ok = true;

			} else if (hasValue || !StringUtil.isEmpty(firstName)
					|| !StringUtil.isEmpty(lastName)) {
				ok = false;
				if (StringUtil.isEmpty(firstName)) {
					toast(getString(R.string.alertFamilyFirstName, "#" + index));
				} else if (StringUtil.isEmpty(lastName)) {
					toast(getString(R.string.alertFamilyLastName, "#" + index));
				} else if (!hasValue) {
					toast(getString(R.string.alertFamilyBirthDate, "#" + index));
				}
			}

			return ok;
		}

		/**
		 * Zero-pads month and day but not the year. For example, year 1990, month 3, day 7 gives
		 * "1990-03-07".
		 */
		public String getBirthday() {
			return year + "-" + (month < 10 ? "0" : "") + month + "-"
					+ (day < 10 ? "0" : "") + day;
		}

		/**
		 * Builds the server entry for a family member: the birthday in yyyy-MM-dd form, both
		 * names, empty zip and phone, and type "2". The user's own entry in checkValid uses type
		 * "1".
		 */
		public JSONObject getFamilyJonObj() {
			JSONObject jobj = new JSONObject();

			jobj.put("birthday", this.getBirthday());
			jobj.put("lastName", lastName);
			jobj.put("firstName", firstName);
			jobj.put("zipCode", "");
			jobj.put("phone", "");
			jobj.put("type", String.valueOf(2));

			return jobj;
		}

	}

	private BirthDateEntity mBirthDate = new BirthDateEntity();
	private List<BirthDateEntity> mFamilyList = new ArrayList<HBCActivity.BirthDateEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hbc);

		initView();
	};

	@Override
	protected void backKeyCallBack() {
		// Only type 3 closes the screen here. For other types this callback does nothing, so the
		// user must choose Skip or Done.
		if (mType == 3) {
			finish();
		}
	};

	/**
	 * Splits a stored number into groups of 3, 3 and the rest, so "5551234567" becomes
	 * "555-123-4567". It returns "" when the input is empty or fails StringTools.isPhoneNumber.
	 */
	private String formatePhone(String phone) {

		String s = "";
		if (!StringTools.isEmpty(phone) && StringTools.isPhoneNumber(phone)) {

			String word1To3 = phone.substring(0, 3);
			String word4To6 = phone.substring(3, 6);
			String word7To10 = phone.substring(6);

			s = word1To3 + "-" + word4To6 + "-" + word7To10;

		}

		return s;
	}

	private void initView() {

		mUser = (UserVO) this.getIntent().getSerializableExtra("user");
		// When the extra is absent, the type falls back to 3, which is the title-bar layout with
		// no Skip/Done row.
		mType = this.getIntent().getIntExtra("type", 3);

		// set activity's intro
		tvHbcNotice = (TextView) findViewById(R.id.tvHbcNotice);

		tvHbcNotice.setText(Html.fromHtml(ServerConfig.getBrandsParamValue(
				this, "GUIDING_TEXT_OF_HBC")));

		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etFirstName.setHint(getString(R.string.hintFirstName) + " *");

		etLastName = (EditText) findViewById(R.id.etLastName);
		etLastName.setHint(getString(R.string.hintLastName) + " *");

		etPhone = (EditText) findViewById(R.id.etPhone);
		etPhone.setHint(getString(R.string.hintMobilePhone) + " *");

		etZipCode = (EditText) findViewById(R.id.etZipCode);
		etZipCode.setHint(getString(R.string.hintZipcode2) + " *");

		tvBirthDate = (TextView) findViewById(R.id.tvYourBirthDate);
		tvBirthDate.setHint(getString(R.string.hintBirthDate) + " *");

		tvHBCNoticeOther = (TextView) findViewById(R.id.tvHBCNoticeOther);

		if (!StringUtil.isEmpty(mUser.getFirstName())) {
			etFirstName.setText(mUser.getFirstName());
		}

		if (!StringUtil.isEmpty(mUser.getLastName())) {
			etLastName.setText(mUser.getLastName());
		}

		if (!StringUtil.isEmpty(mUser.getZipCode())) {
			etZipCode.setText(mUser.getZipCode());
		}
		if (!StringTools.isEmpty(mUser.getPhone())) {
			etPhone.setText(formatePhone(mUser.getPhone()));
		}

		String bir = mUser.getBirthDate();
		if (!StringTools.isEmpty(bir)) {
			try {
				// The stored birth date is expected as MM/dd/yyyy. Date.getYear counts from 1900
				// and getMonth is 0-based, so "03/07/1990" stores year 1990, month 3 and day 7,
				// and shows "Mar 7, 1990".
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
				Date date = formatter.parse(bir);
				mBirthDate.year = date.getYear() + 1900;
				mBirthDate.month = date.getMonth() + 1;
				mBirthDate.day = date.getDate();

				tvBirthDate
						.setText(MONTH_ENG[date.getMonth()]
								+ " "
								+ date.getDate()
								+ ", "
								+ (date.getYear() + 1900));

				mBirthDate.hasValue = true;
			} catch (Exception e) {
				// If parsing fails, the date is reset to an empty entity with hasValue false, so
				// the picker opens on the default date.
				mBirthDate = new BirthDateEntity();
			}
		}

		// Any failure, such as a non-numeric maximum, is swallowed and leaves the family count at
		// its previous value, which is 0 on first run.
		try {
			boolean allow = "1".equals(ServerConfig.getBrandsParamValue(this,
					"ALLOW_FAMILY_MEMBER"));
			if (allow) {
				mFamilyMembersNum = Integer.parseInt(ServerConfig
						.getBrandsParamValue(this,
								"MAX_NUM_OF_FAMILY_MEMBER"));
			}
		} catch (Exception e) {
		}

		linEditFamilyMemberBirthDate = (LinearLayout) findViewById(R.id.linEditFamilyMemberBirthDate);

		// Must run after mFamilyMembersNum, linEditFamilyMemberBirthDate and tvHBCNoticeOther are
		// set, because it reads all three.
		initFamilyView();

		// skip and done
		btnSkip = (Button) findViewById(R.id.btnSkip);
		btnDone = (Button) findViewById(R.id.btnDone);
		linButton = findViewById(R.id.linButton);

		// Type 3 hides the button row and routes the bar's back action to backKeyCallBack and its
		// home action to the same validation as Done.
		if (mType == 3) {
			linButton.setVisibility(View.GONE);

			setBarBackOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					backKeyCallBack();
				}
			});
			setBarHomeOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					checkValid();
				}
			});
		} else {
			linButton.setVisibility(View.VISIBLE);
			hideBarHome();
			hideBarLeftArrow();

			btnSkip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					skipHBC();
				}
			});
			btnDone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkValid();
				}
			});
		}

		// limit phone number
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Inserts dashes while typing. When the text reaches 4 characters, "5551" becomes
				// "555-1". When it reaches 8, "555-1234" becomes "555-123-4". A non-digit in those
				// positions is dropped instead. Deleting "1" from "555-1" leaves "555-", whose
				// fourth character is not a digit, so the dash is removed and "555" remains. Each
				// setText runs this watcher again, but the new lengths (3, 5, 7 or 9) match
				// neither branch, so it does not loop.
				String temp = s.toString();

				if (temp.length() == 4) {

					String word0To3 = temp.substring(0, 3);
					String word4 = temp.substring(3, 4);
					boolean isNum = word4.matches("[0-9]+");
					if (isNum) {
						etPhone.setText(word0To3 + "-" + word4);
						etPhone.setSelection(5);
					} else {
						etPhone.setText(word0To3);
						etPhone.setSelection(3);
					}
				} else if (temp.length() == 8) {
					String word0To7 = temp.substring(0, 7);
					String word8 = temp.substring(7, 8);
					boolean isNum = word8.matches("[0-9]+");
					if (isNum) {

						etPhone.setText(word0To7 + "-" + word8);
						etPhone.setSelection(9);
					} else {
						etPhone.setText(word0To7);
						etPhone.setSelection(7);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// New a calendar then get "NOW" year, month and day.
		Calendar c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH);
		cDay = c.get(Calendar.DAY_OF_MONTH);

		// user's birthdate
		tvBirthDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				DatePickerDialog dialog = new DatePickerDialog(HBCActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Rejects a date after today by comparing year, then month, then
								// day. A rejected pick only toasts and keeps the previous value.
								if (year > cYear) {

									toast(getString(R.string.alertDateAfterNow));
									return;

								} else if (year == cYear) {
									if (monthOfYear > cMonth) {
										toast(getString(R.string.alertDateAfterNow));
										return;
									} else if (monthOfYear == cMonth
											&& dayOfMonth > cDay) {
										toast(getString(R.string.alertDateAfterNow));
										return;
									}
								}
								tvBirthDate.setText(MONTH_ENG[monthOfYear]
										+ " " + dayOfMonth + ", " + year);
								mBirthDate.year = year;
								// The picker's month is 0-based, so it is stored with 1 added. The
								// picker's start month subtracts 1 again.
								mBirthDate.month = monthOfYear + 1;
								mBirthDate.day = dayOfMonth;
								mBirthDate.hasValue = true;

							}
						}, (mBirthDate.hasValue) ? mBirthDate.year
								: DEFAULT_YEAR, (mBirthDate.hasValue) ? mBirthDate.month - 1 : DEFAULT_MONTH,
						(mBirthDate.hasValue) ? mBirthDate.day : DEFAULT_DAY);
				dialog.show();
			}
		});

	}

	private void initFamilyView() {
		// Clears both the views and the entity list first, so calling this again rebuilds the rows
		// without duplicates and keeps list index i matched to row i.
		linEditFamilyMemberBirthDate.removeAllViews();
		mFamilyList.clear();

		for (int i = 0; i < mFamilyMembersNum; i++) {

			final BirthDateEntity entity = new BirthDateEntity();
			mFamilyList.add(entity);

			// Each row's listeners capture this index and write into mFamilyList entry i rather
			// than reading the views at submit time.
			final int index = i;

			View familyView = App.getLayoutInflater().inflate(
					R.layout.adapter_edit_family_hbc, null);
			EditText etFamilyFirstName = (EditText) familyView
					.findViewById(R.id.etFamilyFirstName);
			EditText etFamilyLastName = (EditText) familyView
					.findViewById(R.id.etFamilyLastName);
			final TextView tvFamilyBirthDate = (TextView) familyView
					.findViewById(R.id.tvFamilyBirthDate);

			// Hints number the rows from 1, which matches the "#index" used in isValid's alerts.
			etFamilyFirstName.setHint(getString(R.string.hintFirstName)
					+ " #" + (i + 1));
			etFamilyLastName.setHint(getString(R.string.hintLastName) + " #"
					+ (i + 1));
			tvFamilyBirthDate
					.setHint(getString(R.string.hintBirthDate) + " #" + (i + 1));

			etFamilyFirstName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null && s.toString() != null) {
						mFamilyList.get(index).firstName = s.toString();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			etFamilyLastName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					if (s != null && s.toString() != null) {
						mFamilyList.get(index).lastName = s.toString();
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			tvFamilyBirthDate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					DatePickerDialog dialog = new DatePickerDialog(
							HBCActivity.this,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									// Uses the same future-date check as the user's own picker,
									// against the date captured in initView.
									if (year > cYear) {

										toast(getString(R.string.alertDateAfterNow));
										return;

									} else if (year == cYear) {
										if (monthOfYear > cMonth) {
											toast(getString(R.string.alertDateAfterNow));
											return;
										} else if (monthOfYear == cMonth
												&& dayOfMonth > cDay) {
											toast(getString(R.string.alertDateAfterNow));
											return;
										}
									}

									tvFamilyBirthDate.setText(MONTH_ENG[monthOfYear]
											+ " "
											+ dayOfMonth
											+ ", "
											+ year);
									mFamilyList.get(index).year = year;
									mFamilyList.get(index).month = monthOfYear + 1;
									mFamilyList.get(index).day = dayOfMonth;
									mFamilyList.get(index).hasValue = true;

								}
							}, mFamilyList.get(index).hasValue ? mFamilyList
							.get(index).year : DEFAULT_YEAR,
							mFamilyList.get(index).hasValue ? mFamilyList
									.get(index).month - 1 : DEFAULT_MONTH,
							mFamilyList.get(index).hasValue ? mFamilyList
									.get(index).day : DEFAULT_DAY);
					dialog.show();
				}
			});

			linEditFamilyMemberBirthDate.addView(familyView);

		}

		// The extra notice is shown only when at least one family row exists.
		tvHBCNoticeOther.setVisibility((mFamilyMembersNum > 0) ? View.VISIBLE
				: View.GONE);
	}

	// request service
	private UserService userService;

	/**
	 * access skip HBC
	 */
	private void skipHBC() {

		// The progress indicator is closed in both callbacks.
		showWaitingProgress();

		this.addOperation(userService.skipHbc(new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();

				Response rp = Response.parse(result);
				if (rp.isSuccess()) {
					// Skipping marks the guide as shown but sets the join status to 0. The Done
					// path sets it to 1.
					mUser.setIsGuidingHbc(1);
					mUser.setJoinHbcStatus(0);

					// Types 1, 2 and 4 go to SMS authorization when SMS is enabled and the
					// authority status is "pending". Every other case goes through
					// addFavStoreOrBack with result code 711.
					if (mType == 2 || mType == 4 || mType == 1) {
						// whether to auth
						if (mUser.isOpenSms()
								&& "pending".equals(mUser.getAuthorityStatus())) {
							ResourceNavigator.gotoSmsAuthActivity(mUser, 1);
						} else {
							addFavStoreOrBack(711);
						}
					} else {
						addFavStoreOrBack(711);
					}

				}
				// The server's description is toasted whether or not the call succeeded.
				toastShort(rp.getRespDesc());
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));

	}

	private void addFavStoreOrBack(int backCode) {

		// Types 1 and 3 finish at once with the code. Types 2 and 4 open the favorite-stores
		// screen when STORE_TYPE is not 1 and the user is flagged for it, and otherwise finish.
		// For any other type nothing happens and the screen stays open.
		switch (mType) {
		case 1:
			backWithResult(backCode);
			break;

		case 2:
		case 4:

			if (ServerConfig.STORE_TYPE != 1 && mUser.isGuideFav()) {

				ResourceNavigator.gotoAddFavoriteStoresActivity(this, mType,
						2, mUser);
			} else {
				backWithResult(backCode);
			}
			break;
		case 3:
			backWithResult(backCode);
			break;
		}

	}

	private void backWithResult(int resultCode) {
		Intent intent = new Intent();
		// Returns the user object with its updated flags so the caller sees the change.
		intent.putExtra("user", mUser);
		setResult(resultCode, intent);

		finish();
	}

	/**
	 * Checks the fields in order: first name, last name, phone, zip, birth date. It stops at the
	 * first failure with a toast and focuses that field, so at most one alert shows per tap.
	 */
	private void checkValid() {
		// firstName
		String firstName = etFirstName.getText().toString();
		if (TextUtils.isEmpty(firstName)) {
			toastShort(getString(R.string.alertEmpty, "first name"));
			etFirstName.requestFocus();
			return;
		} else if (!StringFormat.isValidName(firstName)) {
			toastShort(getString(R.string.alertInvalidName));
			etFirstName.requestFocus();
			return;
		}

		// lastName
		String lastName = etLastName.getText().toString();
		if (TextUtils.isEmpty(lastName)) {
			toastShort(getString(R.string.alertEmpty, "last name"));
			etLastName.requestFocus();
			return;
		} else if (!StringFormat.isValidName(lastName)) {
			toastShort(getString(R.string.alertInvalidName));
			etLastName.requestFocus();
			return;
		}
		// phone
		final String phone = etPhone.getText().toString().replaceAll("-", "");
		if (StringTools.isEmpty(phone)) {
			toastShort(getString(R.string.alertEmpty, "phone"));
			etPhone.requestFocus();
			return;
		} else if (!StringTools.isPhoneNumber(phone) || phone.length() != 10) {
			toastShort(getString(R.string.alertPhoneNumber));
			etPhone.requestFocus();
			return;
		}

		// done zipcode
		// 1. zipCode (member information)
		if (!StringFormat.isZipcode(etZipCode.getText().toString())) {
			toastShort(getString(R.string.alertZipcodePattern));
			etZipCode.requestFocus();
			return;

		}

		// done birthdate
		// 1. birthdate (member information)
		if (TextUtils.isEmpty(tvBirthDate.getText())) {
			toastShort(getString(R.string.alertBirthDate));
			tvBirthDate.requestFocus();
			return;

		}
		JSONArray array = new JSONArray();
		JSONObject jobj = new JSONObject();
		jobj.put("zipCode", etZipCode.getText().toString());
		jobj.put("phone", phone);
		jobj.put("birthday", mBirthDate.getBirthday());
		jobj.put("lastName", lastName);
		jobj.put("firstName", firstName);
		jobj.put("type", String.valueOf(1));

		// The user's own entry always goes first in the array, and family entries follow in row
		// order.
		array.add(jobj);

		// Any partly filled row aborts the whole submit before the request starts. Blank rows pass
		// isValid but have hasValue false, so they are left out of the array.
		for (int i = 0; i < mFamilyMembersNum; i++) {
			if (mFamilyList.get(i).isValid(i + 1)) {
				if (mFamilyList.get(i).hasValue) {
					array.add(mFamilyList.get(i).getFamilyJonObj());
				}
			} else {
				return;
			}
		}
		showWaitingProgress();

		// add HBC
		this.addOperation(userService.addHBC(array.toJSONString(),
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						Response rp = Response.parse(result);
						if (rp.isSuccess()) {
							mUser.setIsGuidingHbc(1);
							mUser.setJoinHbcStatus(1);

							// whether to auth
							if (mType != 3 && mUser.isOpenSms()
									&& "pending".equals(mUser
											.getAuthorityStatus())) {
								mUser.setPhone(phone);
								ResourceNavigator.gotoSmsAuthActivity(
										mUser, mType);
							} else {
								addFavStoreOrBack(519);
							}

						}
						toast(rp.getRespDesc());
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code is ignored and the screen stays open.
		switch (requestCode) {
		// Results from the store and SMS authorization screens pass their result code straight back
		// to this screen's caller, with the current user.
		case ResourceNavigator.REQUEST_ADD_STORE_CODE:
		case ResourceNavigator.REQUEST_SMS_AUTH_CODE:
			
			backWithResult(resultCode);
			break;
		}

	}

	/**
	 * Starts from the current activity, and the "user" and "type" extras are the keys initView
	 * reads. If "type" is omitted, the screen behaves as type 3.
	 */
	public static Intent createIntent(UserVO user, int type) {
		Intent intent = new Intent(App.getCurrentActivity(), HBCActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("type", type);

		return intent;
	}

}
