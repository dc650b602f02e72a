/*
 * Shows the user's loyalty QR code. onCreate calls loadBrandParam, binds the views and calls
 * loadData; a pull-to-refresh posts a message whose handler calls loadData again. loadData fetches
 * the code with getUserQrcode. When respCode is "0" it loads the image from codeUrl at a size
 * chosen by screen width, keeps favoriteId, shows any tip, and saves the image's file name in
 * shared preferences under the user id. On a network error it reads that saved name and loads the
 * file from CacheHouse.HOLE_IMAGE_PATH instead. Both callbacks first end the refresh animation and
 * close the progress dialog.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.CacheHouse;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.loyalty.R;
import com.taltador.android.qis.service.LoyaltyService;
import com.taltador.android.qis.utils.ImageSize;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.io.File;
import java.net.MalformedURLException;

import net.minidev.json.JSONObject;

public class qisLoyaltyAct extends AppActivity implements View.OnClickListener {
    private LoyaltyService mLoyaltyService = RESTfulClient.getInstance().getClientProxy(
            LoyaltyService.class);

    private ImageView mImvQr;
    /**
     * Set from favoriteId in each successful reply; it is "" when the key is absent.
     */
    private String favoriteId;
    private PullToRefreshScrollView svPtr;
    private TextView txtLoyaltyQRtip;
    private LinearLayout mTxtRQToast;

    /**
     * The Handler is built while the activity is constructed on the main thread, so handleMessage
     * runs loadData on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            loadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_loyalty);

        loadBrandParam();

        initView();
        initActionBar();

        loadData();
    }

    public void initView() {
        this.mImvQr = (ImageView) findViewById(R.id.imvLoyaltyQRCode);
        this.svPtr = (PullToRefreshScrollView) findViewById(R.id.svPtr);
        this.txtLoyaltyQRtip = (TextView) findViewById(R.id.txtLoyaltyQRtip);
        this.mTxtRQToast = (LinearLayout) findViewById(R.id.txtLoyaltyToast);
        findViewById(R.id.btnLoyaltyToastDel).setOnClickListener(this);
        this.svPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The message's what value is never checked; any message triggers a reload.
                handler.sendEmptyMessage(1);
            }
        });
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    private void loadData() {
        showWaitingProgress();
        addOperation(mLoyaltyService.getUserQrcode(new AsyncCallback() {
            public void success(Object object, Object loader) {
                // onRefreshComplete is called in both callbacks, so the pull header resets whether
                // the load came from a pull or from onCreate.
                svPtr.onRefreshComplete();
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(object)) {
                    JSONObject jObj = (JSONObject) object;
                    String errCode = getStringValue("respCode", jObj);
                    // getStringValue returns "" for a missing or null value, so a reply without
                    // respCode counts as a failure without throwing.
                    if (errCode.equals("0")) {
                        String imgUrl = getStringValue("codeUrl", jObj);
                        setBmtByScreenWidth(imgUrl);
                        qisLoyaltyAct.this.favoriteId = getStringValue("favoriteId", jObj);
                        String tip = getStringValue("tip", jObj);
                        if (!StringUtil.isEmpty(tip)) {
                            qisLoyaltyAct.this.txtLoyaltyQRtip.setText(tip);
                        }

                        // The text after the last slash is kept, so "a/b/c.png" gives "c.png";
                        // with no slash, lastIndexOf returns -1 and the whole string is kept.
                        String imageName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
                        // Only the file name is stored, keyed by user id; the error path reads it
                        // back to find the local copy.
                        SharedPreferencesUtils.getInstent(qisLoyaltyAct.this).setSP(
                                SessionManager.getInstance(qisLoyaltyAct.this).getUserId(),
                                imageName);
                    }
                }
            }

            public void error(Exception ex, Object loader) {
                svPtr.onRefreshComplete();
                closeProgress();
                App.toastNetworkError();
                String filename = SharedPreferencesUtils.getInstent(qisLoyaltyAct.this)
                        .getStringSP(SessionManager.getInstance(qisLoyaltyAct.this).getUserId());
                if (!StringUtil.isEmpty(filename)) {
                    // The cached file is turned into a file URL and sent through the same
                    // size-by-screen path as a remote URL.
                    File img = new File(CacheHouse.HOLE_IMAGE_PATH + filename);

                    try {
                        String imgUrl = img.toURL().toString();
                        setBmtByScreenWidth(imgUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

            }
        }));
    }

    // 根据屏幕宽给二维码image,设置位图图片
    private void setBmtByScreenWidth(String imgUrl) {
        // 获取屏幕的宽和高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ImageSize imageSize = null;
        // Width bands: above 720 gives 520, 541–720 gives 420, 501–540 gives 320, and 500 or less
        // gives 256. For example, 1080 gives 520 and 720 gives 420.
        if (dm.widthPixels > 720) {
            imageSize = new ImageSize(520, 520);
        } else if (dm.widthPixels <= 720 && dm.widthPixels > 540) {
            imageSize = new ImageSize(420, 420);
        } else if (dm.widthPixels <= 540 && dm.widthPixels > 500) {
            imageSize = new ImageSize(320, 320);
        } else {
            imageSize = new ImageSize(256, 256);
        }
        loadImageSimpleTarget(imgUrl, mImvQr, imageSize);
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * Returns "" when the key is missing or maps to null; otherwise returns the value's toString,
     * so numbers come back as text.
     */
    protected static String getStringValue(String key, JSONObject jObj) {
        if (jObj.containsKey(key)) {
            Object v = jObj.get(key);
            if (v != null) {
                return v.toString();
            }
        }
        return "";
    }

    /**
     * Returns 0 when the key is missing or maps to null; otherwise parses the value's toString as
     * an int.
     */
    protected static int getintValue(String key, JSONObject jObj) {
        if (jObj.containsKey(key)) {
            Object v = jObj.get(key);
            if (v != null) {
                return Integer.valueOf(v.toString()).intValue();
            }
        }
        return 0;
    }

    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), qisLoyaltyAct.class);
        return intent;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLoyaltyToastDel) {
            // The dismissal is saved as false under "loyaltyToast" and the banner is hidden at
            // once.
            SharedPreferencesUtils.getInstent(this).setBooleanSP("loyaltyToast", false);
            mTxtRQToast.setVisibility(View.GONE);
        }
    }

    public String getLocalImageUrl(String imgUrl) {

        // Uses the same last-slash rule as loadData, so the result matches the name stored in
        // preferences.
        String filename = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);

        // Returns HOLE_IMAGE_PATH followed by the image file name.
        return (CacheHouse.HOLE_IMAGE_PATH + filename);
    }

    /**
     * 图片处理 等比例缩放
     * 
     * @param bigimage
     *            原图
     * @param newHeight
     *            新图的高
     * @return 缩放后的图片, 原图为null时返回null
     */
    public static Bitmap tochange(Bitmap bigimage, int newHeight) {
        if (bigimage == null)
            return null;
        // 获得图片的宽高.
        int width = bigimage.getWidth();
        int height = bigimage.getHeight();
        // 计算缩放比例.
        float scaleHeight = ((float) newHeight) / height;
        float scaleWidth = 0;
        int newWidth = (int) (width * scaleHeight);
        scaleWidth = ((float) newWidth) / width;

        // 取得想要缩放的matrix参数.
        Matrix matrix = new Matrix();
        // Both axes are scaled by the height ratio, which keeps the aspect ratio; for example,
        // 400x200 with newHeight 100 gives a 0.5 scale and a 200x100 bitmap, filtered because the
        // last argument is true.
        matrix.postScale(scaleHeight, scaleHeight);
        // 得到新的图片.
        Bitmap bitmap = Bitmap.createBitmap(bigimage, 0, 0, width, height, matrix, true);
        return bitmap;
    }
}
