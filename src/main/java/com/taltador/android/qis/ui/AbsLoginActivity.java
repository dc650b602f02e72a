package com.taltador.android.qis.ui;

import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.vo.UserVO;

/**
 * base of login activity 
 *
 */
public abstract class AbsLoginActivity extends AppActivity 
{
	/**
	 * init cached data
	 * @param user logged in user
	 */
	protected void handlerCache(UserVO user)
	{
		//init session
		SessionManager.getInstance(getApplicationContext()).init(user, getApplicationContext());
	}
	
}
