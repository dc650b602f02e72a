/*
 * Searches one store's menu by keyword and lists the matches in a paged, pull-to-refresh list,
 * where tapping a row opens that item's details. Store id, name and source are read from intent
 * extras written by createIntent. onCreate only binds views and the adapter; nothing is requested
 * until the user submits a search through the keyboard action or the search button. Both of those
 * call reload, which resets the page and fetches page 1. Pull-up calls refreshHistoryDate, which
 * fetches the next page with the saved keyword, and the loadData callback replaces, appends or
 * clears the shared page's entries.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.OrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.List;

import net.minidev.json.JSONObject;

public class OrderMenuSearchActivity extends AppActivity {

    /**
     * Shared paging state: loadData reads its page number and size, and the adapter is built over
     * its entry list.
     */
    private Page<OrderVO> page = new Page<OrderVO>();
    private MenuService service = RESTfulClient.getInstance().getClientProxy(
            MenuService.class);
    private PullToRefreshListView menuCategoryListView;

    private final static String EXTRA_MENU_CATEGORY = "extra_menu_category";

    private SimpleListAdapter<OrderVO> adapter;
    private String storeId;
    private String storeName;
    /**
     * Defaults to 1 when the launching intent has no source extra; it is forwarded with every menu
     * request.
     */
    private int curSource = 1;
    /**
     * Keyword of the search on screen. It is captured only when page 1 is requested, so later
     * pages use it even if the field has since been edited.
     */
    private String mKeyword;
    private TextView tvEmpty;
    private View layoutEmpty;
    private Drawable icoClose;
    private Drawable icoSearch;
    private EditText etSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_menu_search_list);
        // These extra keys must match those written by createIntent.
        storeId = getIntent().getStringExtra("extra_store_id");
        storeName = getIntent()
                .getStringExtra("extra_store_name");
        curSource = getIntent().getIntExtra("extra_source",
                1);
        initActionBar();
        initView();
        // No data is loaded here; the list stays empty until a search is submitted.
        initAdapter();
    }

    private void initView() {

        menuCategoryListView = (PullToRefreshListView) findViewById(R.id.menu_list_view);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
        icoSearch = ResourceImageUtil.getFromResource(getResources(), R.drawable.icon_search);
        
        etSearch = (EditText)findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action starts a search. Returning false leaves the editor
				// action unconsumed, so default handling still follows.
				if (EditorInfo.IME_ACTION_SEARCH==actionId)
					reload();
				return false;
			}
        });
        
        etSearch.addTextChangedListener(twClearSearch);
        
        findImageButton(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reload();
			}
		});
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<OrderVO>(page.getEntries(),
                new ListViewCreator<OrderVO>() {

                    @Override
                    public View createView(final OrderVO entry,
                            View convertView, int position) {

                        // Only a null convertView is inflated; child views are looked up again on
                        // each bind, so recycled rows are fully rebound.
                        if (convertView == null) {
                            convertView = App.getLayoutInflater().inflate(
                                    R.layout.adapter_menu, null);
                        }

                        ImageView ivLogo = (ImageView) convertView
                                .findViewById(R.id.ivMenuLogo);
                        TextView tvMenuName = (TextView) convertView
                                .findViewById(R.id.tvMenuName);
                        TextView tvMenuPrice = (TextView) convertView
                                .findViewById(R.id.tvMenuPrice);
                        TextView tvDiscountPrice = (TextView) convertView.findViewById(R.id.tvDiscountPrice);
                        ImageView imgOnsale = (ImageView) convertView.findViewById(R.id.imvMenuOnsale);
                        
                        Button btnType = (Button) convertView.findViewById(R.id.imvcFoodType);
                        
                        RelativeLayout relDiscount = (RelativeLayout) convertView.findViewById(R.id.relDiscountPrice);
                        
                        loadImage(entry.getLogoUrl(), ivLogo);
                        
                        tvMenuName.setText(entry.getName());
                        tvMenuPrice.setText(entry.getDisplayPrice());
                        
                        // With a discount price, the text, the on-sale badge and the discount
                        // block are all shown. Without one, all three are cleared or hidden, so a
                        // recycled row never keeps a previous item's discount.
                        if (!StringUtil.isEmpty(entry.getDiscountPrice())) {
                        	tvDiscountPrice.setText(entry.getDiscountPrice());
                        	imgOnsale.setVisibility(View.VISIBLE);
                        	relDiscount.setVisibility(View.VISIBLE);
                        } else {
                        	tvDiscountPrice.setText("");
                        	imgOnsale.setVisibility(View.GONE);
                        	relDiscount.setVisibility(View.GONE);
                        }
                        
                        btnType.setText(entry.getCategoryTimeName());

                        // The category-time button is hidden when its name is empty, even though
                        // its text has already been set above.
                        if (StringTools.isEmpty(entry.getCategoryTimeName())) {
                            btnType.setVisibility(View.GONE);
                        } else {
                            btnType.setVisibility(View.VISIBLE);
                        }
                            
                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                OrderNavigator.goToMenuDetailsActivity(entry.getProductId(), false);
                            }
                        });
                        
                        
                        return convertView;
                    }
                });
        menuCategoryListView.setAdapter(adapter);
        // layoutEmpty, not tvEmpty, is the list's empty view; tvEmpty only receives the server's
        // description text.
        menuCategoryListView.setEmptyView(layoutEmpty);
        // Pull-down repeats the search from page 1; pull-up appends the next page of the same
        // query.
        menuCategoryListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        reload();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        refreshHistoryDate();
                    }
                });
    }

    /**
     * Resets to the first page and loads with isFirst true, which also re-reads the keyword from
     * the search field.
     */
    private void reload() {
        page.firstPage();
        loadData(true);
    }

    /**
     * Advances the page before loading. A failed load calls prevPage, so the next pull-up retries
     * the same page.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        loadData(false);
    }

    /**
     * The keyword is read from the field when page 1 is requested, so a pull-up keeps the same
     * query. The other filter arguments go out as empty strings.
     */
    private void loadData(final boolean isFirst) {
        showProgress("Loading data");
        if (isFirst) {
            mKeyword = etSearch.getText().toString();
        }
        // Besides the store id and keyword, the request sends the source and the page number and
        // size read from page just after firstPage or nextPage moved it.
        addOperation(service.getGroupMenuList(storeId, "", mKeyword, "", "", 
                curSource, page.getPageNo(), page.getPageSize(), new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the login check reports the account is active elsewhere, the refresh
                // indicator is stopped and nothing is parsed or changed.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    refreshCompleted(isFirst);
                    return;
                }
                Response response = Response.parse(result);
                try {
                    if (response.isSuccess()) {
                        JSONObject object = (JSONObject) result;
                        List<OrderVO> results = OrderVO.parseAll(response);
                        // An empty first page clears the list; an empty later page keeps what is
                        // loaded. Either shows the server's description through the empty view.
                        if (!results.isEmpty()) {
                            if (isFirst) {
                                page.setEntries(results);
                            } else {
                                page.addAllEntries(results);
                            }
                        } else {
                        	if (isFirst) {
                        		page.getEntries().clear();
                        	}
                        	tvEmpty.setText(response.getRespDesc());
                        }
                        // Notified after both branches, so a first page that came back empty also
                        // clears the visible rows.
                        adapter.notifyDataSetChanged();
                        int totalPage = response.getTotalPage();
                        int current = response.getCurrentPage();
                        menuCategoryListView.onRefreshComplete();
                        // Pull-up stays available only while current is below totalPage. For
                        // example, page 1 of 4 gives Mode.BOTH, and page 4 of 4 gives
                        // PULL_FROM_START.
                        menuCategoryListView.setMode(current >= totalPage
                                ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                    } else {
                        // A failed response undoes only a later page's advance; the first page
                        // stays at its reset value.
                        if (!isFirst) {
                            page.prevPage();
                        }
                        refreshCompleted(isFirst);
                        toast(response.getRespDesc());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // On a network error the page advance is undone before the user is notified and
                // the refresh indicator is stopped.
                if (!isFirst) {
                    page.prevPage();
                }
                App.toastNetworkError();
                refreshCompleted(isFirst);
            }
        }));

    }

    /**
     * Stops the pull-to-refresh indicator if the list view has been bound; the argument does not
     * affect what it does.
     */
    private void refreshCompleted(boolean hasMore) {
        if (menuCategoryListView != null) {
            menuCategoryListView.onRefreshComplete();
        }
    }
    
    private TextWatcher twClearSearch = new TextWatcher() {
		private boolean isNull = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable edt) {
		}

	};

    private void initActionBar() {
        this.setBarBackOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
        // Besides the back button, the action bar shows the menu-search title from resources.
        this.setBarTitle(this.getString(R.string.title_menu_seach));
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Packs the store id, store name and source under the keys that onCreate reads back, using the
     * current activity as context.
     */
    public static Intent createIntent(String storeId, String storeName,
            int source) {
        Intent intent = new Intent(App.getCurrentActivity(),
                OrderMenuSearchActivity.class);
        intent.putExtra("extra_store_id", storeId);
        intent.putExtra("extra_store_name", storeName);
        intent.putExtra("extra_source", source);
        return intent;
    }
}
