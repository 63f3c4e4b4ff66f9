package com.baidu.platformsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.baidu.platformsdk.autologin.PhoneBindView;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.utils.ResourceUtils;
import com.baidu.platformsdk.utils.ToastUtil;

/**
 * Binds a phone to the logged-in guest account: the activity shows a {@link PhoneBindView}. Opened
 * with extra {@link #EXTRA_GUEST_FORBID} true when guests may no longer play; then it cannot be
 * closed before the bind.
 */
public class VisitorBindActivity extends BaseActivity {
    public static final String EXTRA_GUEST_FORBID = "guest_forbid";

    /** Told how a bind ended: 0 bound (and logged in as the bound account), else the server's code. */
    public interface BindListener {
        void onResult(int code, String message);
    }

    private PageHost host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = new PageHost(this);
        setContentView(host.getView());
        host.showPage(new BindPage(host), null);
    }

    @Override
    public PageHost getViewControllerManager() {
        return host;
    }

    @Override
    protected void onDestroy() {
        host.destroy();
        super.onDestroy();
    }

    /** True, with the note shown, when guests are forbidden (this activity was opened saying so). */
    public static boolean showIsGuestforbidNote(Context context) {
        boolean forbidden = context instanceof Activity
                && ((Activity) context).getIntent().getBooleanExtra(EXTRA_GUEST_FORBID, false);
        if (forbidden) {
            ToastUtil.show(context, ResourceUtils.getString(context, "bdp_account_guest_forbid_note"));
        }
        return forbidden;
    }

    /** The page holding the bind view; a bind ends the activity, a failure is shown as a toast. */
    static final class BindPage extends BasePage implements BindListener {
        BindPage(PageHost host) {
            super(host);
        }

        @Override
        public View createView(Activity activity) {
            return new PhoneBindView(this, this).getView();
        }

        @Override
        public boolean onBackPressed() {
            return showIsGuestforbidNote(getContext());
        }

        @Override
        public void onResult(int code, String message) {
            if (code == 0) {
                ToastUtil.show(getContext(), ResourceUtils.getString(getContext(), "bdp_account_bind_success"));
                finishWithResult(code, message);
            } else {
                ToastUtil.show(getContext(), message);
            }
        }
    }
}
