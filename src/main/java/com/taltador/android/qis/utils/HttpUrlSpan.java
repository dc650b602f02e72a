/*
 * Link span that overrides the default URLSpan click, which fires a view intent, passing the
 * stored label and the URL to BaseNavigator.goToUrlActivity instead, and draws the link underlined
 * in a fixed RGB color.
 */
package com.taltador.android.qis.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.taltador.android.qis.app.BaseNavigator;

public class HttpUrlSpan extends URLSpan {
    private String label;
    
    public HttpUrlSpan(String url, String label) {
        super(url);
        this.label = label;
    }

    @Override
    public void onClick(View widget) {
        BaseNavigator.goToUrlActivity(label, getURL());
    }
    
    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Color.rgb(0xED, 0x95, 0x21));
        ds.setUnderlineText(true);
    }

}
