/*
 * Collects an email, checks it locally and sends a password reset request through a REST client
 * proxy. Tapping Done runs checkValid, which either toasts an alert and refocuses the field or
 * calls forgotPwd. forgotPwd shows a progress indicator and queues the asynchronous request; the
 * reply closes the progress, toasts the server's description and closes the screen only on
 * success.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

/**
 * forgot password
 *
 */
public class ForgotPasswordActivity extends AppActivity 
{
	private EditText etEmail;
	private Button btnDone;
	
	/**
	 * The proxy is created once per activity instance; its forgotPassword call returns an
	 * operation that addOperation queues.
	 */
	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		initActionBar();
		initView();
	}
	
	/**
	 * init action bar
	 */
	private void initActionBar()
	{
		// navigator back listener
		setBarBackOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				backKeyCallBack();
			}
		});
	}
	
	/**
	 * init view
	 */
	private void initView()
	{
		etEmail = (EditText) findViewById(R.id.etEmail);
		btnDone = (Button) findViewById(R.id.btnDone);
		
		// done button click
		btnDone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				checkValid();
			}
		});
	}
	
	/**
	 * check email valid
	 */
	private void checkValid()
	{
		// get email
		String email = etEmail.getText().toString();
		
		// The empty check runs first, so a blank field gets the empty alert rather than the format
		// alert.
		if(StringTools.isEmpty(email)) 
		{
			// email is empty
			toastShort(getString(R.string.alertEmpty, "Email"));
			etEmail.requestFocus();
		}
		else if(StringTools.isEmail(email) == false)
		{
			// email valid failed
			toastShort(getString(R.string.alertEmail));
			etEmail.requestFocus();
		} 
		else
		{
			forgotPwd(email);
		}
	}
	
	/**
	 * forgot password
	 * @param email account
	 */
	private void forgotPwd(String email)
	{
		// show progress
		showProgress("Loading");
		
		//add operation to operation queue
		addOperation(userService.forgotPassword(email, new AsyncCallback() 
		{
			@Override
			public void success(Object result, Object id) 
			{
				// The progress is closed in both callbacks so it never stays on screen after a
				// reply or an error.
				closeProgress();
				
				// parse result
				Response resp = Response.parse(result);
				
				// show message
				toast(resp.getRespDesc());
				
				// success treatment
				if (resp.isSuccess()) 
				{
					// On failure the screen stays open so the user can correct the address; the
					// message is shown either way.
					finish();
				}
				
			}
			
			@Override
			public void error(Exception ex, Object id) 
			{
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}
	
	/**
	 * back key call back
	 */
	@Override
	protected void backKeyCallBack() 
	{
		finish();
	}
	
	/**
	 * create a intent
	 * @return intent instance
	 */
	public static Intent createIntent()
	{
		// The intent is built from App.getCurrentActivity() rather than a context passed by the
		// caller.
		Intent intent = new Intent(App.getCurrentActivity(), ForgotPasswordActivity.class);
		return intent;
	}

}
