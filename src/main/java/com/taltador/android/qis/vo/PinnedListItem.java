/*
 * Marks a serializable list row as either a section header or a plain item. setSection keeps
 * viewType in step, so true gives SECTION (1) and false gives ITEM (0).
 */
package com.taltador.android.qis.vo;

import java.io.Serializable;

public class PinnedListItem implements Serializable {
    private static final long serialVersionUID = -5642345287637914374L;
    public static final int   ITEM             = 0;
    public static final int   SECTION          = 1;
    private boolean           isSection;
    private int               viewType;

    public boolean isSection() {
        return isSection;
    }

    /**
     * Calling this is the only way here to set both fields at once; setViewType alone changes
     * viewType without touching isSection.
     */
    public void setSection(boolean isSection) {
        this.isSection = isSection;
        setViewType(this.isSection ? SECTION : ITEM);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

}
