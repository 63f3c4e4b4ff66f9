/*
 * Builds its whole layout in code: a white FrameLayout holding a fixed-size WebView and,
 * optionally, a close button. Sizes go through GdInit.dip2px, so the arguments are in dp. A new
 * WebView is made for each view and destroyed in onDestroyView.
 */
package com.soldetix.init.fragment;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldetix.init.GdInit;

/**
 * A dialog showing a web page. Arguments: webUrl, webWidth and webHeight (dp), close_show 1 for a close
 * button, no_padding 1 for no frame around the page.
 */
public class WebViewDailogFragment extends DialogFragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments fall back to an empty Bundle. That gives the defaults below: a 300 by
        // 260 dp page, a 10 dp frame, no close button and an empty URL.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.WHITE);
        if (args.getInt("no_padding", 0) != 1) {
            // The frame adds 10 dp on each side, so a 300 dp wide page sits in a 320 dp wide
            // frame.
            int padding = GdInit.dip2px(10);
            root.setPadding(padding, padding, padding, padding);
        }
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new FrameLayout.LayoutParams(GdInit.dip2px(args.getInt("webWidth", 300)),
                GdInit.dip2px(args.getInt("webHeight", 260))));
        if (args.getInt("close_show", 0) == 1) {
            TextView close = new TextView(getActivity());
            close.setText("×");
            close.setTextSize(20);
            close.setTextColor(Color.DKGRAY);
            close.setGravity(Gravity.CENTER);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Added after the WebView, so the FrameLayout draws it over the page's top-end corner.
            root.addView(close, new FrameLayout.LayoutParams(GdInit.dip2px(32), GdInit.dip2px(32), Gravity.TOP | Gravity.END));
        }
        webView.loadUrl(args.getString("webUrl", ""));
        return root;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Frees the page's resources. Setting the field to null keeps a destroyed WebView from
            // being used again.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
