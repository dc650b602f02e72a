/*
 * List adapter for store records, built either with a caller-supplied view creator or with a
 * built-in one that fills a store-locator row. The built-in creator inflates a row only when none
 * is recycled, then writes the name, formatted address and distance.
 */
package com.taltador.android.qis.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.store.R;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;

import java.util.List;

public class StoreListAdapter extends SimpleListAdapter<StoreVO> {
    public StoreListAdapter(List<StoreVO> data, ListViewCreator<StoreVO> creator) {
        super(data, creator);
    }

    /**
     * The activity is kept only to resolve the address format string resource.
     */
    public StoreListAdapter(final Activity context, List<StoreVO> data) {
        this(data, new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                // A recycled row keeps its old text, so all three views are rebound on every call
                // to overwrite stale values.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_store_locator_item, null);
                }
                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                tvStoreName.setText(entry.getName());
                // The address resource takes four arguments in this order: address, city, state,
                // zipcode.
                tvDetailAddress.setText(context.getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                return convertView;
            }
        });
    }
}
