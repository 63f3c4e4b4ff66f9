/*
 * Builds the pay page's view from fields the caller fills in first: payOrder, payInfo,
 * onPayListener and the channel info from setChannelInfo. createView reads all of them, so they
 * must be set before it runs. bindEvents then wires the pay button to onPayListener and the close
 * button to host.close. Progress text goes through LoadingUtil's single shared dialog, shown over
 * the host's activity.
 */
package com.baidu.platformsdk.pay.channel.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.LoadingUtil;

import java.util.Locale;

/**
 * The pay page: the order, the channel and the pay centre's note, with a pay button (onPayListener) and
 * a close button. It also shows the channel's loading and progress dialogs, shown or not.
 */
public class PayContext extends BasePage {
    /**
     * Attached to the pay button in bindEvents, so it must be assigned before the view is bound; a
     * null listener leaves the button doing nothing.
     */
    public View.OnClickListener onPayListener;
    /**
     * Dereferenced in createView, so a null order throws there.
     */
    public PayOrderInfo payOrder;
    public String payInfo;
    String channelName;
    String channelIcon;
    String channelDescription;

    public PayContext(PageHost host) {
        super(host);
    }

    /**
     * Must run before createView, which copies these values into the view; a later call does not
     * refresh a view that is already built.
     */
    public void setChannelInfo(String name, String icon, String description) {
        channelName = name;
        channelIcon = icon;
        channelDescription = description;
    }

    @Override
    public View createView(Activity activity) {
        View v = LayoutInflater.from(activity).inflate(ResourceUtil.getIdentifier(activity, "bdp_paycenter_pay", "layout"), null);
        text(v, "bdp_paycenter_product", payOrder.productName);
        // The amount is in cents and formatted with two decimals in Locale.US, so 1999 becomes
        // "19.99" with a dot on any device.
        text(v, "bdp_paycenter_amount", activity.getString(ResourceUtil.getIdentifier(activity, "bdp_paycenter_amount_format", "string"),
                String.format(Locale.US, "%.2f", payOrder.amount / 100.0)));
        text(v, "bdp_paycenter_channel_name", channelName);
        text(v, "bdp_paycenter_channel_desc", channelDescription);
        text(v, "bdp_paycenter_pay_info", payInfo);
        // Without an icon name, or when no drawable has that name (getIdentifier gives 0), the
        // layout's own image stays.
        int icon = channelIcon == null ? 0 : ResourceUtil.getIdentifier(activity, channelIcon, "drawable");
        if (icon != 0) {
            ((ImageView) v.findViewById(ResourceUtil.getIdentifier(activity, "bdp_paycenter_channel_icon", "id"))).setImageResource(icon);
        }
        return v;
    }

    @Override
    public void bindEvents(Activity activity, View view) {
        view.findViewById(ResourceUtil.getIdentifier(activity, "bdp_paycenter_btn_pay", "id")).setOnClickListener(onPayListener);
        view.findViewById(ResourceUtil.getIdentifier(activity, "bdp_paycenter_close", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.close();
            }
        });
    }

    private void text(View root, String id, String value) {
        ((TextView) root.findViewById(ResourceUtil.getIdentifier(root.getContext(), id, "id"))).setText(value);
    }

    public void showLoading() {
        showLoading(ResourceUtil.getIdentifier(getContext(), "bdp_paycenter_loading", "string"));
    }

    public void showProgress(String text) {
        // Replaces any loading dialog already shown, since LoadingUtil keeps only one.
        LoadingUtil.show(host.activity, text);
    }

    public void hideProgress() {
        // Hides whichever dialog LoadingUtil holds, even one another page opened.
        LoadingUtil.hide();
    }
}
