package com.baidu.platformsdk;

import android.app.Activity;

import com.baidu.platformsdk.page.PageHost;

/** An SDK activity; one that shows pages returns its {@link PageHost} and takes their results. */
public abstract class BaseActivity extends Activity {

    /** The host of this activity's pages, or null when it shows none. */
    public abstract PageHost getViewControllerManager();

    /** A page finished with this result. */
    public void onPageResult(int code, String desc) {
        finish();
    }

    /** A page closed the activity without a result. */
    public void onClose() {
        finish();
    }

    /** A page needs the user to log in first. */
    public void toLogin() {
    }

    @Override
    public void onBackPressed() {
        PageHost host = getViewControllerManager();
        if (host != null) {
            host.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
