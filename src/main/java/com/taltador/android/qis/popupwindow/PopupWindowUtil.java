/*
 * Builds five centered popup lists: a pickup date, an hour within that date, a pickup time, a
 * coupon and a loyalty reward. Each popup has an init method and a show method. The init method
 * creates the adapter, content view and window, and wires taps and buttons to a listener from the
 * caller. The show method loads or resets the data and displays the window, so init must run
 * before show, since show uses what init creates. The date and hour popups share state: the date
 * popup stores the shown item and the chosen row index, and the hour popup reads the time list of
 * that date. The other three keep an int array with one slot per row, where 1 marks the chosen
 * row; each show rebuilds it as zeros and the OK button reads it.
 */
package com.taltador.android.qis.popupwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.ViewUtils;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.LoyaltyRewadrListVO;
import com.taltador.android.qis.vo.PickTimeVO;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds the windows, adapters and selection state of all five popups, so a single
 * instance should serve one screen at a time.
 */
public class PopupWindowUtil {

    /**
     * Inflates every content view and resolves the colors and strings used by the rows and titles.
     */
    private Context context;

    /*=============popup pickup Time view=============*/

    private int[] popuAdapter;
    private PopupWindow popupWindow;
    private SimpleListAdapter<PickTimeVO.TimeListVO> mAdapter;
    /**
     * Holds the times of the pickup time list. showPickupTimePW fills it from getMenuTimeList, and
     * the OK handler takes the marked entry from it by index.
     */
    private Page<PickTimeVO.TimeListVO> mPage = new Page<>();
    private ListView lsvDialogChoose;

    /*===============popup time view=================*/

    private int mAdvancedDateChooseIndex = -1;
    /**
     * One slot per coupon row, with 1 marking the row that OK reports. showCouponPW replaces it
     * with a zeroed array of the page's size, so a mark never survives a reopening.
     */
    private int[] popuCouponAdapter;
    /**
     * Filled by showAdvancedTimePW with the time list of the date chosen in the date popup.
     */
    private Page<PickTimeVO.TimeListVO> mAdvancedTimePage = new Page<>();
    private SimpleListAdapter<PickTimeVO.TimeListVO> mAdvancedTimeAdapter;
    private PopupWindow popupTimeWindow;
    private GridView gvPopopMenuList;

    /*===============popup data view=================*/

    private Page<PickTimeVO.DateTimeListVO> mDatePage = new Page<>();
    private SimpleListAdapter<PickTimeVO.DateTimeListVO> mDateAdapter;
    private PopupWindow popupDateWindow;
    private ListView lsvDateDialogChoose;
    /**
     * The item last passed to showAdvancedDatePW. The date OK handler and showAdvancedTimePW both
     * index its date list with mAdvancedDateChooseIndex.
     */
    private PickTimeVO mPickTimeVO;

    /*===============popup coupon view=================*/

    private Page<CouponVO> mCouponPage = new Page<>();
    private SimpleListAdapter<CouponVO> mCouponAdapter;
    private PopupWindow popupCouponWindow;
    private ListView lsvCouponChoose;
    /**
     * Row of the last tap in the coupon list, or -1 before the first tap. showCouponPW does not
     * reset it, so it carries into the next opening while the marks are zeroed.
     */
    private int couponSelector = -1;

    /*===============popup loyalty view=================*/

    private List<LoyaltyRewadrListVO> popuLoyaltyList = new ArrayList<LoyaltyRewadrListVO>();
    private SimpleListAdapter<LoyaltyRewadrListVO> mLoyaltyAdapter;
    private PopupWindow popupLoyaltyWindow;
    private ListView lsvLoyaltyChoose;
    /**
     * Marks for the reward rows, with 1 for the chosen row; it is null until showLoyaltyPW
     * allocates it.
     */
    private int[] popuLoyaltyArr;
    /**
     * Points balance given to setLoyaltyPoint. Rows whose pts exceed it are drawn disabled, and
     * initLoyaltyPW writes it into the subtitle.
     */
    private int mLoyaltyPoint;
    /**
     * Same role as couponSelector for the reward list: the last tapped row, -1 before any tap, and
     * never reset on reopening.
     */
    private int loyaltySelector = -1;


    /**
     * Only stores the context. No window exists until the matching init method runs, and a show
     * method called before it would use null adapters and windows.
     */
    public PopupWindowUtil(Context context) {
        this.context = context;

    }

    /* -----------------Advanced Date ------------------- */

    public void showAdvancedDatePW(View view, PickTimeVO item) {
        // Kept for the OK button and for showAdvancedTimePW, which both read dates out of this
        // item.
        mPickTimeVO = item;
        // mAdvancedDateChooseIndex is -1 for no choice and outlives each opening. Example: index 3
        // from an earlier item, then an item with three dates: 3 >= 3, so it drops to -1 and no
        // row is marked; an index of 1 would stay and mark row 1.
        if (mAdvancedDateChooseIndex >= item.getDateTimeList().size()) {
            mAdvancedDateChooseIndex = -1;
        }
        mDatePage.setEntries(item.getDateTimeList());
        mDateAdapter.notifyDataSetChanged();

        ViewUtils.setPullLvHeight(lsvDateDialogChoose, 2);
        popupDateWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Creates the date adapter and binds a freshly inflated content view to the date window. The
     * window itself is created on the first call only, with full width and wrapped height; later
     * calls just swap in new content bound to the new listener.
     */
    public void initAdvancedDatePW(final onDateOkClickListener lis) {

        mDateAdapter = new SimpleListAdapter<PickTimeVO.DateTimeListVO>(mDatePage.getEntries(), new ListViewCreator<PickTimeVO.DateTimeListVO>() {
            @Override
            public View createView(final PickTimeVO.DateTimeListVO entry, View convertView, final int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item, null);
                }
                TextView tvMenuTitle = (TextView) convertView
                        .findViewById(R.id.txtChooseName);
                final ImageView btnChoose = (ImageView) convertView
                        .findViewById(R.id.btnChooseItem);
                tvMenuTitle.setText(entry.getDisplayDate());
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap only moves the index. A second tap on the marked row keeps it
                        // marked, so the list offers no way to clear a chosen date.
                        if (mAdvancedDateChooseIndex != position) {
                            mAdvancedDateChooseIndex = position;
                            mDateAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // The check image follows only the index. A view reused through convertView
                // therefore drops the mark of its previous row when it is redrawn for another
                // position.
                if (mAdvancedDateChooseIndex == position) {
                    btnChoose.setVisibility(View.VISIBLE);
                } else {
                    btnChoose.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }
        });

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupDateWindow == null) {
            popupDateWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupDateWindow.setContentView(contentView);
        lsvDateDialogChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvDateDialogChoose.setAdapter(mDateAdapter);
        lsvDateDialogChoose
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        popupDateWindow.dismiss();
                    }
                });

        TextView popuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        popuTitle.setText("Pickup Date");

        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupDateWindow.dismiss();
            }

        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no date chosen, the OK tap is ignored and the window stays open.
                if (mAdvancedDateChooseIndex < 0) {
                } else {
                    // mAdvancedDateChooseIndex is kept between openings; showAdvancedDatePW clears
                    // it when it is out of range for the date list of the current item.
                    lis.onDateOkClick(mPickTimeVO.getDateTimeList().get(mAdvancedDateChooseIndex).getDisplayDate(), mAdvancedDateChooseIndex);
                    popupDateWindow.dismiss();
                }
            }
        });

        // The same focus, touch and background setup is repeated for each of the five windows, so
        // Back and outside taps dismiss all of them alike.
        popupDateWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupDateWindow.setTouchable(true);
        popupDateWindow.setOutsideTouchable(true);
        popupDateWindow.getContentView().setFocusableInTouchMode(true);
        popupDateWindow.getContentView().setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupDateWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        popupDateWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }

    public interface onDateOkClickListener {
        public void onDateOkClick(String displayDate, int position);
    }

    /**
     * This becomes true once any date row is tapped and stays true across later openings while
     * the chosen index fits the shown date list.
     */
    public boolean hasChoosedDate() {
        return !(mAdvancedDateChooseIndex < 0);
    }

    /* -----------------Advanced Time ------------------- */

    public void showAdvancedTimePW(View view) {
        // Needs showAdvancedDatePW to have set mPickTimeVO and a date row to be chosen, that is
        // hasChoosedDate returning true. With the index still -1, there is no date whose time list
        // could be taken.
        mAdvancedTimePage.setEntries(mPickTimeVO.getDateTimeList().get(mAdvancedDateChooseIndex).getTimeList());
        mAdvancedTimeAdapter.notifyDataSetChanged();

        popupTimeWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Sets up the grid of hours for the chosen date. The popup has no OK step: a tap on an hour
     * reports it and closes the window at once. Must run before showAdvancedTimePW.
     */
    public void initAdvancedTimePW(final onTimeOkClickListener lis) {

        mAdvancedTimeAdapter = new SimpleListAdapter<PickTimeVO.TimeListVO>(mAdvancedTimePage.getEntries(), new ListViewCreator<PickTimeVO.TimeListVO>() {
            @Override
            public View createView(final PickTimeVO.TimeListVO entry, View convertView, final int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.view_text, null);
                }
                TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
                tvText.setText(entry.getDisplayHour());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getMilSec is a string parsed to long here. A non-numeric value would
                        // throw NumberFormatException inside the click handler, before the window
                        // is dismissed.
                        lis.onTimeOkClick(entry.getDisplayHour(), Long.parseLong(entry.getMilSec()), position);
                        popupTimeWindow.dismiss();
                    }
                });
                return convertView;
            }
        });

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_gridlist_no_button, null);
        if (popupTimeWindow == null) {
            popupTimeWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupTimeWindow.setContentView(contentView);
        gvPopopMenuList = (GridView) contentView.findViewById(R.id.gvPopopMenuList);
        gvPopopMenuList.setAdapter(mAdvancedTimeAdapter);

        popupTimeWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupTimeWindow.setTouchable(true);
        popupTimeWindow.setOutsideTouchable(true);
        popupTimeWindow.getContentView().setFocusableInTouchMode(true);
        popupTimeWindow.getContentView().setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupTimeWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        popupTimeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }


    public interface onTimeOkClickListener {
        public void onTimeOkClick(String displayHour, long mMilSec, int position);
    }

    /* -----------------Pick Up Time ------------------- */

    public void initPickupTimePW(final onPickupTimeOkClickListener lis) {

        mAdapter = new SimpleListAdapter<PickTimeVO.TimeListVO>(mPage.getEntries(),
                new ListViewCreator<PickTimeVO.TimeListVO>() {

                    @Override
                    public View createView(final PickTimeVO.TimeListVO entry, View convertView,
                                           final int position) {
                        if (convertView == null) {
                            convertView = App.getLayoutInflater()
                                    .inflate(R.layout.adapter_choose_item, null);
                        }
                        TextView tvMenuTitle = (TextView) convertView
                                .findViewById(R.id.txtChooseName);
                        final ImageView btnChoose = (ImageView) convertView
                                .findViewById(R.id.btnChooseItem);
                        tvMenuTitle.setText(entry.getDisplayTime());
                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Every slot is cleared first, so the tapped row always ends up as
                                // the only one set to 1. Example: marks {0,1,0} and a tap on row 2
                                // give {0,0,1}. notifyDataSetChanged then redraws all rows from
                                // the array.
                                for (int i = 0; i < popuAdapter.length; i++) {
                                    popuAdapter[i] = 0;
                                }
                                if (popuAdapter[position] == 1) {
                                    popuAdapter[position] = 0;
                                    btnChoose.setVisibility(View.VISIBLE);
                                } else {
                                    popuAdapter[position] = 1;
                                    btnChoose.setVisibility(View.INVISIBLE);
                                }

                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        // The check image is taken from the array on each draw, so the mark
                        // survives scrolling and view reuse.
                        if (popuAdapter[position] == 1) {
                            btnChoose.setVisibility(View.VISIBLE);
                        } else {
                            btnChoose.setVisibility(View.INVISIBLE);
                        }

                        return convertView;
                    }
                });

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setContentView(contentView);
        lsvDialogChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvDialogChoose.setAdapter(mAdapter);
        lsvDialogChoose
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        popupWindow.dismiss();
                    }
                });

        TextView popuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        popuTitle.setText("Pickup Time");

        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }

        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // popuAdapter is still null if showPickupTimePW has never run, and OK then does
                // nothing.
                if (popuAdapter == null) {

                } else {
                    PickTimeVO.TimeListVO mTimeListVO = null;
                    // Takes the first marked row. Example: marks {0,1,0} select the entry at index
                    // 1 of mPage.
                    for (int j = 0; j < popuAdapter.length; j++) {
                        if (popuAdapter[j] == 1) {
                            mTimeListVO = mPage.getEntries().get(j);
                            break;
                        }
                    }
                    // With no time marked, the listener is not called and the window stays open.
                    // The coupon and loyalty popups instead report null and close.
                    if(mTimeListVO==null) return;

                    lis.onPickupTimeOkClick(Long.parseLong(mTimeListVO.getMilSec()), mTimeListVO.getDisplayTime());
                    popupWindow.dismiss();
                }

            }
        });

        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

    }

    /**
     * The parameter shadows the field mPickTimeVO, so this reads getMenuTimeList from the argument
     * and leaves the item kept by the date popup untouched.
     */
    public void showPickupTimePW(View view, PickTimeVO mPickTimeVO) {
        mPage.setEntries(mPickTimeVO.getMenuTimeList());
        mAdapter.notifyDataSetChanged();
        // A zeroed array for each opening, with one slot per time, so the popup always opens with
        // nothing marked. createView indexes it by row position, so its length must match the
        // entries set just above.
        popuAdapter = new int[mPage.getEntries().size()];

        ViewUtils.setPullLvHeight(lsvDialogChoose, 2);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public interface onPickupTimeOkClickListener {
        public void onPickupTimeOkClick(long milSec, String displayHour);
    }

    /*===============coupon view=================*/

    public void initCouponPW(final onCouponkClickListener lis) {

        // Same row layout as the other lists, with the coupon's discount text in the price field.
        // The check image again follows popuCouponAdapter rather than the view.
        mCouponAdapter = new SimpleListAdapter<CouponVO>(mCouponPage.getEntries(),
                new ListViewCreator<CouponVO>() {

                    @Override
                    public View createView(final CouponVO entry, View convertView,
                                           final int position) {
                        if (convertView == null) {
                            convertView = App.getLayoutInflater()
                                    .inflate(R.layout.adapter_choose_item, null);
                        }
                        TextView tvMenuTitle = (TextView) convertView
                                .findViewById(R.id.txtChooseName);
                        final ImageView btnChoose = (ImageView) convertView
                                .findViewById(R.id.btnChooseItem);
                        tvMenuTitle.setText(entry.getName());

                        TextView txtChoosePrice = (TextView) convertView
                                .findViewById(R.id.txtChoosePrice);
                        txtChoosePrice.setText(entry.getDiscountInfo());

                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < popuCouponAdapter.length; i++) {
                                    // Example: after a tap on row 2, a second tap on row 2 keeps
                                    // its slot at 1 here, then the toggle below turns it to 0,
                                    // leaving no coupon marked. A tap on any other row clears all
                                    // slots and marks only that row.
                                    if(couponSelector>=0&&couponSelector==i&&couponSelector==position){

                                    }else{
                                        popuCouponAdapter[i] = 0;
                                    }
                                }
                                if (popuCouponAdapter[position] == 1) {
                                    popuCouponAdapter[position] = 0;
                                    btnChoose.setVisibility(View.VISIBLE);
                                } else {
                                    popuCouponAdapter[position] = 1;
                                    btnChoose.setVisibility(View.INVISIBLE);
                                }
                                // Recorded after the toggle so the next tap can tell a repeat on
                                // the same row from a move to another row. A first tap after
                                // reopening on the last tapped row marks it, because its zeroed
                                // slot toggles to 1.
                                couponSelector = position;
                                mCouponAdapter.notifyDataSetChanged();
                            }
                        });

                        if (popuCouponAdapter[position] == 1) {
                            btnChoose.setVisibility(View.VISIBLE);
                        } else {
                            btnChoose.setVisibility(View.INVISIBLE);
                        }

                        return convertView;
                    }
                });

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupCouponWindow == null) {
            popupCouponWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupCouponWindow.setContentView(contentView);
        lsvCouponChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvCouponChoose.setAdapter(mCouponAdapter);
        lsvCouponChoose
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        popupCouponWindow.dismiss();
                    }
                });

        TextView popuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        popuTitle.setText("Select coupon");

        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupCouponWindow.dismiss();
            }

        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CouponVO mCouponVO = null;
                // Reports the first marked coupon. If nothing is marked, the loop never breaks, so
                // count reaches the length and the listener gets null; an empty list gives null
                // too. The window closes in both cases.
                int count = 0;
                for (int j = 0; j < popuCouponAdapter.length; j++) {
                    if (popuCouponAdapter[j] == 1) {
                        mCouponVO = mCouponPage.getEntries().get(j);
                        break;
                    }
                    count++;
                }
                if (count == popuCouponAdapter.length) {
                    mCouponVO = null;
                }
                lis.onCouponOkClick(mCouponVO);
                popupCouponWindow.dismiss();
            }
        });

        popupCouponWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupCouponWindow.setTouchable(true);
        popupCouponWindow.setOutsideTouchable(true);
        popupCouponWindow.getContentView().setFocusableInTouchMode(true);
        popupCouponWindow.getContentView().setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupCouponWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        popupCouponWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

    }

    /**
     * Sets the coupons for the next showCouponPW, which sizes its mark array from this page, so
     * call it before show whenever the coupons change.
     */
    public void initCouponPage(List<CouponVO> mList) {
        mCouponPage.setEntries(mList);
    }

    public void showCouponPW(View view) {
        // Zeroed marks for each opening, so no coupon is marked when the list appears, not even
        // one reported on an earlier OK.
        popuCouponAdapter = new int[mCouponPage.getEntries().size()];
        mCouponAdapter.notifyDataSetChanged();
        ViewUtils.setPullLvHeight(lsvCouponChoose, 2);

        popupCouponWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public interface onCouponkClickListener {
        public void onCouponOkClick(CouponVO coupon);
    }

    /*===============loyalty view=================*/

    public void setLoyaltyPoint(int i) {
        // Call it before initLoyaltyPW if the subtitle should show this value, since the subtitle
        // text is built only there; rows read it again on every redraw.
        mLoyaltyPoint = i;
    }

    /**
     * Keeps a reference to mList itself, used as the adapter data and for the OK lookup. It then
     * builds the reward window in the same way as the coupon popup. Must run before showLoyaltyPW.
     */
    public void initLoyaltyPW(final String loyaltyName, List<LoyaltyRewadrListVO> mList, final onLoyaltyClickListener lis) {

        popuLoyaltyList = mList;

        mLoyaltyAdapter = new SimpleListAdapter<LoyaltyRewadrListVO>(popuLoyaltyList,
                new ListViewCreator<LoyaltyRewadrListVO>() {

                    @Override
                    public View createView(final LoyaltyRewadrListVO entry, View convertView,
                                           final int position) {

                        if (convertView == null) {
                            convertView = App.getLayoutInflater()
                                    .inflate(R.layout.adapter_choose_item, null);
                        }
                        TextView tvMenuTitle = (TextView) convertView
                                .findViewById(R.id.txtChooseName);
                        final ImageView btnChoose = (ImageView) convertView
                                .findViewById(R.id.btnChooseItem);
                        // The row title is the reward's pts and loyaltyName joined by a space, and
                        // the price field shows its dollar amount.
                        tvMenuTitle.setText(entry.getPts() + " " + loyaltyName);

                        TextView txtChoosePrice = (TextView) convertView
                                .findViewById(R.id.txtChoosePrice);
                        txtChoosePrice.setText(entry.getDisplayDollarAmount());

                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < popuLoyaltyArr.length; i++) {
                                    // Same rule as the coupon list. A repeated tap on the last
                                    // tapped row unmarks it, and any
                                    // other tap moves the mark.
                                    if(loyaltySelector>=0&&loyaltySelector==i&&loyaltySelector==position){

                                    }else{
                                        popuLoyaltyArr[i] = 0;
                                    }
                                }
                                if (popuLoyaltyArr[position] == 1) {
                                    popuLoyaltyArr[position] = 0;
                                    btnChoose.setVisibility(View.VISIBLE);
                                } else {
                                    popuLoyaltyArr[position] = 1;
                                    btnChoose.setVisibility(View.INVISIBLE);
                                }
                                loyaltySelector = position;
                                mLoyaltyAdapter.notifyDataSetChanged();
                            }
                        });

                        // Example: balance 150 and a reward of 200 pts give a disabled, greyed row
                        // with no check. A disabled view does not run its click listener, so that
                        // row cannot be marked. At 200 or more the row is enabled and its mark
                        // follows popuLoyaltyArr.
                        if (mLoyaltyPoint < entry.getPts()) {
                            convertView.setEnabled(false);
                            btnChoose.setVisibility(View.INVISIBLE);
                            tvMenuTitle.setTextColor(context.getResources().getColor(R.color.system_content_color));
                            txtChoosePrice.setTextColor(context.getResources().getColor(R.color.system_content_color));
                        } else {
                            convertView.setEnabled(true);
                            tvMenuTitle.setTextColor(context.getResources().getColor(R.color.system_title_color));
                            txtChoosePrice.setTextColor(context.getResources().getColor(R.color.system_font_mark_color));
                            if (popuLoyaltyArr[position] == 1) {
                                btnChoose.setVisibility(View.VISIBLE);
                            } else {
                                btnChoose.setVisibility(View.INVISIBLE);
                            }
                        }

                        return convertView;
                    }
                });

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_list, null);
        if (popupLoyaltyWindow == null) {
            popupLoyaltyWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupLoyaltyWindow.setContentView(contentView);
        lsvLoyaltyChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvLoyaltyChoose.setAdapter(mLoyaltyAdapter);
        lsvLoyaltyChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                popupLoyaltyWindow.dismiss();
            }
        });

        TextView popuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        popuTitle.setText("Select a Reward");

        TextView popuSubTitle = (TextView) contentView.findViewById(R.id.txtPopuSubTitle);
        // The formatted string gets the loyalty name and the balance as text, taken from
        // mLoyaltyPoint as it is at init time.
        popuSubTitle.setText(context.getString(R.string.txt_current_loyalty_point, loyaltyName, "" + mLoyaltyPoint));

        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupLoyaltyWindow.dismiss();
            }

        });

        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoyaltyRewadrListVO mLoyaltyVO = null;
                int count = 0;
                // Same rule as the coupon OK: it reports the first marked reward, or null when
                // none is marked or the list is empty, and the window closes either way.
                for (int j = 0; j < popuLoyaltyArr.length; j++) {
                    if (popuLoyaltyArr[j] == 1) {
                        mLoyaltyVO = popuLoyaltyList.get(j);
                        break;
                    }
                    count++;
                }
                if (count == popuLoyaltyArr.length) {
                    mLoyaltyVO = null;
                }
                lis.onLoyaltyOkClick(mLoyaltyVO);
                popupLoyaltyWindow.dismiss();
            }
        });

        popupLoyaltyWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupLoyaltyWindow.setTouchable(true);
        popupLoyaltyWindow.setOutsideTouchable(true);
        popupLoyaltyWindow.getContentView().setFocusableInTouchMode(true);
        popupLoyaltyWindow.getContentView().setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupLoyaltyWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        popupLoyaltyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }

    public void showLoyaltyPW(View view) {
        // Sized from popuLoyaltyList, the list given to initLoyaltyPW, and zeroed so no reward is
        // marked at opening. Entries added to that list after this call have no slot until the
        // next opening.
        popuLoyaltyArr = new int[popuLoyaltyList.size()];
        mLoyaltyAdapter.notifyDataSetChanged();
        ViewUtils.setPullLvHeight(lsvLoyaltyChoose, 2);
        popupLoyaltyWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public interface onLoyaltyClickListener {
        public void onLoyaltyOkClick(LoyaltyRewadrListVO loyaltyVO);
    }

}
