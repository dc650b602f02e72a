/*
 * Screen that lists stores from a paged remote query and returns the tapped store to its caller as
 * an activity result. onCreate reads location, zipcode and type from the launching intent, wires
 * up the views, adapter and search field, then loads page one. Every load goes through search(),
 * which calls the store service with the page number held in the shared Page object. reload()
 * rewinds to the first page and replaces the list, while a pull-up advances the page and appends.
 * Failed loads and empty appended pages step the page number back.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.more.R;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisSurveyStoresAct extends AppActivity {
    /**
     * Intent keys written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_LATLNG = "extra_latlng";
    private static final String EXTRA_ZIPCODE = "extra_zipcode";
    private static final String EXTRA_ALL = "extra_all";
    public static final int REQUEST_CODE_COUPON_STORES = 3001;
    /**
     * Key under which the chosen StoreVO is put into the result intent.
     */
    public static final String EXTRA_STORE = "extra_store";
    /** head search */
    private EditText etSearch;
    private Drawable icoClose;
    private String mKeyword;
    /** content */
    private PullToRefreshListView lvStores;
    private TextView tvEmpty;
    private SimpleListAdapter<StoreVO> adapter;
    /**
     * Paging state shared by every load: the page number sent to the service and the entry list
     * handed to the adapter when it is built.
     */
    private Page<StoreVO> page = new Page<StoreVO>();
    /**
     * Proxy whose calls take an AsyncCallback; their return value is passed to addOperation.
     */
    private MoreService moreService = RESTfulClient.getInstance().getClientProxy(MoreService.class);
    /** Internal */
    private String latlng, zipcode, type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_survey_stores);
        // An absent extra yields null, which is passed unchanged to the service call.
        latlng = getIntent().getStringExtra(EXTRA_LATLNG);
        zipcode = getIntent().getStringExtra(EXTRA_ZIPCODE);
        type = getIntent().getStringExtra(EXTRA_ALL);
        initActionBar();
        initView();
        initAdapter();
        initSearchButton();
        // true makes the first load capture the keyword and fill the list from scratch.
        search(true);
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);
        // Loaded once; its intrinsic width defines the tap area in initSearchButton, and
        // twClearSearch shows or hides it.
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_survey_store_item, null);
                }
                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                tvStoreName.setText(entry.getName());
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                // The listener is set on each bind so that it captures this row's entry. Tapping
                // returns the entry with RESULT_OK and closes the screen; putExtra requires
                // StoreVO to be Serializable or Parcelable.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_STORE, entry);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        // Shown while the adapter has no rows; its text is set from the server message when a
        // result is empty.
        lvStores.setEmptyView(tvEmpty);
        // Pull-down restarts from page one with the current text, while pull-up fetches the next
        // page and appends it.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                reload();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshHistoryDate();
            }
        });

        // The search button acts like pull-down: it loads page one with whatever is in the field.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    private void initSearchButton() {
        // The left padding is used as the right inset. For example, with width 600, padding 20 and
        // an icon 40 wide, taps at x of 540 or more count as hitting the icon.
        final int padding = etSearch.getPaddingLeft();
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // a tap on the clear icon empties the field without opening the keyboard
                        if (null != icoClose && x >= v.getWidth() - padding - icoClose.getIntrinsicWidth()
                                && !TextUtils.isEmpty(etSearch.getText())) {
                            etSearch.setText("");
                            // The field still receives this down event, but only while its input
                            // type is TYPE_NULL; the saved type is restored straight after.
                            int cacheInputType = etSearch.getInputType();
                            etSearch.setInputType(InputType.TYPE_NULL);
                            etSearch.onTouchEvent(event);
                            etSearch.setInputType(cacheInputType);
                            consumed = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                }
                // Returning true for a clear tap keeps the event from being handled again; other
                // touches go through normal handling.
                return consumed;
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's default handling of the action in place.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    reload();
                }
                return false;
            }
        });

        etSearch.addTextChangedListener(twClearSearch);
    }

    /**
     * Keeps the clear icon in step with the field's content. isNull is true while the icon is
     * shown, so the drawable is set only on the change from empty to non-empty, not on every
     * keystroke.
     */
    private TextWatcher twClearSearch = new TextWatcher() {
        private boolean isNull = false;

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // Example: typing "a" sets the icon, "ab" skips the call, and deleting everything
            // removes the icon and resets the flag.
            if (!TextUtils.isEmpty(s)) {
                if (!isNull) {
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, icoClose, null);
                    isNull = true;
                }
            } else {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                isNull = false;
            }
        }
    };


    private void reload() {
        // The page number is reset before the request, and search(true) then replaces the list.
        page.firstPage();
        search(true);

    }

    private void refreshHistoryDate() {
        // The page number advances before the request; search() steps it back if that page fails
        // or comes back empty.
        page.nextPage();
        search(false);
    }


    /**
     * Requests page.getPageNo() with a page size of 15. isClear chooses between replacing and
     * appending, and decides whether the keyword is read again.
     */
    private void search(final boolean isClear) {
        hideKeyboard();
        // The keyword is read when page 1 is requested, so a pull-up keeps the same query.
        if (isClear) {
            mKeyword = etSearch.getText().toString();
        }
        showProgress("Loading data");
        addOperation(moreService.allStoreList(latlng, zipcode, page.getPageNo(), 15, type, mKeyword, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // A session taken over on another phone stops handling here, leaving the page
                // number and the list as they are.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                boolean hasMore = true;
                if (response.isSuccess()) {
                    List<StoreVO> events = StoreVO.parseAll(response);
                    // An empty result means there are no more pages, so only pull-down stays
                    // enabled. The toast appears only past page one, while tvEmpty always gets the
                    // message. For an append, an empty page 3 steps the number back to 2 so the
                    // next pull-up asks for 3 again.
                    if (events.isEmpty()) {
                        hasMore = false;
                        lvStores.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (1 < page.getPageNo()) {
                            toast(response.getRespDesc());
                        }
                        tvEmpty.setText(response.getRespDesc());
                        if (!isClear) {
                            page.prevPage();
                        }
                    } else {
                        int current = response.getCurrentPage();
                        int totalPage = response.getTotalPage();
                        // Example: currentPage 2 of totalPage 2 is the last page, so pull-up is
                        // switched off; 1 of 3 keeps both directions.
                        if (current >= totalPage) {
                            hasMore = false;
                        }
                        lvStores.onRefreshComplete();
                        lvStores.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                    }
                    // This also runs for an empty result, so a reload that finds nothing clears
                    // the old rows.
                    updateList(isClear, events);
                } else {
                    // The service reported failure: the page number is stepped back, the server
                    // message is shown, and the list is left untouched.
                    page.prevPage();
                    toast(response.getRespDesc());
                }
                refreshCompleted(hasMore);
            }

            @Override
            public void error(Exception ex, Object id) {
                // Network error: the page number is stepped back in the same way and the list is
                // left unchanged.
                closeProgress();
                page.prevPage();
                App.toastNetworkError();
                refreshCompleted(isClear);
            }
        }));
    }

    private void updateList(boolean isClear, List<StoreVO> results) {
        // Replacing clears the current entries and sets the new results, while appending adds them
        // after the existing rows; either way the adapter is then told to redraw.
        if (isClear) {
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshCompleted(boolean hasMore) {
        // Ends the pull-to-refresh indicator after each handled response or error.
        lvStores.onRefreshComplete();
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // The action-bar back button ends the screen with RESULT_CANCELED and no store.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds the launch intent from the current activity; onCreate reads the three values back. A
     * caller started for a result receives the chosen store under EXTRA_STORE.
     */
    public static Intent createIntent(String latlng, String zipcode, String type) {
        Intent intent = new Intent(App.getCurrentActivity(), qisSurveyStoresAct.class);
        intent.putExtra(EXTRA_LATLNG, latlng);
        intent.putExtra(EXTRA_ZIPCODE, zipcode);
        intent.putExtra(EXTRA_ALL, type);
        return intent;
    }
}
