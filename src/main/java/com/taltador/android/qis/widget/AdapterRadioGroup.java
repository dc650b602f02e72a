package com.taltador.android.qis.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taltador.android.qis.rewards.R;
import com.taltador.android.ui.adapter.SimpleListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * RadioGroups are usually used with 2 columns, but might need to be 3+.
 * It's too difficult to set up multiple rows manually.
 * Automate that with this custom layout.
 */
public class AdapterRadioGroup extends RadioGroup {
    /**
     * Rows are rebuilt from this adapter only when notifyAdapter() is called; setting it alone
     * changes nothing on screen.
     */
    private SimpleListAdapter<?> adapter;
    private float columns; //yes, even this is capable of being "decimal" columned.. much easier to set up layouts with dimens though
    private List<RadioButton> radios = new ArrayList<RadioButton>();

    // This constructor is used by LayoutInflater
    public AdapterRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdapterRadioGroup);
        // Falls back to 2 columns when the layout does not set the columns attribute.
        columns = typedArray.getFloat(R.styleable.AdapterRadioGroup_columns, 2);
        // The TypedArray must be recycled once the value is read.
        typedArray.recycle();
    }

    /**
     * Rebuilds every row from the adapter. Call it after setAdapter() and after each data change.
     * Does nothing while the adapter is null.
     */
    public void notifyAdapter() {
        if (adapter != null) {
            int c, i, container_c, pos;
            // Clearing both the views and the list keeps repeated calls from stacking duplicate
            // rows or buttons.
            removeAllViews();
            radios.clear();
            c = adapter.getCount(); //collection size
            // With 5 items and 2 columns, ceil(2.5) = 3 rows; the last row holds one button.
            container_c = (int) Math.ceil((double) c / columns); //number of rows, including partials
            for (i = 0; i < container_c; i++) {
                LinearLayout linear = new LinearLayout(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linear.setLayoutParams(params);
                // The weight sum equals the column count and each cell has weight 1, so a short
                // last row keeps its cells at full-row width.
                linear.setWeightSum(columns);

                for (int j = 0; j < columns; j++) {
                    View view = null;
                    // Flat adapter index. With 2 columns, row 1 column 1 gives 1*2+1 = 3.
                    pos = (int) (i * columns + j);
                    if (c > pos) { //leaves the "remaining" columns in the row empty. Cannot simply execute i < columns as the last row may not be "full"
                        // A null convertView is passed, so the adapter builds a fresh view for
                        // each item.
                        view = adapter.getView(pos, view, this);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        view.setLayoutParams(params2);
                        linear.addView(view);
                    }

                    // A view can have only one parent, so the row is removed before being added
                    // again on each column pass.
                    removeView(linear);
                    addView(linear);

                    // The adapter's views must be RadioButtons, or this cast throws.
                    if (view != null) {
                        radios.add((RadioButton) view);
                    }
                }

                invalidate();
            }
        }
    }

    public SimpleListAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(SimpleListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public List<RadioButton> getRadios() {
        return radios;
    }

    public void setRadios(List<RadioButton> radios) {
        this.radios = radios;
    }
}
