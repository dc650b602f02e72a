package com.taltador.android.qis.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * 下拉刷新的组件界面.<p>
 * 类名 ILoadingLayout<p>
 *
 */
public interface ILoadingLayout {

    /** 标签. */
    public abstract void setLastUpdatedLabel(CharSequence label);

    /**
     * 设置下载区素材.
     *
     * @param drawable
     *      素材
     */
    public abstract void setLoadingDrawable(Drawable drawable);

    /**
     * 下拉区标签.
     *
     * @param pullLabel
     *      下拉区释放标签
     */
    public abstract void setPullLabel(CharSequence pullLabel);

    /**
     * 刷新标签.
     *
     * @param refreshingLabel
     *      刷新标签
     */
    public abstract void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * 设置下拉释放标签.
     *
     * @param releaseLabel
     *      拉释放标签
     */
    public abstract void setReleaseLabel(CharSequence releaseLabel);

    /**
     * 设置标签字体.
     *
     * @param tf
     *      字体
     */
    public void setTextTypeface(Typeface tf);
}
