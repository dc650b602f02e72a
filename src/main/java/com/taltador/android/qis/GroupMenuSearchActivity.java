/*
 * Searches one store's menu by keyword and shows the results, page by page, in a pull-to-refresh
 * list grouped under category headers. loadData asks MenuService for either the first page or the
 * next one. On success, setPageEntries and getPinnedList turn the returned OrderVO rows into
 * header rows and item rows, and record where each header sits in mGroupNameList. Tapping a
 * header's group icon opens a popup that lists those groups, and picking one scrolls the list to
 * that header's recorded position. A search or a pull-down starts again from page one, while a
 * pull-up appends the next page.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.GroupMenuPinnedListItem;
import com.taltador.android.qis.vo.OrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.PinnedSectionListView;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshPinnedSectionListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

public class GroupMenuSearchActivity extends AppActivity {

    /**
     * Intent extra keys that createIntent writes and onCreate reads back, so the two must use the
     * same keys.
     */
    private static final String EXTRA_STORE_ID = "storeId";

    private static final String EXTRA_STORE_NAME = "storeName";

    private static final String EXTRA_SOURCE = "source";

    /**
     * Holds the paging state (page number and size) and the entry list that MyAdapter is built
     * over.
     */
    private Page<GroupMenuPinnedListItem> mPage = new Page<>();

    private PullToRefreshPinnedSectionListView lvPtrPs;
    private MyAdapter mAdapter;
    private MenuService menuService = RESTfulClient.getInstance().getClientProxy(MenuService.class);

    private View layoutEmpty;
    private TextView tvEmpty;
    private EditText etSearch;
    private String storeId;
    private String storeName;
    private int curSource;
    /**
     * The keyword of the current query; it is set only when page one is requested, so later pages
     * use it even if the search box has been edited since.
     */
    private String mKeyword;


    private PopupWindow chooseGroupWindow;
    private ListView lvChooseGroup;
    private SimpleListAdapter<GroupNameVO> mChooseGroupAdapter;//选择分组的adapter
    /**
     * One entry per header row, in list order, each with its absolute position in the entry list;
     * it is cleared only when a non-empty first page arrives, and MyAdapter uses its size to
     * decide whether headers show the group icon.
     */
    private List<GroupNameVO> mGroupNameList = new ArrayList<>();
    /**
     * Index into mGroupNameList of the header whose icon was last tapped; the popup puts its check
     * mark on that row.
     */
    private int curChoosedGroup;//当前选择组


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_menu_search);
        storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
        storeName = getIntent().getStringExtra(EXTRA_STORE_NAME);
        curSource = getIntent().getIntExtra(EXTRA_SOURCE, 1); //默认为1

        // initView has to run before initAdapter, because initAdapter attaches the adapter to
        // lvPtrPs, which initView looks up.
        initActionBar();
        initView();
        initAdapter();
    }

    private void initAdapter() {
        // The layout id is only passed to the ArrayAdapter constructor; getView inflates its own
        // row layouts.
        mAdapter = new MyAdapter(this, android.R.layout.simple_list_item_1, mPage.getEntries());
        lvPtrPs.setAdapter(mAdapter);
    }

    /**
     * Moves mPage to page one when isFirst is true and to the next page otherwise, then requests
     * that page and lets the callback merge the results into the list.
     */
    private void loadData(final boolean isFirst) {
        showWaitingProgress();
        if (isFirst) {
            mPage.firstPage();
        } else {
            mPage.nextPage();
        }
        // The keyword is read when page 1 is requested, so a pull-up keeps the same query.
        if (isFirst) {
            mKeyword = etSearch.getText().toString();
        }
        // The request carries storeId, mKeyword, curSource and mPage's current page number and
        // size; the other filter arguments are sent as empty strings.
        addOperation(menuService.getGroupMenuList(storeId, "", mKeyword, "", "", curSource, mPage.getPageNo(), mPage.getPageSize(), new AsyncCallback() {

            public void success(Object result, Object id) {
                closeProgress();
                // The pull gesture that started this load is finished before any early return.
                lvPtrPs.onRefreshComplete();
                // When this check returns true the result is dropped, and the list and paging mode
                // stay as they were.
                if (SsoCheckUtil.isLoginOtherPhone(result)) return;
                final Response response = Response.parse(result);
                try {
                    if (response.isSuccess()) {
                        List<OrderVO> orderList = OrderVO.parseAll(response);
                        // The entries must be updated before notifyDataSetChanged so that the
                        // adapter redraws the merged list.
                        setPageEntries(isFirst, orderList);
                        mAdapter.notifyDataSetChanged();
                        int totalPage = response.getTotalPage();
                        int current = response.getCurrentPage();
                        lvPtrPs.onRefreshComplete();
                        // Pull-up stays enabled only while pages remain; for example, page 2 of 3
                        // gives BOTH, and page 3 of 3 gives PULL_FROM_START, so no fourth page is
                        // requested.
                        lvPtrPs.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                        // The server's description is shown as the empty-list message only when
                        // nothing is loaded, because tvEmpty lives in the list's empty view.
                        if (mPage.getEntries().isEmpty()) {
                            tvEmpty.setText(response.getRespDesc());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing or merging the response is rethrown unchecked
                    // instead of being reported to the user.
                    throw new RuntimeException(e);
                }
            }

            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
                lvPtrPs.onRefreshComplete();
                // After a failed load only pull-down stays enabled, so the user can retry from
                // page one.
                lvPtrPs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }));
    }

    /**
     * A non-empty first page replaces all entries and the group list, and a non-empty later page
     * is appended after what is loaded. The later page starts from the last loaded entry's
     * category, so a category that runs across two pages gets no second header.
     */
    private void setPageEntries(boolean isFirst, List<OrderVO> orderList) {
        if (!orderList.isEmpty()) {
            if (isFirst) {
                mGroupNameList.clear();
                // Clearing before getPinnedList runs makes beforeLenght zero, so the recorded
                // group positions and group indexes both start at 0 for a new search.
                mPage.getEntries().clear();
                List<GroupMenuPinnedListItem> pinnedList = getPinnedList("", orderList);
                mPage.setEntries(pinnedList);
            } else {
                String sectionName = mPage.getEntries().get(mPage.getEntries().size() - 1).getCategoryName();
                List<GroupMenuPinnedListItem> pinnedList = getPinnedList(sectionName, orderList);
                mPage.addAllEntries(pinnedList);
            }
        } else if (isFirst) {
            // An empty first page clears every entry; an empty later page keeps what is loaded.
            mPage.getEntries().clear();
        }
    }

    /**
     * Walks orderList in order and inserts a header row whenever an item's category differs from
     * the previous one, starting from sectionName. Example: 10 entries are loaded and the last is
     * in category A, and the new page has categories A, A, B; the result is item, item, header B,
     * item, and header B gets groupPosition 3 + 10 - 1 = 12, its absolute index in the full list.
     */
    private List<GroupMenuPinnedListItem> getPinnedList(String sectionName, List<OrderVO> orderList) {
        List<GroupMenuPinnedListItem> pageList = new ArrayList<GroupMenuPinnedListItem>();
        int beforeLenght = mPage.getEntries().size();
        for (int i = 0; i < orderList.size(); i++) {
            OrderVO vo = orderList.get(i);
            //分组标题
            if (StringUtil.isEmpty(sectionName) || !sectionName.equals(vo.getCategoryName())) {
                sectionName = vo.getCategoryName();
                GroupMenuPinnedListItem sectionItem = new GroupMenuPinnedListItem();
                sectionItem.setSection(true);
                sectionItem.setCategoryName(vo.getCategoryName());
                // The header's group index is its entry's index in mGroupNameList, which is added
                // right after it, so the popup can mark that row.
                sectionItem.setGroupIndex(mGroupNameList.size());
                pageList.add(sectionItem);
                GroupNameVO gnVo = new GroupNameVO();
                gnVo.groupName = sectionName;
                gnVo.groupPosition = pageList.size() + beforeLenght - 1;
                mGroupNameList.add(gnVo);
            }
            pageList.add(switchToPinnedListItem(vo));
        }
        return pageList;
    }

    /**
     * Copies the fields shown in a menu row. Recommended means the flag equals 1. Pizza flow means
     * the order flow's text form is "2", and appending "" makes that comparison work for any value
     * type.
     */
    private GroupMenuPinnedListItem switchToPinnedListItem(OrderVO vo) {
        GroupMenuPinnedListItem item = new GroupMenuPinnedListItem();
        item.setSection(false);
        item.setCategoryName(vo.getCategoryName());
        item.setCategoryTimeName(vo.getCategoryTimeName());
        item.setDescription(vo.getDescription());
        item.setDiscountPrice(vo.getDiscountPrice());
        item.setDisplayPrice(vo.getDisplayPrice());
        item.setLogoUrl(vo.getLogoUrl());
        item.setIsEntree(vo.getIsEntree());
        item.setRecommended(vo.getIsRecommended() == 1);
        item.setName(vo.getName());
        item.setProductId(vo.getProductId());
        item.setOrderFlowPizza("2".equals(vo.getOrderFlow()+""));
        return item;
    }

    private void initView() {
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a fresh search; returning false leaves
                // the action to default handling as well.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    loadData(true);
                }
                return false;
            }
        });
        // The search button also starts again from page one and reads the current text.
        findImageButton(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击搜索按钮
                loadData(true);
            }
        });
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        lvPtrPs = (PullToRefreshPinnedSectionListView) findViewById(R.id.lvPtrPs);
        // The list shows layoutEmpty whenever its adapter has no rows.
        lvPtrPs.setEmptyView(layoutEmpty);
        // Pull-down reloads page one with the box's current text, and pull-up loads the next page
        // with the stored keyword.
        lvPtrPs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<PinnedSectionListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
                loadData(false);
            }
        });
    }


    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
        setBarTitle(getString(R.string.title_menu_seach));
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * The adapter is created once over mGroupNameList itself, so later changes to that list show
     * up without creating it again.
     */
    private void initChooseGroupAdapter() {
        if (mChooseGroupAdapter == null) {
            mChooseGroupAdapter = new SimpleListAdapter<GroupNameVO>(mGroupNameList, new ListViewCreator<GroupNameVO>() {
                @Override
                public View createView(final GroupNameVO entry, View convertView, final int position) {
                    if (convertView == null) {
                        convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_group_item, null);
                    }
                    TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
                    ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
                    tvGroupName.setText(entry.groupName);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseGroupWindow.dismiss();
                            // Scrolls straight to the chosen header using the absolute position
                            // recorded in getPinnedList.
                            lvPtrPs.getRefreshableView().setSelection(entry.groupPosition);
                        }
                    });
                    // Only the row whose position equals curChoosedGroup shows the check mark.
                    ivSelect.setVisibility(curChoosedGroup == position ? View.VISIBLE : View.GONE);
                    return convertView;
                }
            });
        }
    }

    // 分组列表
    private void showChooseGroupDialog(View v) {
        initChooseGroupAdapter();
        initChooseGroupPopWindow();
        chooseGroupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    /**
     * Inflates a fresh content view on each call but reuses one PopupWindow, so the list adapter
     * and background click handler are bound again every time.
     */
    private void initChooseGroupPopWindow() {
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_menu_list_no_button, null);
        if (chooseGroupWindow == null) {
            chooseGroupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        chooseGroupWindow.setContentView(contentView);
        lvChooseGroup = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lvChooseGroup.setAdapter(mChooseGroupAdapter);

        // Tapping the background view inside the popup closes it.
        contentView.findViewById(R.id.vBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseGroupWindow.dismiss();
            }
        });

        chooseGroupWindow.setFocusable(true);
        chooseGroupWindow.setTouchable(true);
        chooseGroupWindow.setOutsideTouchable(true);
        chooseGroupWindow.getContentView().setFocusableInTouchMode(true);
        chooseGroupWindow.getContentView().setFocusable(true);
        // A background drawable, even one made without a bitmap, together with outside touch, lets
        // a tap outside the window dismiss it.
        chooseGroupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        chooseGroupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public static Intent createIntent(String storeId, String storeName, int source) {
        // The Intent is built with the current activity as its context, so some activity must be
        // current when this is called.
        Intent intent = new Intent(App.getCurrentActivity(), GroupMenuSearchActivity.class);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        intent.putExtra(EXTRA_STORE_NAME, storeName);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    /**
     * One per header row; groupPosition is the header's absolute index in the entry list, which is
     * used to scroll to it.
     */
    class GroupNameVO {
        String groupName;
        boolean isSelect;
        int groupPosition;//列表的位置
    }


    /**
     * Shows header rows and menu item rows from mPage's entries, and reports view type 1 to the
     * pinned list as the pinned type.
     */
    class MyAdapter extends ArrayAdapter<GroupMenuPinnedListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

        public MyAdapter(Context context, int textViewResourceId, List<GroupMenuPinnedListItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, which must cover every value that getViewType returns for an item.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            GroupMenuPinnedListItem item = getItem(position);
            return item.getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every row and convertView is ignored, so no row keeps
            // state from a recycled view.
            final GroupMenuPinnedListItem item = getItem(position);

            View view;
            if (item.isSection()) {
                view = App.getLayoutInflater().inflate(R.layout.adapter_group_menu_section, null);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvSection);
                ImageView ivGroupIcon = (ImageView) view.findViewById(R.id.ivGroupIcon);
                //只有一个分组时不需要显示
                if (mGroupNameList != null && mGroupNameList.size() > 1) {
                    ivGroupIcon.setVisibility(View.VISIBLE);
                    ivGroupIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tapped header's group index is stored before the popup opens so
                            // that the popup can mark it.
                            curChoosedGroup = item.getGroupIndex();
                            showChooseGroupDialog(v);
                        }
                    });
                } else {
                    ivGroupIcon.setVisibility(View.GONE);
                }
                tvTitle.setText(item.getCategoryName());
            } else {
                view = App.getLayoutInflater().inflate(R.layout.adapter_menu, null);
                ImageView ivLogo = (ImageView) view.findViewById(R.id.ivMenuLogo);
                ImageView ivRecommended = (ImageView) view.findViewById(R.id.ivRecommended);
                TextView tvMenuName = (TextView) view.findViewById(R.id.tvMenuName);
                TextView tvMenuPrice = (TextView) view.findViewById(R.id.tvMenuPrice); //特价
                TextView tvDiscountPrice = (TextView) view.findViewById(R.id.tvDiscountPrice); // 原价
                ImageView imgOnsale = (ImageView) view.findViewById(R.id.imvMenuOnsale);
                Button btnFoodType = (Button) view.findViewById(R.id.imvcFoodType);
                View vDiv = view.findViewById(R.id.vDiv);
                vDiv.setVisibility(View.GONE);
                RelativeLayout relDiscount = (RelativeLayout) view.findViewById(R.id.relDiscountPrice);


                loadImage(item.getLogoUrl(), ivLogo);
                tvMenuName.setText(item.getName());
                // With a discount price, the main price shows the discounted amount and the second
                // price view shows the display price, with the on-sale markers visible. Without
                // one, only the display price is shown.
                if (!StringUtil.isEmpty(item.getDiscountPrice())) {
                    tvDiscountPrice.setText(item.getDisplayPrice());
                    tvMenuPrice.setText(item.getDiscountPrice());
                    imgOnsale.setVisibility(View.VISIBLE);
                    relDiscount.setVisibility(View.VISIBLE);
                } else {
                    tvDiscountPrice.setText("");
                    tvMenuPrice.setText(item.getDisplayPrice());
                    imgOnsale.setVisibility(View.GONE);
                    relDiscount.setVisibility(View.GONE);
                }
                ivRecommended.setVisibility(item.isRecommended() ? View.VISIBLE : View.GONE);
                // The meal-time label button appears only when the item has a non-empty label.
                if (StringTools.isEmpty(item.getCategoryTimeName())) {
                    btnFoodType.setVisibility(View.GONE);
                } else {
                    btnFoodType.setVisibility(View.VISIBLE);
                    btnFoodType.setText(item.getCategoryTimeName());
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Items on the pizza order flow open the pizza detail screen; all other
                        // items open the regular menu details.
                        if (item.isOrderFlowPizza()) {
                            OrderNavigator.goToPizzaMenuDetailsActivity(item.getProductId(), "");
                        } else {
                            OrderNavigator.goToMenuDetailsActivity(item.getProductId(), false);
                        }
                    }
                });
            }
            return view;
        }
    }
}
