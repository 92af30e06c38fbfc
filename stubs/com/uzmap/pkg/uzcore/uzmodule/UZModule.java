// Stand-in for the APICloud app engine: the base of a module that the engine creates for a page.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public abstract class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return webView.getContext();
    }

    public void runOnUiThread(Runnable action) {
        ((Activity) getContext()).runOnUiThread(action);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    /** Called by the engine when the page closes. */
    protected void onClean() {
    }
}
