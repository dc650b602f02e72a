/*
 * Splits list rows into two view types based on each item's group-time string. Type 0 marks a row
 * that starts a new group. Type 1 marks a row whose time matches the row above.
 */
package com.taltador.android.qis.adapter;

import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;

import java.util.List;

public class GroupListAdapter<T extends GroupListAdapter.GroupTime> extends SimpleListAdapter <T>{

    public GroupListAdapter(List<T> data, ListViewCreator <T> creator) {
        super(data, creator);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 0;
        }
        String currentTime = getItem(position).getGroupTime();
        String lastTime = getItem(position - 1).getGroupTime();
        // Example: times "A","A","B" give types 0,1,0. The previous row's time must not be null,
        // since equals is called on it.
        if(lastTime.equals(currentTime)){
            return 1;
        }
        return 0;
    }

    @Override
    public GroupTime getItem(int position) {
        return (GroupTime) super.getItem(position);
    }

    public interface GroupTime{
        public String getGroupTime();
    }
}
