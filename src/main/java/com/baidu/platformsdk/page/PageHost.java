package com.baidu.platformsdk.page;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.baidu.platformsdk.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a stack of {@link BasePage}s in one view of an activity: the top page is shown, the ones
 * below are kept for back. Results, close and "to login" go to the activity when it is a
 * {@link BaseActivity}; otherwise a result or close just finishes it.
 */
public class PageHost {
    public final Activity activity;
    public final Context context;
    private final FrameLayout container;
    private final List<BasePage> pages = new ArrayList<BasePage>();

    public PageHost(Activity activity) {
        this.activity = activity;
        this.context = activity;
        this.container = new FrameLayout(activity);
    }

    /** The view the pages are shown in; the activity puts it on screen. */
    public View getView() {
        return container;
    }

    public BasePage getCurrentPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public int getPageCount() {
        return pages.size();
    }

    /** Shows {@code page} over the current one; back returns to it. */
    public void showPage(BasePage page, Bundle bundle) {
        BasePage top = getCurrentPage();
        if (top != null) {
            top.onVisibilityChanged(false, null);
            if (top.contentView != null) {
                top.contentView.setVisibility(View.GONE);
            }
        }
        attach(page, bundle);
    }

    /** Shows {@code page} in place of {@code current} (the top page when current is not held). */
    void replacePage(BasePage current, BasePage page, Bundle bundle) {
        BasePage old = pages.contains(current) ? current : getCurrentPage();
        if (old != null) {
            remove(old);
        }
        attach(page, bundle);
    }

    /**
     * The back key: the top page may consume it; else the top page goes and the one below shows;
     * with one page left the host closes.
     */
    public void onBackPressed() {
        BasePage top = getCurrentPage();
        if (top != null && top.onBackPressed()) {
            return;
        }
        if (pages.size() > 1) {
            remove(top);
            BasePage below = getCurrentPage();
            if (below.contentView != null) {
                below.contentView.setVisibility(View.VISIBLE);
            }
            below.onVisibilityChanged(true, null);
        } else {
            close();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        View target = focus != null ? focus : container;
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /** Closes the host's activity without a page result. */
    public void close() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onClose();
        } else {
            activity.finish();
        }
    }

    /** Shows the login pages (e.g. when a step needs a logged-in user). */
    public void toLogin() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).toLogin();
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        activity.unregisterReceiver(receiver);
    }

    /** Removes every page (the activity is going away). */
    public void destroy() {
        while (!pages.isEmpty()) {
            remove(getCurrentPage());
        }
    }

    void onPageResult(BasePage page, int code, String desc) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onPageResult(code, desc);
        } else {
            activity.finish();
        }
    }

    private void attach(BasePage page, Bundle bundle) {
        View view = page.createView(activity);
        page.contentView = view;
        pages.add(page);
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.bindEvents(activity, view);
        page.onVisibilityChanged(true, bundle);
    }

    private void remove(BasePage page) {
        pages.remove(page);
        page.onVisibilityChanged(false, null);
        page.onDestroy();
        if (page.contentView != null) {
            container.removeView(page.contentView);
        }
    }
}
