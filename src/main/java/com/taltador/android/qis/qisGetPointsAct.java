/*
 * Lets the user turn game coins into points. The balance is loaded once, on the first onResume,
 * through getPoints. On success initData stores the GameCoinVO, fills the balance and rate labels,
 * and attaches a TextWatcher that shows floor(coins / rate) as the user types and caps the input
 * at the balance. Convert runs checkConvert's checks and then convert, which calls exchangePoints.
 * A successful exchange saves the returned point total into the session and calls initData again
 * with the new VO. onActivityResult requests bonus points after favourite stores are added or an
 * e-mail share returns RESULT_OK.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.rewards.R;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.GameCoinVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

public class qisGetPointsAct extends AppActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply under this code requests the
     * "store" points.
     */
    public static final int REQUEST_ADD_FAV_STORES = 73;

    private RewardsService rewardsService = RESTfulClient.getInstance().getClientProxy(
            RewardsService.class);

    /**
     * Stays true until the first onResume, so loadData runs once per activity instance and not on
     * every return from another screen.
     */
    private boolean isInit = true;

    /**
     * Null until the first successful load. changeCoin and checkConvert read it, but the watcher
     * and the Convert listener are attached only in initData, so neither runs before it is set.
     */
    private GameCoinVO mCoinVO;

    /**
     * Kept so initData can remove the previous watcher before adding a new one; otherwise each
     * successful conversion would stack one more watcher on the field.
     */
    private TextWatcher mFromCoinWatcher;

    private TextView tvHaveCoins;
    private TextView tvCoinsRate;
    private TextView etToCoin;
    private EditText etFromCoin;
    private Button btnConvert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_get_points);

        initActionBar();
        initView();
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    private void initView() {
        tvHaveCoins = (TextView) findViewById(R.id.tvHaveCoins);
        tvCoinsRate = (TextView) findViewById(R.id.tvCoinsRate);
        etToCoin = (TextView) findViewById(R.id.etToCoin);
        etFromCoin = (EditText) findViewById(R.id.etFromCoin);
        btnConvert = (Button) findViewById(R.id.btnConvert);

        // Lets a long result scroll inside the TextView.
        etToCoin.setMovementMethod(ScrollingMovementMethod.getInstance());

        // store type 1 hides the favorite store entry
        View vDiv = findViewById(R.id.vDiv);
        View linAddFavoriteStore = findViewById(R.id.linAddFavoriteStore);
        if (1 == ServerConfig.STORE_TYPE) {
            vDiv.setVisibility(View.GONE);
            linAddFavoriteStore.setVisibility(View.GONE);
        } else {
            vDiv.setVisibility(View.VISIBLE);
            linAddFavoriteStore.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        showWaitingProgress();
        addOperation(rewardsService.getPoints(new AsyncCallback() {
            @Override
            public void success(Object object, Object loader) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(object)) {
                    // On a failed reply the server's description is toasted and the labels are
                    // left as they were.
                    GameCoinVO coin = GameCoinVO.parseGameCoin(object);
                    if (coin.isSuccess()) {
                        initData(coin);
                    } else {
                        toast(coin.getRespDesc());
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

    private void initData(GameCoinVO coin) {
        mCoinVO = coin;
        // The tvHaveGameCoins string is formatted with the point count and rendered as HTML.
        tvHaveCoins.setText(Html.fromHtml(getString(R.string.tvHaveGameCoins,
                mCoinVO.getGamePoints())));
        tvCoinsRate.setText(getString(R.string.tvCoinsRate, mCoinVO.getExchangeRate()));

        etFromCoin.removeTextChangedListener(mFromCoinWatcher);
        mFromCoinWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeCoin(s.toString());
            }
        };
        etFromCoin.addTextChangedListener(mFromCoinWatcher);
        etFromCoin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the keyboard action to its default handling.
                return false;
            }
        });
        // The Convert listener is attached only here, once data has loaded.
        btnConvert.setOnClickListener(this);
    }

    private void changeCoin(String changeCoin) {
        int rate = mCoinVO.getExchangeRate();

        int coin = getCoin(changeCoin);
        // Example: rate 100 and input "250" give 250 / 100 = 2.5, floored to 2.
        int toCoin = (int) Math.floor((double) coin / rate);
        // Example: balance 300 and input "500". The field is reset to "300", the cursor moves to
        // the end, and the result is floor(300 / 100) = 3. The setText call fires afterTextChanged
        // again with "300", which is not above the balance, so it only recomputes 3 and does not
        // loop.
        if (coin > mCoinVO.getGamePoints()) {
            etFromCoin.setText(Integer.toString(mCoinVO.getGamePoints()));
            etFromCoin.setSelection(etFromCoin.getText().length());
            toCoin = (int) Math.floor((double) mCoinVO.getGamePoints() / rate);
            etToCoin.setText(Integer.toString(toCoin));
        } else {
            etToCoin.setText(Integer.toString(toCoin));
        }
    }

    /**
     * Empty, non-numeric or out-of-range text becomes 0 ("" and "12a" both give 0), while "-5"
     * parses to -5.
     */
    private int getCoin(String important) {
        int i = 0;

        try {
            i = Integer.parseInt(important);
        } catch (NumberFormatException e) {
        }

        return i;
    }

    /**
     * The checks run in order: empty, not positive, below the rate, above the balance. With rate
     * 100 and balance 300: "abc" parses to 0 and is invalid, "50" is too small, "400" is too
     * large, and "250" calls convert(250).
     */
    private void checkConvert() {
        hideKeyboard();
        String coin = etFromCoin.getText().toString();
        if (StringTools.isEmpty(coin)) {
            toast(getString(R.string.alertCoinsEmpty));
            etFromCoin.requestFocus();
            return;
        }

        int coins = getCoin(coin);
        // Text that does not parse also ends up here, because getCoin maps it to 0.
        if (coins <= 0) {
            toast(getString(R.string.alertCoinsInvalid));
            etFromCoin.requestFocus();
            return;
        }

        if (coins < mCoinVO.getExchangeRate()) {
            toast(getString(R.string.alertCoinsSmall));
            etFromCoin.requestFocus();
            return;
        }

        if (coins > mCoinVO.getGamePoints()) {
            toast(getString(R.string.alertCoinsLarge));
            etFromCoin.requestFocus();
            return;
        }

        convert(coins);
    }

    private void convert(int coins) {
        showWaitingProgress();
        addOperation(rewardsService.exchangePoints(coins, new AsyncCallback() {
            @Override
            public void success(Object object, Object loader) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(object)) {
                    GameCoinVO coin = GameCoinVO.parseGameCoin(object);
                    if (coin.isSuccess()) {
                        // The returned point total is written into the session and saved before
                        // the screen is refreshed from the new VO.
                        SessionManager.getInstance(qisGetPointsAct.this).setPoints(coin.getPoints());
                        SessionManager.getInstance(qisGetPointsAct.this).save(
                                qisGetPointsAct.this);
                        initData(coin);
                    }
                    // The server's description is toasted whether or not the exchange succeeded.
                    toast(coin.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object loader) {
                closeProgress();
                App.toastNetworkError();
            }
        }));
    }

    public void onTwitterShare(View v) {
        twitterShareApp();
    }

    public void onFbShare(View v) {
        shareFacebookDirect();
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ADD_FAV_STORES:
                // Only RESULT_OK requests points; cancelled results are ignored.
                if (RESULT_OK == resultCode)
                    requestAddPoint("store");
                break;

            // The e-mail share with RESULT_OK requests the "app" points.
            case REQUEST_CODE_SHARE_EMAIL:
                if (RESULT_OK == resultCode)
                    requestAddPoint("app");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isInit) {
            loadData();
            // The flag is cleared after the first load, so later resumes show the cached data.
            isInit = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Convert button is routed through this listener.
        if (v.getId() == R.id.btnConvert) {
            checkConvert();
        }

    }

    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), qisGetPointsAct.class);
        return intent;
    }
}
