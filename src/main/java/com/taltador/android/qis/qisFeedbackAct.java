/*
 * Collects free-text feedback and sends it to the server together with a short device description.
 * onCreate loads the layout, wires the Done button to submitFeedback, and makes the bar's back
 * button hide the keyboard before closing the screen. submitFeedback turns away empty text with a
 * toast. Otherwise it shows a progress dialog and hands the reportFeedback call to addOperation.
 * When a reply arrives that is not a login-elsewhere case, the server's message is toasted and the
 * screen closes only if the reply reports success; a network error toasts and leaves the typed
 * text in place.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.more.R;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class qisFeedbackAct extends AppActivity {

    // feedback type
    private static final String FEEDBACK_TYPE_APP = "app";

    /**
     * The proxy is created once per activity instance, and each reportFeedback call on it returns
     * a value that is passed to addOperation.
     */
    private MoreService moreService = RESTfulClient.getInstance().getClientProxy(
            MoreService.class);

    private EditText etFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_feedback);

        initView();
        initActionBar();
    }

    private void initView() {
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                backKeyCallBack();
            }
        });
    }

    private void submitFeedback() {
        // The keyboard is hidden first, so both the empty-text path and the submit path run with
        // it closed.
        hideKeyboard();

        String content = etFeedback.getText().toString();
        // The model, OS release and app version name are joined with commas, for example
        // "X1,13,2.0".
        String mobileInfo = Build.MODEL + "," + Build.VERSION.RELEASE + ","
                + ServerConfig.getVersionName(this);

        if (StringTools.isEmpty(content)) {
            toast(getString(R.string.alertFeedbackEmpty));
        } else {
            // report feedback
            showWaitingProgress();
            addOperation(moreService.reportFeedback(mobileInfo, content, new AsyncCallback() {
                @Override
                public void success(Object object, Object loader) {
                    closeProgress();
                    // When SsoCheckUtil reports a login on another phone, nothing more happens
                    // here; the progress dialog has already been closed.
                    if (!SsoCheckUtil.isLoginOtherPhone(object)) {
                        Response response = Response.parse(object);
                        toast(response.getRespDesc());
                        // On failure the activity stays open with the text intact, so the user can
                        // send it again.
                        if (response.isSuccess()) {
                            finish();
                        }
                    }
                }

                @Override
                public void error(Exception ex, Object loader) {
                    closeProgress();
                    App.toastNetworkError();
                }
            }));
        }
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * Builds an explicit intent from App.getCurrentActivity(); the caller starts it.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), qisFeedbackAct.class);
        return intent;
    }

}
