/*
 * Edits one cart item. It reads a menu id from its launch intent, fetches the item once through
 * MenuService, and lets the user change the quantity, the choices inside each option group and a
 * special instruction before saving. Option groups live in page. Tapping a group row copies its
 * details into popuPage and its per-detail counts into popuAdapter, and the popup's OK button
 * turns those counts into the group's text, price, ids and counts. reCalPlayPrice reads page,
 * goodsNumber and the base price to show the total. Saving checks required groups and the minimum
 * quantity, calls addToCartFirst, then calls updateCart with the joined ids and counts.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.DialogUtils;
import com.taltador.android.qis.orderUtils.MathUtil;
import com.taltador.android.qis.orderUtils.PopuWinUtils;
import com.taltador.android.qis.orderUtils.ViewUtils;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringFormatUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.ImeEditText;
import com.taltador.android.qis.vo.OrderDetails;
import com.taltador.android.qis.vo.OrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.DensityUtil;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener itself so the two quantity buttons, the Done button and the
 * promotion row share one onClick that switches on the view id.
 */
public class OrderCarDetailsActivity extends AppActivity implements View.OnClickListener {
    /**
     * Key shared by createIntent, which writes the menu id, and onCreate, which reads it back.
     */
    private static final String EXTRA_MENU_ID = "extra_menu_id";
    private TextView tvMenuTitle;
    private TextView txtPrice;
    private ImageView ivMenuLogo;
    private TextView txtGoodsNumber;
    private TextView txtMenuDetailTotal;
    private ListView lsvDialogChoose;

    private ImeEditText edtMenuDetailspecial;
    private Button btnAddToCart;
    private TextView tvDiscountPrice;
    private TextView tvMenuDetailspecial;
    private TextView tvDesc;
    private TextView tvPromotionName;
    private TextView tvMinimum;

    private SimpleListAdapter<OrderDetails> popuWindowAdapter;

    private LinearLayout layoutPopupMenu;
    private LinearLayout layoutPopupMenuBlank;
    private PopupWindow popupWindow;
    private TextView txtPopuTitle;
    private TextView txtPopuSubTitle;
    private LinearLayout layoutMenuOption;
    private Button imvcFoodType;
    private LinearLayout linAdditionalView;
    private RelativeLayout relMenuDiscountPrice;
    private LinearLayout lvPromotion;


    private LinearLayout lvOptions;
    private MenuService service = RESTfulClient.getInstance().getClientProxy(MenuService.class);
    /**
     * Starts at 1 until setMenuData replaces it with the quantity already in the cart; the
     * subtract button never takes it below 1.
     */
    private int goodsNumber = 1;
    /**
     * Only enforced in checkAddToCart, and only when it is greater than 1.
     */
    private int minOrderNum = 1;
    private String menuId;

    /**
     * Stays null until a load succeeds; onResume, the Done button, onActivityResult and
     * reCalPlayPrice all treat null as "not loaded yet".
     */
    private OrderVO menu;
    /**
     * Counts per detail, indexed like popuPage entries: 0 means not chosen, 1 means ticked for
     * check-style rows, and any positive value is a quantity for quantity-style rows. It is
     * reassigned each time a popup opens, and createView reads it by row position, so it must be
     * at least as long as popuPage's entries.
     */
    private int[] popuAdapter;
    /**
     * Request code for the sign-in screen; onActivityResult matches it to resume adding to the
     * cart.
     */
    private static int REQUEST_SIGNIN_ADD_CART = 83;

    /**
     * Entries are the item's option groups, each carrying its derived additionInfo, price,
     * displayPrice, additionIds and additionIdNums.
     */
    private Page<OrderDetails> page = new Page<OrderDetails>();
    /**
     * Holds the details of the group whose popup is currently open.
     */
    private Page<OrderDetails> popuPage = new Page<OrderDetails>();
    /**
     * Copied from the tapped group: 1 shows check boxes and allows several picks, and 0 means
     * picking one replaces the others.
     */
    private int isMultiple;
    /**
     * Cap on picks for multi-choice groups; every check tests mMaxChoice > 0, so 0 means no cap.
     */
    private int mMaxChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_menu_detail);
        menuId = getIntent().getStringExtra(EXTRA_MENU_ID);
        initActionBar();
        initView();
        // The popup and its adapter are built here before any data exists. The fetch waits for
        // onResume, so both are ready before a group row can be tapped.
        initAdapter();
    }

    private void initView() {
        tvMenuTitle = (TextView) findViewById(R.id.tvMenuTitle);
        txtPrice = (TextView) findViewById(R.id.txtMenuDetailTopPrice);
        tvDiscountPrice = (TextView) findViewById(R.id.tvDiscountPrice);

        lvOptions = (LinearLayout) findViewById(R.id.lvOptions);
        tvDesc = (TextView) findViewById(R.id.tvDesc);

        ivMenuLogo = (ImageView) findViewById(R.id.ivMenuLogo);
        txtGoodsNumber = (TextView) findViewById(R.id.txtDetailGoodsNumber);
        txtGoodsNumber.setText(String.valueOf(goodsNumber));
        tvMinimum = (TextView) findViewById(R.id.tvMinimum);
        txtMenuDetailTotal = (TextView) findViewById(R.id.txtMenuDetailTotal);
        findViewById(R.id.btnMenuDetailSubtract).setOnClickListener(this);
        findViewById(R.id.btnMenuDetailAdd).setOnClickListener(this);

        btnAddToCart = (Button) findViewById(R.id.btnMenuDetailAddCart);
        // The label is set in code, replacing whatever the layout gives the button.
        btnAddToCart.setText("Done");
        btnAddToCart.setOnClickListener(this);
        tvMenuDetailspecial = (TextView) findViewById(R.id.tvMenuDetailspecial);
        edtMenuDetailspecial = (ImeEditText) findViewById(R.id.edtMenuDetailspecial);
        // The instruction is shown as a read-only label; tapping it swaps in the editor, puts the
        // cursor at the end so typing appends, and opens the soft keyboard.
        tvMenuDetailspecial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tvMenuDetailspecial.setVisibility(View.GONE);
                edtMenuDetailspecial.setVisibility(View.VISIBLE);
                edtMenuDetailspecial.requestFocus();
                edtMenuDetailspecial.setSelection(edtMenuDetailspecial.getText().length());
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtMenuDetailspecial, 0);
            }
        });
        // On losing focus the typed text is copied back to the label and the views swap back.
        // upload reads the instruction from the edit field, not the label.
        edtMenuDetailspecial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    tvMenuDetailspecial.setText(edtMenuDetailspecial.getText().toString());
                    tvMenuDetailspecial.setVisibility(View.VISIBLE);
                    edtMenuDetailspecial.setVisibility(View.GONE);
                }
            }
        });
        // Enter or Back, on key down, performs the same copy-and-swap as losing focus; the
        // listener returns false for every key.
        edtMenuDetailspecial.setOnKeyPreImeListener(new ImeEditText.OnKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    tvMenuDetailspecial.setText(edtMenuDetailspecial.getText().toString());
                    tvMenuDetailspecial.setVisibility(View.VISIBLE);
                    edtMenuDetailspecial.setVisibility(View.GONE);
                }
                return false;
            }
        });
        imvcFoodType = (Button) findViewById(R.id.imvcFoodType);
        linAdditionalView = (LinearLayout) findViewById(R.id.linAdditionalView);

        relMenuDiscountPrice = (RelativeLayout) findViewById(R.id.relMenuDiscountPrice);
        lvPromotion = (LinearLayout) findViewById(R.id.lv_promotion);
        tvPromotionName = (TextView) findViewById(R.id.tv_promotion_name);
        // Taps on the promotion row go to onClick, which opens the sale items screen.
        lvPromotion.setOnClickListener(this);
    }

    /**
     * Derives each group's text, price, ids and counts from the quantities the server sent with
     * its details. It runs once per load, before any popup has been opened.
     */
    private void refreshOptionsViewFirst() {
        lvOptions.removeAllViews();
        for (int i = 0; i < page.getEntries().size(); i++) {
            final OrderDetails entry = page.getEntries().get(i);

            String showTitle = "";
            String additionId = "";
            String additionIdNum = "";

            int extraNum = 0;
            double price = 0;
            double extraPrice = 0;
            int freeOfSelection = 0;

            // Used here only as scratch for one group at a time; after the loop it holds the last
            // group's counts, and a popup overwrites it again when it opens.
            popuAdapter = new int[entry.getDetails().size()];

            for (int j = 0; j < entry.getDetails().size(); j++) {
                OrderDetails orderDetails = entry.getDetails().get(j);
                popuAdapter[j] = orderDetails.getQuantity();

                if (orderDetails.getQuantity() > 0) {
                    //item title
                    if (showTitle.length() == 0) {
                        showTitle += orderDetails.getName();
                        additionId += orderDetails.getAdditionId();
                        additionIdNum += orderDetails.getQuantity();
                    } else {
                        showTitle = showTitle + ", " + orderDetails.getName();
                        additionId = additionId + "," + orderDetails.getAdditionId();
                        additionIdNum = additionIdNum + "," + orderDetails.getQuantity();
                    }
                    double curPrice = orderDetails.getPrice();
                    // A check-style detail adds its price once, whatever its count.
                    if (orderDetails.getAllowAllocateQuantities() == OrderDetails.NOT_ALLOW_QUANTITIES) {//not allow multiple quantities
                        price += curPrice;
                    } else {//allow multiple quantities
                        // A priced quantity-style detail adds count × price, e.g. 3 × 2.00 = 6.00.
                        if (curPrice > 0) {
                            price += popuAdapter[j] * curPrice;
                        } else {//price==0
                            // A zero-priced detail without its own price joins a shared pool
                            // priced after the loop; extraPrice and freeOfSelection keep the
                            // values of the last such detail.
                            if (orderDetails.getIsUniquePrice() == OrderDetails.NOT_UNIQUE_PRICE) {//detail has no unique price
                                extraNum += popuAdapter[j];
                                extraPrice = orderDetails.getExtraPrice();
                                freeOfSelection = orderDetails.getFreeOfSelections();
                            }
                        }
                    }
                }
            }
            //extra
            price += Math.max(0, extraNum - freeOfSelection) * extraPrice;
            // Before rounding, the pool adds (extraNum − freeOfSelection) × extraPrice, never
            // below zero. For example, 5 pooled picks with 2 free at 1.5 each add 4.5, and with a
            // 3 × 2.00 detail the group totals 10.5. MathUtil.round then keeps two decimals.
            price = MathUtil.round(price, 2);
            // Results are written onto menu's group at the same index, and page is pointed at
            // menu's option list again. This relies on page and menu's options having the same
            // order, as setMenuData fills page from data.getOptions().
            ArrayList<OrderDetails> arr = menu.getOptions();
            OrderDetails odl = arr.get(i);
            odl.setAdditionInfo(showTitle);

            if (showTitle.length() >= 0) {
                odl.setPrice(price);
                // "$%1s" prints the double's string form with a minimum width of 1, so 10.5
                // becomes "$10.5"; the total uses two fixed decimals instead.
                odl.setDisplayPrice(String.format("$%1s", price));
            } else {
                odl.setPrice(0);
                odl.setDisplayPrice("");
            }
            odl.setAdditionIds(additionId);
            odl.setAdditionIdNums(additionIdNum);
            arr.set(i, odl);
            page.setEntries(arr);
            // The row is built only after the group is updated, so it shows the new text and
            // price.
            lvOptions.addView(getConvertView(entry, i));
        }
    }

    /**
     * Rebuilds the rows from the groups' stored values without pricing them again; the popup's OK
     * handler stores those values first.
     */
    private void refreshOptionsView() {
        lvOptions.removeAllViews();
        for (int i = 0; i < page.getEntries().size(); i++) {
            final OrderDetails entry = page.getEntries().get(i);
            lvOptions.addView(getConvertView(entry, i));
        }
    }

    private void initActionBar() {
        // The bar's back arrow behaves like the back key, which finishes the screen.
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                backKeyCallBack();
            }
        });
    }

    private View getConvertView(final OrderDetails entry, final int position) {
        // A fresh row is inflated every time because lvOptions is a plain LinearLayout that is
        // cleared and refilled in full.
        View convertView = App.getLayoutInflater().inflate(R.layout.adapter_food_order, null);
        TextView tvOrderTitle;
        TextView tvMenuContent;
        TextView tvMenuPrice;
        View line;
        tvOrderTitle = (TextView) convertView.findViewById(R.id.txtFoodOrderTitle);
        tvMenuContent = (TextView) convertView.findViewById(R.id.txtFoodOrderContent);
        tvMenuPrice = (TextView) convertView.findViewById(R.id.txtFoodOrderPrice);
        line = convertView.findViewById(R.id.viewLine);
        // The divider is hidden under the last row only.
        if (position == page.getEntries().size() - 1) {
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
        }

        tvMenuContent.setText(entry.getAdditionInfo());
        // A group with no chosen details shows neither its content line nor its price.
        if (StringTools.isEmpty(entry.getAdditionInfo())) {
            tvMenuContent.setVisibility(View.GONE);
            tvMenuPrice.setVisibility(View.GONE);
        } else {
            tvMenuContent.setVisibility(View.VISIBLE);
            tvMenuPrice.setVisibility(View.VISIBLE);
        }
        String optionName = entry.getName();
        // A required group gets a suffix from resources; middle ellipsizing keeps both the start
        // of the name and the suffix visible when the title is too long.
        if (entry.getIsNeedChoice() == 1) {
            optionName += getString(R.string.fond_order_required);
            tvOrderTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        } else {
            tvOrderTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
        tvOrderTitle.setText(optionName);

        if (StringTools.isEmpty(entry.getAdditionInfo())) {
            tvMenuContent.setVisibility(View.GONE);
            tvMenuPrice.setVisibility(View.GONE);
        } else {
            tvMenuContent.setVisibility(View.VISIBLE);
            tvMenuPrice.setVisibility(View.VISIBLE);
        }
        // A zero price shows blank rather than "$0.0".
        if (entry.getPrice() == 0) {
            tvMenuPrice.setText("");
        } else {
            tvMenuPrice.setText(entry.getDisplayPrice());
        }

        // Opening a group's popup. The new popuAdapter must be sized to this group's details and
        // filled before notifyDataSetChanged, because createView indexes it by row position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMultiple = entry.getIsMultiple();
                mMaxChoice = entry.getMaxChoice();
                popuPage.setEntries(entry.getDetails());
                // More than two details get a fixed 300dp popup body, and two or fewer wrap their
                // content.
                if (popuPage.getEntries().size() > 2) {
                    layoutPopupMenu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(OrderCarDetailsActivity.this, 300)));
                } else {
                    layoutPopupMenu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                popuAdapter = new int[entry.getDetails().size()];
                // Counts are zeroed and then restored from the group's saved ids and counts, so
                // the popup reopens with the last confirmed choice. Changes made in a popup closed
                // without OK are lost here.
                initPopuAdapter();
                initLastAdapterData(entry);
                popuWindowAdapter.notifyDataSetChanged();
                ViewUtils.setPullLvHeight(lsvDialogChoose, 2);

                String titlePopu = getResources().getString(R.string.titlepopu);
                String upNum = "";
                // "(up to N)" is added only for multi-choice groups with a positive cap, e.g. "
                // (up to 3)".
                if (isMultiple == 1 && mMaxChoice > 0) {
                    upNum = " (up to " + mMaxChoice + ")";
                    txtPopuTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                } else {
                    txtPopuTitle.setEllipsize(TextUtils.TruncateAt.END);
                }
                txtPopuTitle.setText(entry.getTitle() + upNum);
                // The group's name is kept as the title's tag; the OK handler finds the group to
                // update by comparing names with it.
                txtPopuTitle.setTag(entry.getName());
                StringBuilder sb = new StringBuilder();
                // With 2 free picks and an extra price of 1.5 the subtitle reads "Pick any 2 items
                // free,extra $1.5/each"; when both parts are empty the option layout is hidden.
                if (entry.getFreeOfSelections() > 0) {
                    sb.append("Pick any " + entry.getFreeOfSelections() + " items free,");
                }
                if (entry.getExtraPrice() > 0) {
                    sb.append("extra $" + entry.getExtraPrice() + "/each");
                }
                if (!StringTools.isEmpty(sb.toString())) {
                    txtPopuSubTitle.setText(sb.toString());
                    layoutMenuOption.setVisibility(View.VISIBLE);
                } else {
                    txtPopuSubTitle.setText("");
                    layoutMenuOption.setVisibility(View.GONE);
                }
                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });
        return convertView;
    }

    private void initAdapter() {
        // Renders popup rows in two styles: a stepper for details that allow quantities and a tick
        // or check box for the rest, both driven by popuAdapter.
        popuWindowAdapter = new SimpleListAdapter<OrderDetails>(popuPage.getEntries(), new ListViewCreator<OrderDetails>() {
            @Override
            public View createView(final OrderDetails entry, View convertView, final int position) {
                // Rows are recycled, so every visibility, icon and listener below is set again on
                // each call rather than once.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item2, null);
                }
                TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.txtChooseName);
                TextView tvMenuPrice = (TextView) convertView.findViewById(R.id.txtChoosePrice);
                ImageView ivMenuLogo = (ImageView) convertView.findViewById(R.id.ivMenuLogo);
                LinearLayout llSubAdd = (LinearLayout) convertView.findViewById(R.id.llSubAdd);
                Button btnQuantitySubtract = (Button) convertView.findViewById(R.id.btnQuantitySubtract);
                TextView tvQuantityNum = (TextView) convertView.findViewById(R.id.tvQuantityNum);

                Button btnQuantityAdd = (Button) convertView.findViewById(R.id.btnQuantityAdd);

                final ImageView btnChoose = (ImageView) convertView.findViewById(R.id.btnChooseItem);

                tvMenuTitle.setText(entry.getName());
                tvMenuPrice.setText(entry.getDisplayPrice());

                if (entry.getIsShowOptionImage() == OrderDetails.SHOW_OPTION_IMAGE) {
                    ivMenuLogo.setVisibility(View.VISIBLE);
                    loadImage(entry.getLogoUrl(), ivMenuLogo);
                } else {
                    ivMenuLogo.setVisibility(View.GONE);
                }
                // A quantity-style row at count 0 shows only the add icon; at 1 or more it shows
                // the stepper with the count.
                if (entry.getAllowAllocateQuantities() == OrderDetails.ALLOW_QUANTITIES) {
                    if (popuAdapter[position] == 0) {
                        llSubAdd.setVisibility(View.GONE);
                        btnChoose.setVisibility(View.VISIBLE);
                        btnChoose.setImageResource(R.drawable.icon_menu_detail_add);
                    } else {
                        llSubAdd.setVisibility(View.VISIBLE);
                        tvQuantityNum.setText("" + popuAdapter[position]);
                        btnChoose.setVisibility(View.GONE);
                    }
                    //++
                    btnQuantityAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Plus raises the count here without a limit; a multi-choice group's
                            // cap is checked only when OK is pressed.
                            popuAdapter[position]++;
                            popuWindowAdapter.notifyDataSetChanged();
                        }
                    });

                    btnQuantitySubtract.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stepper is visible only at a count of 1 or more, so minus at 1
                            // drops to 0 and the row returns to the add icon.
                            popuAdapter[position]--;
                            popuWindowAdapter.notifyDataSetChanged();
                        }
                    });

                    // Tapping the row body only starts a count from 0; later increases go through
                    // the plus button.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (popuAdapter[position] == 0) {
                                popuAdapter[position]++;
                                popuWindowAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    llSubAdd.setVisibility(View.GONE);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemOnClick(btnChoose, position);
                        }
                    });
                    // Multi-choice groups show checked or unchecked boxes; single-choice groups
                    // show the check mark only on the chosen row and keep the others invisible.
                    if (popuAdapter[position] == 1) {
                        if (isMultiple == 1) {
                            btnChoose.setImageResource(R.drawable.check_box_checked);
                            btnChoose.setVisibility(View.VISIBLE);
                        } else {
                            btnChoose.setImageResource(R.drawable.global_check);
                            btnChoose.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (isMultiple == 1) {
                            btnChoose.setImageResource(R.drawable.check_box_unchecked);
                            btnChoose.setVisibility(View.VISIBLE);
                        } else {
                            btnChoose.setImageResource(R.drawable.global_check);
                            btnChoose.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // A detail without its own price hides its price text, since it is charged through
                // the shared pool.
                if (entry.getIsUniquePrice() == OrderDetails.NOT_UNIQUE_PRICE) {
                    tvMenuPrice.setText("");
                }

                return convertView;
            }


        });
        // The single popup window is created once and bound to this adapter for all groups.
        initPopWindow(popuWindowAdapter);
    }

    /**
     * Toggles a check-style detail in the open popup, then redraws the list.
     */
    private void itemOnClick(ImageView btnChoose, int position) {
        // A ticked detail is cleared.
        if (popuAdapter[position] == 1) {
            popuAdapter[position] = 0;
            btnChoose.setImageResource(R.drawable.check_box_checked);
        } else {
            // For single-choice groups every count in the group is zeroed first, so picking one
            // replaces any earlier pick.
            if (isMultiple == 0) {
                initPopuAdapter();
                popuAdapter[position] = 1;
                btnChoose.setImageResource(R.drawable.check_box_unchecked);
            } else {
                // Only counts exactly equal to 1 are counted. When the cap is positive and already
                // reached, the user gets a toast and nothing changes.
                int checkCount = 0;
                for (int i = 0; i < popuAdapter.length; i++) {
                    if (popuAdapter[i] == 1) {
                        checkCount++;
                    }
                }
                Logger.e("bs", "mMaxChoice." + mMaxChoice);
                if (mMaxChoice > 0 && checkCount >= mMaxChoice) {
                    toast(getString(R.string.order_option_out_range));
                } else {
                    popuAdapter[position] = 1;
                    btnChoose.setImageResource(R.drawable.check_box_unchecked);
                }
            }
        }
        // The redraw sets each row's icon again from popuAdapter, replacing the image set just
        // above.
        popuWindowAdapter.notifyDataSetChanged();
    }


    private void reload() {
        showWaitingProgress();
        // Fetches the item for menuId and hands a successful result to setMenuData.
        addOperation(service.getOrderCarDetail(menuId, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When isLoginOtherPhone reports true, nothing else is done with the result.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                // The local variable hides the field; setMenuData assigns the field only on
                // success, so a failed load leaves menu null and the next onResume tries again.
                OrderVO menu = OrderVO.parseMenu(result);
                if (menu.isSuccess()) {
                    setMenuData(menu);
                } else {
                    toast(menu.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                toast(getString(R.string.network_not_available));
                closeProgress();
            }
        }));
    }

    private void upload(boolean isClear) {
        showWaitingProgress();
        // The instruction is read from the edit field and trimmed.
        String instruction = String.valueOf(edtMenuDetailspecial.getText().toString().trim());
        String additionId = "";
        String additionIdNum = "";
        // Each group's ids and counts are appended with a trailing comma, empty groups are
        // skipped, and removeSign strips the final comma. For example, "11,13" and "20" become
        // "11,13,20".
        for (int i = 0; i < page.getEntries().size(); i++) {
            if (!StringTools.isEmpty(page.getEntries().get(i).getAdditionIds())) {
                additionId += page.getEntries().get(i).getAdditionIds() + ",";
            }

            if (!StringTools.isEmpty(page.getEntries().get(i).getAdditionIdNums())) {
                additionIdNum += page.getEntries().get(i).getAdditionIdNums() + ",";
            }
        }
        additionId = removeSign(additionId);
        additionIdNum = removeSign(additionIdNum);
        Log.d("qis_v", "additionId: " + additionId);
        // Sends the cart id, goodsNumber, the joined ids, the instruction, the joined counts and
        // an empty string.
        addOperation(service.updateCart(menu.getCarId(), goodsNumber, additionId, instruction, additionIdNum, "", new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                    // Code "0" shows the message and closes the screen. Code "1" shows a
                    // confirmation dialog whose confirm calls upload(true). Any other outcome only
                    // closes the progress indicator.
                    if (response.getRespCode().equals("0")) {
                        toast(response.getRespDesc());
                        backKeyCallBack();
                    } else if (response.getRespCode().equals("1")) {
                        resutlClearOrder(response.getRespDesc());
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                toast(getString(R.string.network_not_available));
                closeProgress();
            }
        }));
    }

    /**
     * Strips one trailing comma; strings that StringUtil.isEmpty reports as empty come back
     * unchanged.
     */
    private String removeSign(String additionId) {
        if (!StringUtil.isEmpty(additionId)) {
            if (additionId.endsWith(",")) { // if end with `,`
                return additionId.substring(0, additionId.length() - 1);
            }
        }
        return additionId;
    }

    /**
     * Zeroes every count in the open popup.
     */
    private void initPopuAdapter() {
        for (int i = 0; i < popuAdapter.length; i++) {
            popuAdapter[i] = 0;
        }
    }

    /**
     * Restores counts from a group's saved strings, which hold ids and counts in matching order.
     * With ids "7,9" and counts "1,3", the detail whose id is 9 gets 3. Details not listed keep
     * the zero set just before by the caller.
     */
    private void initLastAdapterData(OrderDetails orderDetails) {
        if (!StringTools.isEmpty(orderDetails.getAdditionIdNums())) {
            String[] addtionNum = orderDetails.getAdditionIdNums().split(",");
            String[] additionIds = orderDetails.getAdditionIds().split(",");
            ArrayList<String> addtionIdList = Arrays2List(additionIds);
            for (int j = 0; j < popuPage.getEntries().size(); j++) {
                if (addtionIdList.contains(popuPage.getEntries().get(j).getAdditionId())) {
                    int index = addtionIdList.indexOf(popuPage.getEntries().get(j).getAdditionId());
                    popuAdapter[j] = Integer.valueOf(addtionNum[index]);
                }
            }
        }
    }

    @NonNull
    private ArrayList<String> Arrays2List(String[] names) {
        ArrayList<String> selected = new ArrayList<String>();
        for (String nameStr : names) {
            selected.add(nameStr);
        }
        return selected;
    }

    /**
     * Fills every view from a loaded item and stores it as menu; the options must be priced before
     * the total is shown.
     */
    private void setMenuData(final OrderVO data) {
        menu = data;
        if (StringTools.isEmpty(data.getCategoryTimeName())) {
            imvcFoodType.setVisibility(View.GONE);
        } else {
            imvcFoodType.setVisibility(View.VISIBLE);
        }
        imvcFoodType.setText(data.getCategoryTimeName());
        // The options section is hidden when checkMenuState("menu") returns true or the item has
        // no groups.
        if (checkMenuState("menu") || data.getOptions().size() == 0) {
            linAdditionalView.setVisibility(View.GONE);
        } else {
            linAdditionalView.setVisibility(View.VISIBLE);
        }

        tvMenuTitle.setText(menu.getName());
        txtPrice.setText(String.format("$%s", menu.getPrice()));

        tvDesc.setText(menu.getDescription());
        // The quantity already in the cart replaces the default of 1.
        goodsNumber = menu.getQuantity();
        txtGoodsNumber.setText(String.valueOf(goodsNumber));
        loadImage(menu.getLogoUrl(), ivMenuLogo);
        minOrderNum = data.getMinOrderQty();
        // The minimum-quantity tip is shown only when the source is 2 and the tip is not empty;
        // minOrderNum is stored either way.
        if (data.getSource() == 2 && !StringTools.isEmpty(data.getMinOrderQtyTip())) {
            tvMinimum.setVisibility(View.VISIBLE);
            tvMinimum.setText(data.getMinOrderQtyTip());
        } else {
            tvMinimum.setVisibility(View.GONE);
        }
        tvMenuDetailspecial.setText(menu.getInstruction());
        edtMenuDetailspecial.setText(menu.getInstruction());
        // page is filled and refreshOptionsViewFirst prices each group before reCalPlayPrice sums
        // those prices below.
        page.setEntries(data.getOptions());
        refreshOptionsViewFirst();

        ImageView imvMenuDetailOnsale = (ImageView) findViewById(R.id.imvMenuDetailOnsale);
        // Either branch replaces the price text set above. With no discount, the main field shows
        // the display price; otherwise the main field shows the discount price, and the display
        // price moves to the discount row with the on-sale badge.
        if (StringUtil.isEmpty(menu.getDiscountPrice())) {
            //not promotion
            relMenuDiscountPrice.setVisibility(View.GONE);
            tvDiscountPrice.setText("");
            txtPrice.setText(menu.getDisplayPrice());
            imvMenuDetailOnsale.setVisibility(View.GONE);
        } else {
            tvDiscountPrice.setText(menu.getDisplayPrice());
            relMenuDiscountPrice.setVisibility(View.VISIBLE);
            txtPrice.setText(menu.getDiscountPrice());
            imvMenuDetailOnsale.setVisibility(View.VISIBLE);
        }
        reCalPlayPrice();
        if (!StringUtil.isEmpty(menu.getPromotionTypeId())) {
            lvPromotion.setVisibility(View.VISIBLE);
            String wholeStr = "This item is participating in " + menu.getPromotionTypeName() + " promotion.";
            // StringFormatUtil receives the sentence, the promotion name and a colour, and the
            // result goes into the promotion row.
            StringFormatUtil spanStr = new StringFormatUtil(this, wholeStr, menu.getPromotionTypeName(), R.color.system_font_mark_color).fillColor();
            tvPromotionName.setText(spanStr.getResult());
        } else {
            lvPromotion.setVisibility(View.GONE);
            tvPromotionName.setText("");
        }
    }

    private void initPopWindow(SimpleListAdapter<OrderDetails> orderAdapter) {
        // Builds the option popup once. The blank area and the close button dismiss without
        // saving, and the counts then live only in popuAdapter until the next open rebuilds them.
        View contentView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.popup_menu_list2, null);
        popupWindow = PopuWinUtils.newInstance(this, contentView);

        layoutPopupMenuBlank = (LinearLayout) contentView.findViewById(R.id.layout_popup_menu_blank);
        layoutPopupMenu = (LinearLayout) contentView.findViewById(R.id.layout_popup_menu);
        popupWindow.setContentView(contentView);

        lsvDialogChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
        lsvDialogChoose.setAdapter(orderAdapter);
        lsvDialogChoose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popupWindow.dismiss();
            }
        });

        layoutPopupMenuBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        txtPopuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
        txtPopuSubTitle = (TextView) contentView.findViewById(R.id.txtPopuSubTitle);
        layoutMenuOption = (LinearLayout) contentView.findViewById(R.id.layout_menu_option);
        Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
        //confirm  here computing the item price
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK handler prices the open group the same way refreshOptionsViewFirst does,
                // but from popuAdapter counts and popuPage details instead of the server's
                // quantities.
                String showTitle = "";
                String additionId = "";
                String additionIdNum = "";

                int chooseNum = 0;  //selected item number
                int extraNum = 0;
                double price = 0;
                double extraPrice = 0;
                int freeOfSelection = 0;
                for (int i = 0; i < page.getEntries().size(); i++) {
                    // Groups are matched by name against the title's tag, and every group with
                    // that name receives the same result.
                    if (page.getEntries().get(i).getName().equals(String.valueOf(txtPopuTitle.getTag()))) {
                        for (int j = 0; j < popuAdapter.length; j++) {
                            // Any count of 1 or more makes a detail chosen.
                            if (popuAdapter[j] >= 1) {
                                //item title
                                if (showTitle.length() == 0) {
                                    showTitle += popuPage.getEntries().get(j).getName();
                                    additionId += popuPage.getEntries().get(j).getAdditionId();
                                    additionIdNum += popuAdapter[j];
                                } else {
                                    showTitle = showTitle + ", " + popuPage.getEntries().get(j).getName();
                                    additionId = additionId + "," + popuPage.getEntries().get(j).getAdditionId();
                                    additionIdNum += "," + popuAdapter[j];
                                }

                                double curPrice = popuPage.getEntries().get(j).getPrice();
                                if (popuPage.getEntries().get(j).getAllowAllocateQuantities() == OrderDetails.NOT_ALLOW_QUANTITIES) {
                                    //not allow multiple quantities item
                                    price += curPrice;
                                } else {
                                    //allow multiple quantities
                                    if (curPrice > 0) {
                                        price += popuAdapter[j] * curPrice;
                                    } else {
                                        //extra price
                                        if (popuPage.getEntries().get(j).getIsUniquePrice() == OrderDetails.NOT_UNIQUE_PRICE) {
                                            extraNum += popuAdapter[j];
                                            extraPrice = popuPage.getEntries().get(j).getExtraPrice();
                                            freeOfSelection = popuPage.getEntries().get(j).getFreeOfSelections();
                                        }
                                    }
                                }

                                // chooseNum adds up all counts, e.g. one ticked detail plus a
                                // quantity of 3 gives 4.
                                chooseNum += popuAdapter[j];
                            }
                        }
                        //get the extra price
                        price += Math.max(0, extraNum - freeOfSelection) * extraPrice;

                        // For multi-choice groups with a positive cap, going over it shows a toast
                        // and returns before dismissing, so the popup stays open with its counts.
                        if (page.getEntries().get(i).getIsMultiple() > 0) {
                            if (mMaxChoice > 0 && chooseNum > mMaxChoice) {
                                toast(getString(R.string.order_option_out_range));
                                return;
                            }
                        }

                        price = MathUtil.round(price, 2);
                        // Results are stored on menu's group at the same index, the same way as on
                        // the first pass.
                        ArrayList<OrderDetails> arr = menu.getOptions();
                        OrderDetails odl = arr.get(i);
                        odl.setAdditionInfo(showTitle);
                        if (showTitle.length() >= 0) {
                            odl.setPrice(price);
                            odl.setDisplayPrice(String.format("$%1s", price));
                        } else {
                            odl.setPrice(0);
                            odl.setDisplayPrice("");
                        }
                        odl.setAdditionIds(additionId);
                        odl.setAdditionIdNums(additionIdNum);
                        arr.set(i, odl);
                        page.setEntries(arr);
                        // Rows are rebuilt from the stored values and the total is updated.
                        refreshOptionsView();
                        reCalPlayPrice();
                    }
                }
                // The popup is dismissed after every group has been checked.
                popupWindow.dismiss();
            }
        });


        // A focusable popup takes input focus while it is shown; outside touches are passed to it.
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setFocusable(true);

        // A background drawable is set, with a null bitmap, so the popup has a background
        // alongside setOutsideTouchable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }


    @Override
    protected void backKeyCallBack() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The item is loaded only while nothing is loaded, so returning from sign-in or the sale
        // items screen keeps the user's unsaved edits.
        if (menu == null)
            reload();
    }

    public static Intent createIntent(String menuId) {
        // The intent is built with the app's current activity as its context.
        Intent intent = new Intent(App.getCurrentActivity(), OrderCarDetailsActivity.class);
        intent.putExtra(EXTRA_MENU_ID, menuId);
        return intent;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnMenuDetailSubtract) {
            // The quantity never goes below 1 here; the minimum order is checked only on Done.
            if (goodsNumber > 1) {
                goodsNumber--;
            }
            txtGoodsNumber.setText(String.valueOf(goodsNumber));
            reCalPlayPrice();
        } else if (v.getId() == R.id.btnMenuDetailAdd) {
            goodsNumber++;
            txtGoodsNumber.setText(String.valueOf(goodsNumber));
            reCalPlayPrice();
        } else if (v.getId() == R.id.btnMenuDetailAddCart) {
            // Done is ignored until the item has loaded.
            if (menu == null) {
                return;
            }
            // Signed-in users go straight to checkAddToCart; otherwise sign-in opens with
            // REQUEST_SIGNIN_ADD_CART and onActivityResult continues.
            if (SessionManager.getInstance(this).isLogin()) {
                checkAddToCart(menu.getStoreid());
            } else {
                BaseNavigator.goToSignInActivity(REQUEST_SIGNIN_ADD_CART);
            }
        } else if (v.getId() == R.id.lv_promotion) {
            // Opens the sale items screen with the promotion id, the store id and 0L.
            Intent intent = SaleItemsActivity.createIntent(menu.getPromotionId(), menu.getStoreid(), 0L);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Adding to the cart resumes only after an OK result from sign-in and when the item is
        // loaded.
        if (requestCode == REQUEST_SIGNIN_ADD_CART && resultCode == RESULT_OK && menu != null) {
            checkAddToCart(menu.getStoreid());
        }
    }

    protected void checkAddToCart(String storeId) {
        boolean isNeedout = false;
        // The first required group with no chosen details stops the add, with a message naming
        // that group.
        for (int i = 0; i < page.getEntries().size(); i++) {
            OrderDetails oDetial = page.getEntries().get(i);
            if (oDetial.getIsNeedChoice() == 1 && StringUtil.isEmpty(oDetial.getAdditionInfo())) {
                toast(String.format(getString(R.string.order_addtocart_failed_001), oDetial.getName()));
                isNeedout = true;
                break;
            }
        }
        if (isNeedout) {
            return;
        }
        // The minimum applies only when it is above 1, e.g. a minimum of 3 with a quantity of 2
        // shows a toast and stops.
        if (minOrderNum > 1 && goodsNumber < minOrderNum) {
            toast(getString(R.string.order_addtocart_failed_lessthanminnum, minOrderNum));
            return;
        }
        showWaitingProgress();
        // On success it goes on to upload(false). A failed response shows a yes/no dialog with the
        // server's message, whose yes calls upload(true).
        addOperation(service.addToCartFirst(storeId, menu.getProductId(), new AsyncCallback() {
            @Override
            public void success(Object vo, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(vo))
                    return;
                Response rs = Response.parse(vo);
                if (rs.isSuccess()) {
                    upload(false);
                } else {
                    App.buildSweetDialog().setContentText(rs.getRespDesc()).setCancelText(getString(R.string.btnNo)).showCancelButton(true)
                            .setConfirmText(getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            upload(true);
                        }
                    }).show();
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
     * Total = goodsNumber × (sum of group prices + base price), rounded to two decimals. Groups at
     * 10.5 and 1.0 with a base of 8 and a quantity of 2 give 2 × 11.5 + 16 = 39.0.
     */
    private void reCalPlayPrice() {
        if (menu == null) {
            return;
        }
        String totalFormat = getResources().getString(R.string.txt_menu_detail_total);
        double all = 0;
        for (int i = 0; i < page.getEntries().size(); i++) {
            all += page.getEntries().get(i).getPrice();
        }
        all = MathUtil.round(goodsNumber * all + menu.getPrice() * goodsNumber, 2);
        // "%.2f" always prints two decimals, e.g. "$39.00".
        String money = String.format("$%.2f", all);
        txtMenuDetailTotal.setText(String.format(totalFormat, money));
    }

    private void resutlClearOrder(String messgae) {
        // Asks again under the title "Add to Cart" with the server's message, and confirming calls
        // upload(true).
        DialogUtils.showAskClearGoodsDialog(this, "Add to Cart", messgae, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                upload(true);
            }
        });
    }

}
