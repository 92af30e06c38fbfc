// Stand-in for the APICloud app engine: the web view a page runs in, made on an Activity.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.webkit.WebView;

public class UZWebView extends WebView {

    public UZWebView(Activity activity) {
        super(activity);
    }
}
