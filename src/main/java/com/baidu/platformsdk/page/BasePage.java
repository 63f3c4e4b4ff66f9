package com.baidu.platformsdk.page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.baidu.platformsdk.utils.LoadingUtil;

/**
 * One screen shown inside a {@link PageHost}. The host calls {@link #createView}, adds the view,
 * then {@link #bindEvents} and {@link #onVisibilityChanged}(true, bundle).
 */
public abstract class BasePage {
    public final PageHost host;
    View contentView;

    public BasePage(PageHost host) {
        this.host = host;
    }

    public Context getContext() {
        return host.activity;
    }

    public View getContentView() {
        return contentView;
    }

    public abstract View createView(Activity activity);

    /** Runs after {@link #createView}, with the view it made; attach listeners here. */
    public void bindEvents(Activity activity, View view) {
    }

    /** The page comes to the front ({@code visible}) or goes behind another or away. */
    public void onVisibilityChanged(boolean visible, Bundle bundle) {
        if (visible) {
            onPageShown();
        }
    }

    /** The page is at the front again. */
    public void onPageShown() {
    }

    /** True when the page consumed the back key; false lets the host go back a page (or close). */
    public boolean onBackPressed() {
        return false;
    }

    /** The page leaves the host for good. */
    public void onDestroy() {
    }

    /** Hands the page's result to the host (for the container: the login result). */
    public void finishWithResult(int code, String desc) {
        host.onPageResult(this, code, desc);
    }

    /** Shows {@code page} in place of this one. */
    public void replacePage(BasePage page, Bundle bundle) {
        host.replacePage(this, page, bundle);
    }

    /** Shows {@code page} over this one; back returns here. */
    public void pushPage(BasePage page, Bundle bundle) {
        host.showPage(page, bundle);
    }

    /** Shows the loading dialog with the string resource {@code resId}. */
    public void showLoading(int resId) {
        LoadingUtil.show(host.activity, resId == 0 ? null : host.activity.getString(resId));
    }

    public void hideLoading() {
        LoadingUtil.hide();
    }
}
