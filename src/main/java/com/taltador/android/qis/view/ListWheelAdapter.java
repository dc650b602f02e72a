package com.taltador.android.qis.view;

import java.util.List;

/**
 * Wheel items from a list of strings.
 */
public class ListWheelAdapter implements WheelAdapter {

    private final List<String> items;
    /** Width in pixels the wheel asks for; see WheelView. */
    private final int maxLength;

    public ListWheelAdapter(List<String> items, int maxLength) {
        this.items = items;
        this.maxLength = maxLength;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        return maxLength;
    }
}
