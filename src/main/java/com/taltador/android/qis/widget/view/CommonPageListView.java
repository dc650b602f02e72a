/*
 * Fills a MeasuredListView subclass with CommonPageVO rows. loadData wraps the list in a
 * SimpleListAdapter whose ListViewCreator inflates one lv_commons row per entry and sets its icon,
 * title, click listener and divider. For the coupon and news modules it also attaches a BadgeView
 * to the row's content text and registers it with PageContainer. The adapter is kept in a field so
 * notifyDataSetChanged can refresh the rows later without another loadData call.
 */
package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.PageContainer;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.vo.CommonPageVO;
import com.taltador.android.qis.widget.BadgeView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.view.MeasuredListView;

import java.util.List;

public class CommonPageListView extends MeasuredListView {

    private LayoutInflater mInflater;
    private Context context;
    private SimpleListAdapter<CommonPageVO> simpleListAdapter;

    public CommonPageListView(Context context) {
        super(context);
        init(context);
    }

    public CommonPageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonPageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors; the Context is kept so the row badges can be built against
     * it later.
     */
    private void init(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void loadData(List<CommonPageVO> data) {
        // Index of the last row, used to hide its divider. An empty list gives -1, which no
        // position matches, and a null list throws NullPointerException here.
        final int size = data.size() - 1;
        ListViewCreator<CommonPageVO> listv = new ListViewCreator<CommonPageVO>() {
            @Override
            public View createView(CommonPageVO entry, View convertView, int position) {
                // A new row is inflated on every call instead of reusing convertView, so the badge
                // setup below runs again each time this entry's row is built.
                View view = mInflater.inflate(R.layout.lv_commons, null);
                view.setContentDescription(entry.getText());
                ImageView iv = (ImageView) view.findViewById(R.id.iv_common_logo);

                if (entry.isHasImage()) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(entry.getResId());
                } else {
                    iv.setVisibility(View.GONE);
                }

                View line = view.findViewById(R.id.v_common_line);
                TextView title = (TextView) view.findViewById(R.id.tv_common_title);
                title.setText(entry.getText());
                TextView content = (TextView) view.findViewById(R.id.tv_common_content);
                if (entry.getOnClickListener() != null) {
                    view.setOnClickListener(entry.getOnClickListener());
                }
                // INVISIBLE rather than GONE hides the text but keeps its space in the row. The
                // BadgeView is built on that view and handed to PageContainer before refreshNotify
                // is called.
                if ("coupon".equals(entry.getModule())) {
                    content.setVisibility(View.INVISIBLE);
                    BadgeView bv = new BadgeView(CommonPageListView.this.context, content);
                    bv.setBadgePosition(5);
                    PageContainer.setCouponBadgeInMore(bv);
                    NotifyHelper.refreshNotify(); // 立即查询优惠卷
                }else if ("news".equals(entry.getModule())) {
                    content.setVisibility(View.INVISIBLE);
                    BadgeView bv = new BadgeView(CommonPageListView.this.context, content);
                    bv.setBadgePosition(5);
                    PageContainer.setNewsBadgeInMore(bv);
                    NotifyHelper.refreshNotify(); // 立即查询消息
                }
                // 最后一行不显示line
                if (position == size) {
                    // With 3 entries size is 2, so only position 2 loses its divider and positions
                    // 0 and 1 keep it.
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
                return view;
            }
        };
        // Each call replaces the adapter, so a later notifyDataSetChanged affects only the most
        // recent list.
        simpleListAdapter = new SimpleListAdapter<CommonPageVO>(data, listv);
        setAdapter(simpleListAdapter);
        simpleListAdapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged(){
        if (simpleListAdapter != null){
            simpleListAdapter.notifyDataSetChanged();
        }
    }
}
