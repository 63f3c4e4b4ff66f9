package com.baidu.platformsdk.autologin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.api.RequestTask;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;

/**
 * Auto-login page. It shows the account being logged in and animates progress dots; when login
 * fails it falls back to another login page.
 */
public final class AutoLoginController extends BasePage {
   private Context activity;
   
   private CallbackQueue pendingCallbacks;
   RequestTask pendingTask;
   public boolean loginInProgress = false;
   public TextView loginTypeText;
   public TextView accountText;
   public TextView loggingInText;
   private TextView loggingDotsText;
   public LinearLayout accountContainer;
   public View changeAccountButton;
   public View autoLoginBody;
   public boolean hasSavedAccount = false;

   public AutoLoginController(PageHost pageHost) {
      super(pageHost);
   }

   /**
    * Opens the username login page when the stored login type is exactly "account", else (a missing
    * key reads as "") the phone login page.
    */
   public final void tryAutoLogin() {
      SharedPreferences prefs = this.host.context.getSharedPreferences("login_isfirst_PrivacyAgree", Activity.MODE_PRIVATE);
      String loginType = prefs.getString("login_type", "");
      if (loginType.equals("account")) {
         UsernameLoginPage loginPage = new UsernameLoginPage(this.host);
         replacePage(loginPage, null);
      } else {
         replacePage(new PhoneLoginView(this.host, "1"), null);
      }

   }

   /**
    * Opens phone login prefilled with the last username. Does nothing when that name is null or
    * empty.
    */
   final void autoLoginWithCachedUser() {
      String username = ((GlobalConfig) null).settings.lastUsername;
      if (!TextUtils.isEmpty(username)) {
         PhoneLoginView phonePage = new PhoneLoginView(this.host, username);
         replacePage(phonePage, null);
      }
   }

   @Override
   public View createView(Activity context) {
      this.activity = context;
      LayoutInflater inflator = LayoutInflater.from(context);
      int viewRes = ResourceUtil.getIdentifier(context, "bdp_view_controller_account_login_auto", "layout");
      View rootView = inflator.inflate(viewRes, null);

      int parentRes = ResourceUtil.getIdentifier(context, "lin_account", "id");
      this.accountContainer = (LinearLayout)rootView.findViewById(parentRes);
      parentRes = ResourceUtil.getIdentifier(context, "txt_login_type", "id");
      this.loginTypeText = (TextView)rootView.findViewById(parentRes);
      parentRes = ResourceUtil.getIdentifier(context, "txt_account", "id");
      this.accountText = (TextView)rootView.findViewById(parentRes);
      parentRes = ResourceUtil.getIdentifier(context, "txt_now_logining", "id");
      this.loggingInText = (TextView)rootView.findViewById(parentRes);  
      parentRes = ResourceUtil.getIdentifier(this.host.context, "txt_now_logining_point", "id");
      this.loggingDotsText = (TextView)rootView.findViewById(parentRes);
      parentRes = ResourceUtil.getIdentifier(context, "btn_change_account", "id");
      this.changeAccountButton = rootView.findViewById(parentRes);
      parentRes = ResourceUtil.getIdentifier(context, "auto_login_body", "id");
      this.autoLoginBody = rootView.findViewById(parentRes);
      
      return rootView;
   }

   /**
    * Fills in the saved account (the live session's, when one exists), shows the logging state and
    * the dots, then posts the login: $6 completes a live session without a request, $2 sends one
    * (1.5 s later; "change account" before then opens the stored type's login page and sends
    * nothing) whose result comes through $1.
    */
   @Override
   public void bindEvents(Activity context, View view) {
      AccountInfo live = SessionManager.getInstance().getLoginUser();
      AccountInfo account = live != null ? live : AccountInfo.load(context);
      if (account == null) {
         changeAccount();
         return;
      }
      LoginRequest request = new LoginRequest(account);
      this.pendingCallbacks = new CallbackQueue();
      // Only a guest lives on the device alone, so only a guest can go on when the server fails.
      this.hasSavedAccount = request.guest;
      if (TextUtils.isEmpty(GlobalConfig.settings.lastUsername)) {
         GlobalConfig.settings.lastUsername = request.username;
      }
      this.loginTypeText.setText(ResourceUtil.getIdentifier(context, "bdp_account_autologin_type_" + (request.guest ? 2 : account.loginType), "string"));
      this.accountText.setText(request.username);
      this.changeAccountButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            loginInProgress = true;
            tryAutoLogin();
         }
      });
      showLoggingState();
      startLoadingAnimation();
      Handler handler = new Handler(Looper.getMainLooper());
      if (live != null) {
         handler.post(new AutoLoginController$6(this, request));
      } else {
         handler.postDelayed(new AutoLoginController$2(this, request, new AutoLoginController$1(this, request)), 1500);
      }
   }

   /** Stops the auto login (leaving the page cancels its request and result) and shows the phone login page. */
   final void changeAccount() {
      this.loginInProgress = true;
      replacePage(new PhoneLoginView(this.host, "1"), null);
   }

   public void showLoggingState() {
      autoLoginBody.setVisibility(View.VISIBLE);
      changeAccountButton.setVisibility(View.VISIBLE);
      accountContainer.setVisibility(View.VISIBLE);
      int resId = ResourceUtil.getIdentifier(this.getContext(), "bdp_account_autologin_now_logining", "string");
      loggingInText.setText(resId);
     
   }

   /**
    * With a saved account, logs in as guest and then, 600 ms later on the main thread, finishes
    * with code 0 and the passport-login text. Without one, hands over to the cached-user phone
    * login.
    */
   public void fallBackToLogin() {
      if(hasSavedAccount) {
         GuestLoginHelper.loginAsGuest(getContext());
         Handler postHandler = new Handler(Looper.getMainLooper());
         postHandler.postDelayed(new Runnable() {
            public void run()
            {
               int resId = ResourceUtil.getIdentifier(AutoLoginController.this.getContext(), "bdp_passport_login", "string");
               String str = AutoLoginController.this.getContext().getString(resId);
               AutoLoginController.this.finishWithResult(0, str);
            }
         }, 600);
      } else {
         autoLoginWithCachedUser();
      }
      
   }

   /**
    * Delivers a result no earlier than one second after this callback was created.
    */
   public abstract class DelayedCallback {
      private long startTime;

      public DelayedCallback() {
         this.startTime = SystemClock.elapsedRealtime();
      }

      public final void postResult(final int code, final String msg, final Object data) {
         long delay = SystemClock.elapsedRealtime() - startTime;
         // Example: a result arriving 300 ms after creation waits 700 ms more; one arriving at
         // 1200 ms is delivered at once.
         long remain = 1000 - delay;
         if (remain > 0) {
            // new Handler() binds to the calling thread's looper, so the delayed result runs on
            // that thread.
            // It waits in pendingCallbacks, so that leaving the page drops it.
            Handler handler = new Handler();
            QueuedCallback callback = new QueuedCallback(handler, new Runnable() {
               @Override
               public void run() {
                  onResult(code, msg, data);
               }
            });
            if (pendingCallbacks != null) {
               pendingCallbacks.callbacks.add(callback);
            }
            handler.postDelayed(callback, remain);
         } else {
            onResult(code, msg, data);
         }

      }

      protected abstract void onResult(final int code, final String msg, final Object data);
   }
   
   /**
    * A background thread cycles "", ".", "..", "..." every 200 ms. It stops once loginInProgress
    * turns true, or after 100 ticks (about 20 seconds).
    */
   public void startLoadingAnimation() {
      new Thread(new Runnable() {
         @SuppressWarnings("BusyWait")
         public void run() {
            try {
               // Starts at -1 so the first tick shows the empty string.
               int var = -1;
               final String[] textDots = new String[] { "", ".", "..", "..." };

               for(int i = 0; i < 100 && !AutoLoginController.this.loginInProgress; ++i) {
                  ++var;
                  if (var >= textDots.length) {
                     var = 0;
                  }

                  final String text = textDots[var];
                  Handler handler = new Handler(Looper.getMainLooper());
                  // Views must only be touched on the main thread, so each text change is posted
                  // there.
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        loggingDotsText.setText(text);
                     }
                  });
                  
                  Thread.sleep(200L);
               }

            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }).start();
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      // Leaving the page before the delayed login ($2) runs stops it from sending.
      this.loginInProgress = true;
      // The cancelled flags are set before cancel() and clearing. The field is then nulled, so a
      // second onDestroy skips this block.
      if (this.pendingCallbacks != null) {
         CallbackQueue queue = this.pendingCallbacks;
         queue.cancelled = true;
         for (int i = 0; i < queue.callbacks.size(); i++) {
            QueuedCallback callback = queue.callbacks.get(i);
            callback.cancelled = true;
            callback.cancel();
         }
         queue.callbacks.clear();
         this.pendingCallbacks = null;
      }

      if (this.pendingTask != null) {
         // Cancels the login request stored by the login runnable.
         this.pendingTask.cancel();
         this.pendingTask = null;
      }
   }
}
