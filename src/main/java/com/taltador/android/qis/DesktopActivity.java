/*
 * Builds the app's home screen: a grid of menu tiles chosen from a comma-separated server list, a
 * swipeable picture banner loaded from a service, two header tab buttons and a first-run guide
 * overlay. onCreate wires the views, builds the grid, starts the banner request, posts a default
 * banner build and registers a broadcast receiver that onDestroy unregisters. Tiles and the left
 * tab that need sign-in launch it with request codes, and onActivityResult (also reached through
 * onTabActivityResult) maps each code back to the intended destination. Badge views are handed to
 * PageContainer, and NotifyHelper.refreshNotify updates their counts. The static menuKey map,
 * shared by all instances, turns menu names into HomeVo entries.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.adapter.DesktopAdapter;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.PageContainer;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.MeService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DefaultStoreVO;
import com.taltador.android.qis.vo.HomeVo;
import com.taltador.android.qis.vo.MenuPicVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.BadgeView;
import com.taltador.android.qis.widget.CircleFlowIndicator;
import com.taltador.android.qis.widget.ViewFlow;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.qisstartup.app.OnTabActivityResultListener;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONObject;

public class DesktopActivity extends AppActivity implements OnTabActivityResultListener, OnClickListener {

    /**
     * Boolean intent extra set by createIntent(boolean); when true and the session is logged in,
     * onCreate loads the user before showing the guide instead of showing it directly.
     */
    public static final String EXTRA_FIRST = "extra_first";
    private ShoppingService shoppingService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
    private GridView gvDesktop;
    /**
     * Grid entries of this activity instance. initAdapter clears it before refilling.
     */
    private final List<DesktopAdapter> items = new ArrayList<DesktopAdapter>();
    private SimpleListAdapter<DesktopAdapter> adapter;

    /**
     * These three flags stop createView from making a second badge for the same module, because
     * the grid can call createView again for a position and each call inflates a new view.
     */
    private boolean gridCouponBadgeAdded = false;
    private boolean gridNewsBadgeAdded = false;
    private boolean gridMoreBadgeAdded = false;

    /**
     * loadPic assigns a new list object here and then calls initPicAdapter, which builds a fresh
     * adapter around whatever list this field holds at that moment.
     */
    private List<MenuPicVO> menuPic = new ArrayList<MenuPicVO>();
    private SimpleListAdapter<MenuPicVO> picAdapter;
    private ViewFlow viewFlow;
    private TextView txtCityStadiumPicInfo;
    private TextView txtHomeTitle;

    private ImageView imgTabLeft;
    private ImageView imgTabRight;
    private View viewPopu;

    private GuideView vGuide;

    private SharedPreferences sp;

    /**
     * Bound to the thread that creates the activity. onResume sends 1001 to fetch the cart count
     * and update the order badge, and 1002 to reset that badge to zero.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    loadShoppingCarList();
                    break;
                case 1002:
                    PageContainer.setOrderBadgeCount(0);
                    break;
                case 1003:
                    AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height);
                    gvDesktop.setLayoutParams(param);
                    break;

                default:
                    break;
            }
        }

        ;
    };
    private MeService menuService = RESTfulClient.getInstance().getClientProxy(MeService.class);
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

    /**
     * Filled by initAdapter from ServerConfig.HOME_MENU_NAME split on commas.
     */
    private String[] goPageName = new String[]{};

    /**
     * Backgrounds by position in the configured list: positions 0 to 6 use this array, and later
     * positions use the HomeVo's own background.
     */
    private int[] drawableDesktop_bg = new int[]{R.drawable.bg_desktop_item_1, R.drawable.bg_desktop_item_2,
            R.drawable.bg_desktop_item_3, R.drawable.bg_desktop_item_4, R.drawable.bg_desktop_item_5,
            R.drawable.bg_desktop_item_6, R.drawable.bg_desktop_item_7};

    /**
     * Makes showGuide do its work at most once per activity instance.
     */
    private boolean isShowing = false;
    private int height;

    /**
     * Keys are the names used in HOME_MENU_NAME and Home_tab_left_page_name. Names with no entry
     * here are skipped in the grid and ignored by the left tab.
     */
    static HashMap<String, HomeVo> menuKey = new HashMap<>();

    /**
     * Set in onCreate when MORE_MENU_NAME contains "coupon" or "news", and read by createView to
     * decide whether the "more" tile gets a badge.
     */
    private boolean moreHasCoupon;
    private boolean moreHasNews;

    /**
     * Refreshes notification badges only for coupon or news messages. initNotice registers it with
     * NotifyHelper.INTENT_TAG, and onDestroy unregisters it.
     */
    BroadcastReceiver noticeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NotifyHelper.TYPE_COUPON.equals(intent.getStringExtra("msgType"))
                    || NotifyHelper.TYPE_NEWS.equals(intent.getStringExtra("msgType"))) {
                NotifyHelper.refreshNotify();
            }
        }
    };

    static {
        // Each entry names an activity by class path. The tile click handler opens it through
        // BaseNavigator.gotoActivityByPath unless it handles the key itself, as it does for store,
        // game and menu.
        menuKey.put("coupon", new HomeVo("coupon", "com.taltador.android.qis.MyCouponTabActivity", R.drawable.home_coupon, R.drawable.bg_desktop_item_1, false));
        menuKey.put("order", new HomeVo("order", "com.taltador.android.qis.FindFoodActivity", R.drawable.home_ordering_food, R.drawable.bg_desktop_item_2, false));
        menuKey.put("news", new HomeVo("news", "com.taltador.android.qis.qisNewsAct", R.drawable.home_news, R.drawable.bg_desktop_item_3, false));
        menuKey.put("loyalty", new HomeVo("loyalty", "com.taltador.android.qis.qisCardDetailAct", R.drawable.home_loyalty, R.drawable.bg_desktop_item_4, true));
        menuKey.put("store", new HomeVo("store", "com.taltador.android.qis.qisStoreListAllAct", R.drawable.home_store_locator, R.drawable.bg_desktop_item_5, false));
        menuKey.put("rewards", new HomeVo("rewards", "com.taltador.android.qis.qisRewardsAct", R.drawable.home_rewards, R.drawable.bg_desktop_item_6, true));
        menuKey.put("more", new HomeVo("more", "com.taltador.android.qis.qisMoreAct", R.drawable.home_more, R.drawable.bg_desktop_item_7, false));
        menuKey.put("game", new HomeVo("game", "com.taltador.android.qis.qisGameAct", R.drawable.home_triviagame, R.drawable.bg_desktop_item_7, true));
        menuKey.put("survey", new HomeVo("survey", "com.taltador.android.qis.qisSurveyAct", R.drawable.home_survey, R.drawable.bg_desktop_item_7, true));
        menuKey.put("socialnetwork", new HomeVo("socialnetwork", "com.taltador.android.qis.qisSocialNetworkAct", R.drawable.home_social_network, R.drawable.bg_desktop_item_7, false));
        menuKey.put("shoppingcart", new HomeVo("shoppingcar", "com.taltador.android.qis.ShoppingCartActivity", R.drawable.btnd_tab_left, R.drawable.bg_desktop_item_7, true));
        menuKey.put("menu", new HomeVo("menu", "com.taltador.android.qis.GroupMenuActivity", R.drawable.home_menu, R.drawable.bg_desktop_item_7, false));

        // Link entries carry no class path. The click handler reads their name and URL from
        // ServerConfig: plain keys open an in-app web page, and _blank keys open the URL outside
        // the app.
        menuKey.put("link1", new HomeVo("link1", true, false, R.drawable.home_link1, R.drawable.bg_desktop_item_7));
        menuKey.put("link2", new HomeVo("link2", true, false, R.drawable.home_link2, R.drawable.bg_desktop_item_7));
        menuKey.put("link3", new HomeVo("link3", true, false, R.drawable.home_link3, R.drawable.bg_desktop_item_7));
        menuKey.put("link4", new HomeVo("link4", true, false, R.drawable.home_link4, R.drawable.bg_desktop_item_7));
        menuKey.put("link5", new HomeVo("link5", true, false, R.drawable.home_link5, R.drawable.bg_desktop_item_7));
        menuKey.put("link6", new HomeVo("link6", true, false, R.drawable.home_link6, R.drawable.bg_desktop_item_7));

        menuKey.put("link1_blank", new HomeVo("link1_blank", true, true, R.drawable.home_link1, R.drawable.bg_desktop_item_7));
        menuKey.put("link2_blank", new HomeVo("link2_blank", true, true, R.drawable.home_link2, R.drawable.bg_desktop_item_7));
        menuKey.put("link3_blank", new HomeVo("link3_blank", true, true, R.drawable.home_link3, R.drawable.bg_desktop_item_7));
        menuKey.put("link4_blank", new HomeVo("link4_blank", true, true, R.drawable.home_link4, R.drawable.bg_desktop_item_7));
        menuKey.put("link5_blank", new HomeVo("link5_blank", true, true, R.drawable.home_link5, R.drawable.bg_desktop_item_7));
        menuKey.put("link6_blank", new HomeVo("link6_blank", true, true, R.drawable.home_link6, R.drawable.bg_desktop_item_7));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initAdapter because the adapter reads gvDesktop and viewPopu.
        // loadPic only starts an async request, and useDefView posts an initPicAdapter call. With
        // menuPic still empty, that call shows the local home_image until the request's result
        // rebuilds the banner.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);
        initView();
        initAdapter();
        loadPic();
        useDefView();
        initNotice();
        if (ServerConfig.MORE_MENU_NAME.contains("coupon"))
            moreHasCoupon = true;
        if (ServerConfig.MORE_MENU_NAME.contains("news"))
            moreHasNews = true;
        // On a first launch with a logged-in session, loadUser(false) refreshes the profile and
        // ends with handleGuide unless it routes to an HBC or SMS screen first; every other case
        // goes straight to the guide.
        if (getIntent().getBooleanExtra(EXTRA_FIRST, false)) {
            if (SessionManager.getInstance(this).isLogin())
                loadUser(false);
            else {
                handleGuide();
            }
        } else {
            handleGuide();
        }
    }

    private void handleGuide() {
        // showGuide runs 200 ms later on a new Handler bound to the current thread's looper; it
        // reads the header's on-screen position when it runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showGuide();
            }
        }, 200);
    }

    /**
     * The guide appears while the boolean stored under the key "DesktopActivity" is false or
     * missing. dismissGuide writes true, so later launches skip it. The guide's height is the
     * screen height minus the header's top y: with a 1920-pixel screen and the header at y 75, it
     * gets 1845.
     */
    private void showGuide() {
        if (!isShowing) {
            isShowing = true;
            sp = getSharedPreferences(getString(R.string.guide_order_preferences), Activity.MODE_PRIVATE);
            // Above SDK 9, the preferences are reopened in MODE_MULTI_PROCESS, replacing the
            // private-mode handle fetched on the line before.
            if (Build.VERSION.SDK_INT > 9) {
                sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_MULTI_PROCESS);
            }
            if (sp.getBoolean(DesktopActivity.class.getSimpleName(), false) == false) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int[] headerLoc = new int[2];
                findViewById(R.id.llHeader).getLocationOnScreen(headerLoc);
                vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
                vGuide.initParams1(dm.heightPixels - headerLoc[1], R.drawable.guide_me, 2);
                vGuide.setVisibility(View.VISIBLE);
                vGuide.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissGuide();
                    }
                });
            }
        }
    }

    /**
     * Looks up the views and routes both header tab clicks to this activity's onClick.
     */
    private void initView() {
        vGuide = (GuideView) findViewById(R.id.vGuide);
        gvDesktop = (GridView) findViewById(R.id.gvDesktop);
        txtCityStadiumPicInfo = (TextView) findViewById(R.id.txtCityStadiumPicInfo);
        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        txtHomeTitle = (TextView) findViewById(R.id.txtHomeTitle);

        imgTabLeft = (ImageView) findViewById(R.id.rbTabCartList);
        imgTabRight = (ImageView) findViewById(R.id.rbTabMyProfile);

        imgTabLeft.setOnClickListener(this);
        imgTabRight.setOnClickListener(this);

        viewPopu = findViewById(R.id.viewPopu);
    }

    /**
     * Rebuilds the tile list from the configured menu names. Empty names and names missing from
     * menuKey are skipped, but i still counts them, so backgrounds follow the configured position:
     * for "coupon,,news", news takes drawableDesktop_bg[2].
     */
    private void initAdapter() {
        items.clear();
        goPageName = ServerConfig.HOME_MENU_NAME.split(",");
        for (int i = 0; i < goPageName.length; i++) {
            final String menuName = goPageName[i];
            final HomeVo homeVo = menuKey.get(menuName);
            if (!StringUtil.isEmpty(menuName) && homeVo != null) {
                int backgroundRes = i < 7 ? drawableDesktop_bg[i] : homeVo.getBackgroupR();
                items.add(new DesktopAdapter(menuName, "", homeVo.getIcoR(), backgroundRes, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Gated tiles open sign-in with a request code when not logged in;
                        // onActivityResult uses that code to continue to the tile's destination.
                        // Gated tiles without a case here, such as shoppingcart, use the overload
                        // that takes no code.
                        if (homeVo.isNeedSgin() && !SessionManager.getInstance(DesktopActivity.this).isLogin()) {
                            if ("loyalty".equals(menuName))
                                BaseNavigator.goToSignInActivity(12005);
                            else if ("rewards".equals(menuName))
                                BaseNavigator.goToSignInActivity(12015);
                            else if ("game".equals(menuName))
                                BaseNavigator.goToSignInActivity(12009);
                            else if ("survey".equals(menuName))
                                BaseNavigator.goToSignInActivity(12006);
                            else
                                BaseNavigator.goToSignInActivity();
                        } else if ("store".equals(menuName) && ServerConfig.STORE_TYPE == 1) {
                            Navigator.gotoStoreDetailsActivity("");
                        } else if ("game".equals(menuName)) {
                            gotoGame();
                        } else if ("menu".equals(menuName)) {
                            // The menu tile asks the server for a default store first;
                            // getDefaultStore then picks the screen.
                            getDefaultStore(homeVo.getPackageClassName());
                        } else if ("link1".equals(menuName) || "link2".equals(menuName) || "link3".equals(menuName)
                                || "link4".equals(menuName) || "link5".equals(menuName) || "link6".equals(menuName)) {
                            // The link name and URL come from ServerConfig; nothing opens when the
                            // URL is empty.
                            String name = ServerConfig.getLinkName(DesktopActivity.this, menuName);
                            String url = ServerConfig.getLinkUrl(DesktopActivity.this, menuName);
                            if (!StringUtil.isEmpty(url))
                                BaseNavigator.goToWebsit(name, url);
                        } else if ("link1_blank".equals(menuName) || "link2_blank".equals(menuName) || "link3_blank".equals(menuName)
                                || "link4_blank".equals(menuName) || "link5_blank".equals(menuName) || "link6_blank".equals(menuName)) {
                            String url = ServerConfig.getLinkUrl(DesktopActivity.this, menuName);
                            if (!StringUtil.isEmpty(url))
                                BaseNavigator.goToWebsitByOutApp(url);
                        } else {
                            // All other tiles open their class path directly. Coupon and news then
                            // reset their unread counts.
                            BaseNavigator.gotoActivityByPath(homeVo.getPackageClassName());
                            if ("coupon".equals(menuName)) {
                                NotifyHelper.clearCouponCount(DesktopActivity.this);
                            } else if ("news".equals(menuName)) {
                                NotifyHelper.clearNewsCount(DesktopActivity.this);
                            }
                        }
                    }
                }));
            }
        }
        // Exactly 4 tiles switch the grid to 2 columns with no padding. Otherwise the list is
        // padded with blank tiles up to 6: 3 tiles get 3 blanks and 5 get 1, while 6 or more get
        // none. Blank tiles have no icon and a null click listener.
        int menuCount = items.size();
        if (menuCount == 4) {
            gvDesktop.setNumColumns(2);
        } else {
            if (menuCount <= 6) {
                menuCount = 6 - menuCount;
            } else {
                menuCount = 0;
            }
            Logger.e("bs", menuCount + " size:" + items.size());
            for (int i = 0; i < menuCount; i++) {
                items.add(new DesktopAdapter("", "", 0, R.color.home_table_6, null));
            }
        }

        adapter = new SimpleListAdapter<DesktopAdapter>(items, new ListViewCreator<DesktopAdapter>() {

            @Override
            public View createView(DesktopAdapter entry, View convertView, int position) {

                // Inflates a new view on every call and ignores convertView, which is why the
                // badge flags are needed.
                View view = App.getLayoutInflater().inflate(R.layout.adapter_desktop, null);

                ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
                LinearLayout linItem = (LinearLayout) view.findViewById(R.id.linDesktopItem);

                linItem.setBackgroundResource(entry.getBgColor());
                ivLogo.setImageResource(entry.getLogo());

                view.setOnClickListener(entry.getListener());

                view.setContentDescription(entry.getModule());

                // Each tile is half the grid's current height, so two rows fill it: an 800-pixel
                // grid gives 400-pixel tiles.
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, gvDesktop.getHeight() / 2);
                view.setLayoutParams(param);
                // The badge is attached to the tile's logo and stored in PageContainer;
                // refreshNotify then fills in the current count.
                if (entry.getModule().equals("coupon") && !gridCouponBadgeAdded) {
                    gridCouponBadgeAdded = true;
                    PageContainer.setCouponBadge(new BadgeView(getApplicationContext(), ivLogo));
                    NotifyHelper.refreshNotify();
                } else if (entry.getModule().equals("news") && !gridNewsBadgeAdded) {
                    gridNewsBadgeAdded = true;
                    PageContainer.setNewsBadge(new BadgeView(getApplicationContext(), ivLogo));
                    NotifyHelper.refreshNotify();
                } else if (entry.getModule().equals("more") && !gridMoreBadgeAdded) {
                    // The "more" tile gets a badge only when its submenu holds coupon or news.
                    // NotifyHelper is told which ones so it can combine their counts.
                    if (moreHasCoupon || moreHasNews) {
                        gridMoreBadgeAdded = true;
                        NotifyHelper.setMoreHasCouponOrNews(moreHasCoupon, moreHasNews);
                        PageContainer.setMoreBadge(new BadgeView(getApplicationContext(), ivLogo));
                        NotifyHelper.refreshNotify();
                    }
                }

                return view;
            }
        });
        gvDesktop.setAdapter(adapter);
        // The left header tab gets a badge on viewPopu when it points to the shopping cart (order
        // count) or to coupons (coupon count).
        if (ServerConfig.Home_tab_left_page_name.equals("shoppingcart")) {
            PageContainer.setOrderBadge(new BadgeView(getApplicationContext(), viewPopu));
            NotifyHelper.refreshNotify();
        } else if (ServerConfig.Home_tab_left_page_name.equals("coupon")) {
            PageContainer.setCouponBadge(new BadgeView(getApplicationContext(), viewPopu));
            NotifyHelper.refreshNotify();
        }
    }

    /**
     * Binds menuPic to the banner and sets the caption and title visibility. An empty menuPic is
     * replaced by one entry holding the bundled home_image, and the title and caption bar are
     * hidden.
     */
    private void initPicAdapter() {

        picAdapter = new SimpleListAdapter<MenuPicVO>(menuPic, new ListViewCreator<MenuPicVO>() {

            @Override
            public View createView(MenuPicVO entry, View convertView, int position) {

                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_app_introduction, null);

                }
                ImageView ivIntroduction = (ImageView) convertView.findViewById(R.id.ivGallery);

                // A locally decoded bitmap, as in the fallback entry, is shown directly; otherwise
                // the image loads from the entry's URL with home_default as the placeholder.
                if (menuPic.get(position).getBitmap() != null) {
                    ivIntroduction.setImageBitmap(menuPic.get(position).getBitmap().get());
                } else {
                    loadImage(menuPic.get(position).getLogoUrl(), ivIntroduction, null, null, R.drawable.home_default, R.drawable.home_default);
                }

                convertView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
                return convertView;
            }
        });

        viewFlow.setAdapter(picAdapter);
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);
        viewFlow.setOnSwitchCompleteListener(new ViewFlow.SwitchCompleteListener() {

            @Override
            public void onSwitchCompleted() {

            }
        });

        LinearLayout linDesktopADBar = (LinearLayout) findViewById(R.id.linDesktopADBar);
        // With pictures, the title is shown, and the caption bar is shown only if the first
        // picture has a description. Each swipe then sets the caption to the new page's
        // description.
        if (menuPic.size() > 0) {
            txtHomeTitle.setVisibility(View.VISIBLE);
            String description = menuPic.get(0).getDescription();
            if (StringUtil.isEmpty(description)) {
                linDesktopADBar.setVisibility(View.GONE);
            } else {
                linDesktopADBar.setVisibility(View.VISIBLE);
                txtCityStadiumPicInfo.setText(description);
            }

            viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
                @Override
                public void onSwitched(View view, final int position) {
                    Logger.e("bs", "position." + position + " ::::: " + menuPic.get(position).getLogoUrl());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, 100);
                    txtCityStadiumPicInfo.setText(menuPic.get(position).getDescription());
                }
            });
        } else {
            menuPic.clear();
            MenuPicVO menuPicVo = new MenuPicVO();
            menuPicVo.setBitmap(new SoftReference<Bitmap>(BitmapFactory.decodeResource(getResources(), R.drawable.home_image)));
            menuPic.add(menuPicVo);
            linDesktopADBar.setVisibility(View.GONE);
            txtHomeTitle.setVisibility(View.GONE);
            picAdapter.notifyDataSetChanged();
        }

    }

    /**
     * On a successful response not flagged by the SSO check, replaces menuPic with the parsed
     * pictures and rebuilds the banner. A failure response shows its description, and a network
     * error shows the standard network toast. When the SSO check flags the result, the banner is
     * left as it is.
     */
    private void loadPic() {
        showProgress("Loading data");
        addOperation(menuService.getDesktopPic(new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        menuPic.clear();
                        menuPic = MenuPicVO.parseAll(response);
                        if (menuPic.size() > 0)
                            txtHomeTitle.setVisibility(View.VISIBLE);
                        initPicAdapter();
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
     * Posting defers the banner build until after onCreate has returned.
     */
    private void useDefView() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                initPicAdapter();
            }
        });
    }


    /**
     * Dispatches the two header tabs: the left one opens the configured page, and the right one
     * opens the profile, signing in first if needed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rbTabCartList) {
            gotoLeftTab();
        } else if (v.getId() == R.id.rbTabMyProfile) {
            checkProfile();
        }
    }

    /**
     * Opens the page named by Home_tab_left_page_name through menuKey. If the page needs sign-in
     * and the user is logged out, it requests 12014, and onActivityResult calls this method again
     * after a successful sign-in.
     */
    private void gotoLeftTab() {
        String menuLeft = ServerConfig.Home_tab_left_page_name;
        if (!StringUtil.isEmpty(menuLeft)) {
            HomeVo homeLeftVo = menuKey.get(menuLeft);
            if (homeLeftVo != null) {
                if (homeLeftVo.isNeedSgin() && !SessionManager.getInstance(this).isLogin()) {
                    BaseNavigator.goToSignInActivity(12014);
                } else {
                    BaseNavigator.gotoActivityByPath(homeLeftVo.getPackageClassName());
                    if (ServerConfig.Home_tab_left_page_name.equals("coupon")) {
                        NotifyHelper.clearCouponCount(this);
                    }
                }
            }
        }
    }


    /**
     * Only RESULT_OK results continue. Each request code resumes the action that asked for
     * sign-in: a gated tile, the left tab (12014) or the profile tab (12013).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 12005:
                    BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisCardDetailAct");
                    break;
                case 12006:
                    BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisSurveyAct");
                    break;
                case 12009:
                    gotoGame();
                    break;
                case 12014:
                    gotoLeftTab();
                    break;
                case 12015:
                    BaseNavigator.gotoActivityByPath("com.taltador.android.qis.qisRewardsAct");
                    break;
                case 12013:
                    loadUser(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reachable only while the guide is visible, after showGuide has set sp. It frees the guide
     * images and saves the flag that stops the guide appearing again.
     */
    private void dismissGuide() {
        vGuide.setVisibility(View.GONE);
        vGuide.releasePics();
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(DesktopActivity.class.getSimpleName(), true);
        edit.commit();
    }

    /**
     * Back first closes a visible guide. Otherwise it asks for confirmation, and on confirm clears
     * the app's started flag and finishes the activity.
     */
    @Override
    protected void backKeyCallBack() {
        if (vGuide != null && vGuide.getVisibility() == View.VISIBLE)
            dismissGuide();
        else {
            new SweetAlertDialog(this)
                    .setTitleText("Exit App")
                    .setContentText("Are you sure want to exit app?")
                    .setCancelText("No")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            App.setStartApp(false);
                            DesktopActivity.this.finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onResume() {
        // The banner height is the screen width divided by 1.47: a 1080-pixel width gives (int)
        // 734.69 = 734. It is recomputed on each resume.
        super.onResume();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        if (viewFlow != null) {
            viewFlow.setLayoutParams(new FrameLayout.LayoutParams(width, (int) (width / 1.47)));
        }
        App.setStartApp(true);
        // For a cart left tab, a logged-in user gets the cart count fetched after a 1-second
        // delay; otherwise the order badge is reset to zero at once.
        if (ServerConfig.Home_tab_left_page_name.equals("shoppingcart")) {
            if (SessionManager.getInstance(this).isLogin()) {
                Message msg = new Message();
                msg.what = 1001;
                handler.sendMessageDelayed(msg, 1000);
            } else {
                Message msg = new Message();
                msg.what = 1002;
                handler.sendMessageDelayed(msg, 0);
            }
        }
        // With STORE_TYPE 2, the saved storeId preference is cleared on every resume.
        if (ServerConfig.STORE_TYPE == 2) {
            SharedPreferencesUtils.getInstent(this).setSP("storeId", "");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Requests the cart list and sets the order badge to the response's "allRow" count, which is 0
     * when missing or not a number. Errors are ignored, so the badge keeps its previous count.
     */
    private void loadShoppingCarList() {
        Logger.e("bs", "begin load shoppingcar.");
        addOperation(userService.getShoppingCarList(1, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response resp = Response.parse(result);
                    if (resp.isSuccess()) {
                        JSONObject jObj = (JSONObject) result;
                        int allRow = getIntValue("allRow", jObj);
                        PageContainer.setOrderBadgeCount(allRow);
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {

            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(noticeBroadcastReceiver);
    }

    /**
     * With no stored user id, opens sign-in with 12013, whose OK result calls loadUser(true);
     * otherwise it loads the user and opens the profile.
     */
    private void checkProfile() {
        String userId = SessionManager.getInstance(this).getUserId();
        if (StringTools.isEmpty(userId)) {
            BaseNavigator.goToSignInActivity(12013);
        } else {
            loadUser(true);
        }
    }

    /**
     * On success it saves the user id and email to Profile and starts the session with the user.
     * It then routes in priority order: the HBC guide if HBC is open and not yet guided, the SMS
     * auth screen if SMS is open and status is "pending", the profile when asked for, and
     * otherwise the desktop guide.
     */
    private void loadUser(final boolean gotoMyProfile) {
        showProgress("Loading");
        addOperation(userService.loadUser(ServerConfig.getMacAddress(this), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    UserVO user = UserVO.parse(result);
                    if (user.isSuccess()) {
                        saveTodayUpdateUser();
                        Profile.getInstance(DesktopActivity.this).setUserId(user.getId());
                        Profile.getInstance(DesktopActivity.this).setEmail(user.getEmail());
                        Profile.getInstance(DesktopActivity.this).save();
                        SessionManager.getInstance(DesktopActivity.this).init(user);
                        if (user.isOpenHbc() && user.getIsGuidingHbc() == 0) {
                            ResourceNavigator.gotoHBCActivity(user, 1);
                        } else if (user.isOpenSms() && "pending".equals(user.getAuthorityStatus())) {
                            ResourceNavigator.gotoSmsAuthActivity(user, 1);
                        } else if (gotoMyProfile) {
                            Navigator.goToMyProfileActivity();
                        } else {
                            handleGuide();
                        }
                    } else {
                        toast(user.getRespDesc());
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
     * Returns the named value as an int, or 0 when the key is missing, the value is null or it
     * does not parse as an integer: "12" gives 12, while "12.5" and "abc" give 0 because
     * Integer.valueOf throws.
     */
    public static int getIntValue(String name, JSONObject jObj) {
        if (jObj.containsKey(name)) {
            Object val = jObj.get(name);
            if (val != null) {
                try {
                    return Integer.valueOf(val.toString());
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /**
     * Without a default store, opens store selection: all stores when logged out, home stores when
     * logged in. With one, opens MultiMenuActivity when ORDER_FLOW is "3" and GroupMenuActivity
     * otherwise, passing the store id and name.
     */
    private void getDefaultStore(final String packageClassName) {
        showProgress("Loading data");
        addOperation(shoppingService.getDefaultStore(new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
                    if (storeVo.isSuccess()) {
                        if (StringUtil.isEmpty(storeVo.getStoreId())) {
                            if (!SessionManager.getInstance(DesktopActivity.this).isLogin())
                                BaseNavigator.gotoActivityByPath("com.taltador.android.qis.ChooseAllStoresActivity", "comeFrom", "OrderMenuActivity");
                            else
                                BaseNavigator.gotoActivityByPath("com.taltador.android.qis.ChooseHomeStoresActivity", "comeFrom", "OrderMenuActivity");
                        } else {
                            try {
                                String path;
                                if ("3".equals(ServerConfig.getBrandsParamValue(DesktopActivity.this, "ORDER_FLOW"))) {
                                    path = "com.taltador.android.qis.MultiMenuActivity";
                                } else {
                                    path = "com.taltador.android.qis.GroupMenuActivity";
                                }
                                // The target class is looked up by name at run time. If it cannot
                                // be found, the stack trace is printed and no screen opens.
                                Intent intt = new Intent(App.getCurrentActivity(), Class.forName(path));
                                intt.putExtra("comeFrom", "DesktopActivity");
                                intt.putExtra("storeId", storeVo.getStoreId());
                                intt.putExtra("storeName", storeVo.getName());
                                startActivity(intt);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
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
     * Uses the app's current activity as the intent's context.
     */
    public static Intent createIntent(boolean isFirst) {
        final Intent intent = new Intent(App.getCurrentActivity(), DesktopActivity.class);
        intent.putExtra(EXTRA_FIRST, isFirst);
        return intent;
    }

    public static Intent createIntent() {
        final Intent intent = new Intent(App.getCurrentActivity(), DesktopActivity.class);
        return intent;
    }

    /**
     * Results delivered through the tab host take the same request-code handling as direct
     * results.
     */
    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Paired with unregisterReceiver in onDestroy.
     */
    private void initNotice() {
        registerReceiver(noticeBroadcastReceiver, new IntentFilter(NotifyHelper.INTENT_TAG));
    }
}
