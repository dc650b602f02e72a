/*
 * Edits the signed-in user's profile. initView fills the fields from SessionManager, formats the
 * phone as it is typed and limits the birth-date picker to today. Done runs checkValid, which
 * validates the fields and then either saves through modifyUser or, when a non-empty phone differs
 * from the stored one, first asks the server through checkIsNeedAuthorizeSms whether SMS
 * authorization is needed. After a successful save, the cached UserVO is updated and the session
 * re-initialised before the screen finishes, returning RESULT_OK only when the user accepted the
 * SMS prompt.
 */
package com.taltador.android.qis.me;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.service.MeService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Edit Profile UI
 */
public class EditProfileActivity extends AppActivity {
    
    /**
     * One pattern both parses the cached birth date and formats a picked one, giving text such as
     * 03/07/1990.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
    private MeService meService = RESTfulClient.getInstance().getClientProxy(MeService.class);
    
    private RadioGroup rgGender;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etPhone;
    private EditText etZipcode;
    private TextView tvBirth;
    private Button btnDone;
    
    // Date info
    private int mYear;
    /**
     * mYear, mMonth and mDay hold the picker's starting date, with the month zero-based as in
     * Calendar.
     */
    private int mMonth;
    private int mDay;
    /**
     * cYear, cMonth and cDay hold today's date, the latest birth date the picker accepts.
     */
    private int cYear;
    private int cMonth;
    private int cDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        initActionBar();
        
        initView();
    }
    
    private void initView() {

        rgGender = (RadioGroup) findViewById(R.id.rgGender);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etZipcode = (EditText) findViewById(R.id.etZipcode);
        tvBirth = (TextView) findViewById(R.id.tvBirth);

        // Every field starts from the values cached in SessionManager, so an unedited save sends
        // back what is already stored.
        etFirstName.setText(SessionManager.getInstance(this).getFirstName());
        etLastName.setText(SessionManager.getInstance(this).getLastName());
        // Inserts dashes into the phone number as it is typed (xxx-xxx-xxxx)
        etPhone.addTextChangedListener(new TextWatcher() {

			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The watcher acts only at lengths 4 and 8, where a dash belongs after 3 or 7
				// characters. Typing "5551" becomes "555-1" with the cursor at 5, and "555-1234"
				// becomes "555-123-4" with the cursor at 9.
				String temp = s.toString();

				if (temp.length() == 4) {
					String word0To3 = temp.substring(0, 3);
					String word4 = temp.substring(3, 4);

					boolean isNum = word4.matches("[0-9]+");
					if (isNum) {
						// setText fires this listener again, but the new length is 5 (or 3 in the
						// other branch), which matches neither branch, so the rewrite does not
						// repeat.
						etPhone.setText(word0To3 + "-" + word4);
						etPhone.setSelection(5);
					} else {
						// A non-digit fourth character is dropped instead. For example, deleting
						// back to "555-" leaves "555" with the cursor at 3, so a trailing dash
						// vanishes in one step.
						etPhone.setText(word0To3);
						etPhone.setSelection(3);
					}
				} else if (temp.length() == 8) {
					String word0To7 = temp.substring(0, 7);
					String word8 = temp.substring(7, 8);

					boolean isNum = word8.matches("[0-9]+");
					if (isNum) {
						// Re-entry sees length 9, or 7 in the else branch, and makes no further
						// change.
						etPhone.setText(word0To7 + "-" + word8);
						etPhone.setSelection(9);
					} else {
						etPhone.setText(word0To7);
						etPhone.setSelection(7);
					}
				}

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher is already attached, so it also sees this setText; it only alters the text
        // if the formatted value is exactly 4 or 8 characters long.
        etPhone.setText(StringUtil.foramtTelephone(SessionManager.getInstance(this).getPhone()));
        
        etZipcode.setText(SessionManager.getInstance(this).getZipcode());

        String genderValue = SessionManager.getInstance(this).getGender();
        // Any stored gender other than "male" or "female" leaves no radio button checked, and
        // checkValid then sends an empty gender.
        if("male".equals(genderValue)){
            rgGender.check(R.id.rgGenderMale);
        } else if("female".equals(genderValue)){
            rgGender.check(R.id.rgGenderFemale);
        }

        String cacheBirthDate = SessionManager.getInstance(this).getBirthDate();

        tvBirth.setText(cacheBirthDate);
        // The picker opens on the cached birth date when it parses as MM/dd/yyyy. An empty or
        // unparseable value falls back to today, though tvBirth still shows the raw cached text.
        if (!StringUtil.isEmpty(cacheBirthDate)) {
            try {
                Date date = dateFormat.parse(cacheBirthDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                initDateInfo(calendar);
            } catch (ParseException e) {
                initDateInfo(Calendar.getInstance());
                e.printStackTrace();
            }
        } else {
            initDateInfo(Calendar.getInstance());
        }

        // Today is captured once here, so the future-date limit stays at the day the screen was
        // opened.
        initTodayInfo();

        tvBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatePickerDialog dialog = new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Rejects dates after today by comparing the year, then the month, then
                        // the day, with months zero-based on both sides. With today in the fifth
                        // month (cMonth 4), a pick in the sixth month of the same year
                        // (monthOfYear 5) is refused, while today's own date passes.
                        if (year > cYear) {
                            toast(getString(R.string.alertDateAfterNow));
                            return;
                        } else {
                            if (year == cYear) {
                                if (monthOfYear > cMonth) {
                                    toast(getString(R.string.alertDateAfterNow));
                                    return;
                                }

                                if (monthOfYear == cMonth) {
                                    if (dayOfMonth > cDay) {
                                        toast(getString(R.string.alertDateAfterNow));
                                        return;
                                    }
                                }
                            }

                        }

                        // Only an accepted date updates these fields and tvBirth, so the picker
                        // next opens on the last valid choice. A refused pick leaves both
                        // unchanged.
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;

                        Calendar c = Calendar.getInstance();
                        // Calendar.set keeps the current time of day, which the date-only pattern
                        // drops when formatting.
                        c.set(mYear, mMonth, mDay);
                        Date date = c.getTime();
                        String str = dateFormat.format(date);
                        tvBirth.setText(str);
                    }
                }, mYear, // initial year selection
                        mMonth, // initial month selection
                        mDay // initial day selection
                );

                dialog.show();
            }
        });
        
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                checkValid();

            }
        });
    }

    /**
     * Stores today's year, zero-based month and day as the upper bound for the birth-date picker.
     */
    private void initTodayInfo() {

        // Current Date
        final Calendar c = Calendar.getInstance();
        cYear = c.get(Calendar.YEAR);
        cMonth = c.get(Calendar.MONTH);
        cDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Copies a calendar's year, zero-based month and day into the picker's starting fields.
     */
    private void initDateInfo(Calendar c) {

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }
    
    private void initActionBar(){
              
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }
    
    /**
     * Dashes are stripped from the phone first, so "555-123-4567" is checked as "5551234567".
     * Names and phone may be left empty and are validated only when filled; the zipcode check runs
     * whenever those pass. The first failing check shows a toast, focuses its field and stops.
     */
    private void checkValid(){
        final String firstName = etFirstName.getText().toString();
        final String lastName = etLastName.getText().toString();
        final String phone = etPhone.getText().toString().replaceAll("-", "");
        String zipcode = etZipcode.getText().toString();
        String birthDate = tvBirth.getText().toString();

        if (!StringUtil.isEmpty(firstName) && !StringUtil.isValidName(firstName)) {
            toastShort(getString(R.string.alertInvalidName));
            etFirstName.requestFocus();
        } else if (!StringUtil.isEmpty(lastName) && !StringUtil.isValidName(lastName)) {
            toastShort(getString(R.string.alertInvalidName));
            etLastName.requestFocus();
        } else if (!StringUtil.isEmpty(phone) && (!StringTools.isPhoneNumber(phone) || phone.length() != 10)) {
            toastShort(getString(R.string.alertPhoneNumber10));
            etPhone.requestFocus();
        } else if (!StringUtil.isZipcode(zipcode)) {
            toastShort(getString(R.string.alertZipcodePattern));
            etZipcode.requestFocus();
        } else {
            // If neither radio button is checked, the gender stays the empty string.
            String genderValue = "";
            if(rgGender.getCheckedRadioButtonId() == R.id.rgGenderMale){
                genderValue = "male";
            } else if(rgGender.getCheckedRadioButtonId() == R.id.rgGenderFemale){
                genderValue = "female";
            }


            // A non-empty phone that differs from the stored one, or any phone when none was
            // stored, needs the server's SMS check first. An unchanged or cleared phone saves
            // directly without it.
            String lastPhone = SessionManager.getInstance(this).getUser().getPhone();
            if(!StringUtil.isEmpty(phone) &&
                    (StringUtil.isEmpty(lastPhone) || !lastPhone.equals(phone))){
                 checkIsNeedAuthorizeSms(firstName, lastName, zipcode, phone, genderValue, birthDate);
            } else {
                modifyUser(firstName, lastName, zipcode, phone, genderValue, birthDate, false);
            }
        }
    }
    
    /**
     * Sends every profile field with the session user id. needReloadSmsAuth is true only on the
     * path where the user accepted the SMS authorization prompt.
     */
    private void modifyUser(final String firstName, final String lastName,
                            final String zipcode, final String phone,
                            final String gender, final String birthDate, final boolean needReloadSmsAuth){
        
        showProgress("Editing");
        addOperation(userService.modifyUser(SessionManager.getInstance(this).getUserId(),
                                            firstName,
                                            lastName,
                                            zipcode,
                                            phone,
                                            gender,
                                            birthDate,
                                            new AsyncCallback() {
                                                
                                                @Override
                                                public void success(Object result, Object id) {
                                                    
                                                    closeProgress();
                                                    if (!SsoCheckUtil.isLoginOtherPhone(result)) {    
                                                        
                                                        Response response = Response.parse(result);
                                                        
                                                        // On success the submitted values are copied into
                                                        // the cached UserVO, and SessionManager.init is
                                                        // called with it. If the session holds no user,
                                                        // nothing is updated, toasted or finished.
                                                        if(response.isSuccess()){
                                                            UserVO user = SessionManager.getInstance(EditProfileActivity.this).getUser();
                                                            if(user != null){
                                                                user.setFirstName(firstName);
                                                                user.setLastName(lastName);
                                                                user.setPhone(phone);
                                                                user.setZipCode(zipcode);
                                                                user.setGender(gender);
                                                                user.setBirthDate(birthDate);
                                                                SessionManager.getInstance(EditProfileActivity.this).init(user, EditProfileActivity.this);
                                                                toast(response.getRespDesc());
                                                                // The launching screen receives RESULT_OK only on
                                                                // the SMS path; a plain save finishes without
                                                                // setting a result here.
                                                                if(needReloadSmsAuth){
                                                                    setResult(RESULT_OK);
                                                                }
                                                                finish();    
                                                            }
                                                        } else {
                                                            toast(response.getRespDesc());
                                                        }
                                                    }
                                                }
                                                
                                                @Override
                                                public void error(Exception ex, Object id) {
                                                    
                                                    closeProgress();
                                                    App.toastNetworkError();
                                                }
                                            }));
    }

    /**
     * Asks the server whether the new phone needs SMS authorization. A success response means it
     * does, and the user is asked to confirm. A respCode of "1" means it does not, and the profile
     * saves directly. Any other response only shows its description and saves nothing.
     */
    private void checkIsNeedAuthorizeSms(final String firstName, final String lastName, final String zipcode, final String phone, final String gender, final String birthDate){
        showWaitingProgress();

        addOperation(meService.isNeedAuthorizeSms(phone, new AsyncCallback() {
            
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {    
                   Response resp = Response.parse(result);
                   if(resp.isSuccess()){
                       showNeedAuthorizeSmsAlert(firstName, lastName, zipcode, phone, gender, birthDate, resp.getRespDesc());
                   } else if("1".equals(resp.getRespCode())){
                       modifyUser(firstName, lastName, zipcode, phone, gender, birthDate, false);
                   } else {
                       toastShort(resp.getRespDesc());
                   }
                }
            }
            
            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // A failed check leaves the profile unsaved and shows only the
                // network-not-available toast.
                App.toastNetworkNotAvailable();
            }
        }));
    }
    
    /**
     * Shows the server's message with Yes and No buttons. Yes saves with needReloadSmsAuth set to
     * true; No has no listener, so nothing is saved.
     */
    private void showNeedAuthorizeSmsAlert(final String firstName, final String lastName, final String zipcode, final String phone, final String gender, final String birthDate, String msg){
        App.buildSweetDialog().setTitleText(getString(R.string.titleSmsAuth)).setContentText(msg)
                .setCancelText(getString(R.string.btnNo)).showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        modifyUser(firstName, lastName, zipcode, phone, gender, birthDate, true);
                    }
                }).show();
    }
    
    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * Builds the launch intent from App's current activity, the same way ChangePasswordActivity
     * does.
     */
    public static Intent createIntent(){
        Intent intent = new Intent(App.getCurrentActivity(), EditProfileActivity.class);
        return intent;
    }
}
