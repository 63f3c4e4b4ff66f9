/*
 * Shows a choice between two buttons, each of which swaps this page for a login page: phone login
 * or username login. The host first calls createView, which inflates the layout and keeps both
 * buttons in fields. It then calls bindEvents, which attaches the clicks. guestFlag is passed
 * unchanged to the phone page.
 */
package com.baidu.platformsdk.autologin;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;

/**
 * Lets the user choose between phone login and username login. guestFlag is handed on to PhoneLoginView
 * ("0" turns guest login off).
 */
public final class LoginSelectPage extends BasePage {

    private final String guestFlag;

    private View phoneButton;

    private View usernameButton;

    public LoginSelectPage(PageHost host, String guestFlag) {
        super(host);
        this.guestFlag = guestFlag;
    }

    @Override
    public View createView(Activity activity) {
        View v = LayoutInflater.from(activity).inflate(
                ResourceUtil.getIdentifier(activity, "bdp_view_login_select", "layout"), null);
        phoneButton = v.findViewById(ResourceUtil.getIdentifier(activity, "btn_select_phone", "id"));
        usernameButton = v.findViewById(ResourceUtil.getIdentifier(activity, "btn_select_username", "id"));
        return v;
    }

    @Override
    public void bindEvents(Activity activity, View contentView) {
        // This relies on createView having already set both buttons, which the host does before
        // calling bindEvents.
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replacePage takes this page off the host's stack, so pressing back on the login
                // page does not come back here.
                replacePage(new PhoneLoginView(host, guestFlag), null);
            }
        });
        usernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replacePage(new UsernameLoginPage(host), null);
            }
        });
    }
}
