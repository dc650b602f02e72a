/*
 * Lets a signed-in user change their password. The Done button runs checkValid, which checks the
 * three fields in order and stops at the first failure with a toast and focus on that field. When
 * all checks pass, changePwd sends the Base64-encoded old and new passwords with the session user
 * id through the UserService proxy. The asynchronous callback closes the progress dialog, shows
 * the server's message, and closes the screen only when the server reports success.
 */
package com.taltador.android.qis.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

import java.io.UnsupportedEncodingException;

/**
 * Change Password UI
 */
public class ChangePasswordActivity extends AppActivity implements View.OnClickListener{
    
    /**
     * REST proxy for user calls; the operation returned by its changePassword call is handed to
     * addOperation.
     */
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
    private Button btnDone;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_change_password);
        
        initActionBar();
        
        initView();
    }
    
    private void initActionBar(){
              
        // The action-bar back arrow goes through backKeyCallBack, whose override here simply
        // finishes the screen.
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    private void initView() {

        etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);

        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnDone) {
            checkValid();
        }
    }
    
    /**
     * Checks run in a fixed order: old password non-empty, new password non-empty, new password at
     * least 6 characters, then the confirmation equal to the new password. For example, a new
     * password of "abc12" fails the length rule before the confirmation is looked at. changePwd is
     * called only when every check passes.
     */
    private void checkValid(){
        String oldPwd = etOldPassword.getText().toString();
        if(StringTools.isEmpty(oldPwd)){
            toastShort(getString(R.string.alertOldPassword));
            etOldPassword.requestFocus();
        } else {
            String newPwd = etNewPassword.getText().toString();
            if(StringTools.isEmpty(newPwd)){
                toastShort(getString(R.string.alertNewPassword));
                etNewPassword.requestFocus();
            } else if(newPwd.length() < 6){
                toastShort(getString(R.string.alertPasswordLength));
                etNewPassword.requestFocus();
            } else {
                String confirmPwd = etConfirmPassword.getText().toString();
                // The comparison is exact and case-sensitive, so "Secret1" and "secret1" count as
                // a mismatch.
                if(!newPwd.equals(confirmPwd)){
                    toastShort(getString(R.string.alertPasswordMatch));
                    etConfirmPassword.requestFocus();
                } else {
                    changePwd(oldPwd, newPwd);
                }
            }
        }
    }
    
    private void changePwd(String oldPwd, String newPwd){
        // The progress dialog stays up until closeProgress runs in either the success or the error
        // callback.
        hideKeyboard();
        showProgress("Updating");
        
        String oldEncryPwd = "";
        String newEncryPwd = "";
        
        // Passwords travel as Base64 of their UTF-8 bytes, so "abc123" becomes "YWJjMTIz". If
        // UTF-8 were unsupported, the value would stay the empty string.
        try {
            oldEncryPwd = Base64.encodeBytes(oldPwd.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {}
        
        try {
            newEncryPwd = Base64.encodeBytes(newPwd.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {}
        
        addOperation(userService.changePassword(SessionManager.getInstance(this).getUserId(),
                                                oldEncryPwd,
                                                newEncryPwd,                                              
                                                new AsyncCallback() {
                                    
                                    @Override
                                    public void success(Object result, Object id) {
                                        
                                        closeProgress();
                                        // A result flagged as a login from another phone ends
                                        // handling here. Otherwise the server's description is
                                        // toasted whether or not the change succeeded.
                                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {    
                                            
                                            Response response = Response.parse(result);
                                            
                                            toast(response.getRespDesc());
                                            
                                            // On failure the screen stays open with the fields
                                            // intact, so the user can correct them and retry.
                                            if(response.isSuccess()){      
                                                finish();
                                            }
                                        }
                                    }
                                    
                                    @Override
                                    public void error(Exception ex, Object id) {
                                        
                                        closeProgress();
                                        // Transport failures show only a generic network toast and
                                        // leave the screen open.
                                        App.toastNetworkError();
                                    }
                                }));
    }
    
    @Override
    protected void backKeyCallBack() {
        finish();
    }
    
    /**
     * Builds the launch intent from whichever activity App currently reports, so callers need no
     * context of their own.
     */
    public static Intent createIntent(){
        Intent intent = new Intent(App.getCurrentActivity(), ChangePasswordActivity.class);
        return intent;
    }
}
