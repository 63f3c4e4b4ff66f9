/*
 * Runs the silent sign-in page. It shows the saved account and animates a "logging in" indicator.
 * It then either finishes at once from a live session or sends a login request after a short
 * pause, and routes the answer into success, dialog or fallback handling. createView must run
 * before bindEvents, since bindEvents writes into the views that createView looks up. The public
 * loginInProgress flag is the shared stop signal: any path that leaves or takes over the page sets
 * it, which ends the dot animation and makes a still-pending LoginRunnable or LiveSessionLogin do
 * nothing.
 */
package com.baidu.platformsdk.autologin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.mobstat.StatService;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.api.RequestTask;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.ResourceUtils;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.widget.ConfirmDialog;

public final class AutoLoginController extends BasePage {
   /**
    * Set by createView to the activity that inflated the page.
    */
   private Context activity;
   
   /**
    * Created anew by each bindEvents call; onDestroy cancels its entries and nulls it, after which
    * DelayedCallback stops queuing.
    */
   private CallbackQueue pendingCallbacks;
   /**
    * Set by LoginRunnable when the request goes out, so that onDestroy can cancel it.
    */
   RequestTask pendingTask;
   /**
    * Starts false and is never reset to false here, so the page sends at most one login.
    */
   public boolean loginInProgress = false;
   public TextView loginTypeText;
   public TextView accountText;
   public TextView loggingInText;
   private TextView loggingDotsText;
   public LinearLayout accountContainer;
   public View changeAccountButton;
   public View autoLoginBody;
   /**
    * Copied from the request's guest flag; fallBackToLogin uses it to choose a local guest login
    * over the login pages.
    */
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
    * Opens the phone login page prefilled with the last username; when no name is stored it does
    * nothing and the page stays as it is.
    */
   final void autoLoginWithCachedUser() {
      String username = GlobalConfig.settings.lastUsername;
      if (!TextUtils.isEmpty(username)) {
         PhoneLoginView phonePage = new PhoneLoginView(this.host, username);
         replacePage(phonePage, null);
      }
   }

   @Override
   public View createView(Activity context) {
      this.activity = context;
      LayoutInflater inflater = LayoutInflater.from(context);
      // Layout and view ids are resolved by name at run time, so renaming one of these resources
      // breaks the lookup here rather than at build time.
      int viewRes = ResourceUtil.getIdentifier(context, "bdp_view_controller_account_login_auto", "layout");
      View rootView = inflater.inflate(viewRes, null);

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
    * the dots, then posts the login: LiveSessionLogin completes a live session without a request,
    * LoginRunnable sends one (1.5 s later; "change account" before then opens the stored type's
    * login page and sends nothing) whose result comes through LoginResultCallback.
    */
   @Override
   public void bindEvents(Activity context, View view) {
      AccountInfo live = SessionManager.getInstance().getLoginUser();
      // The live session's account wins over the stored one, and only the stored one leads to a
      // network request below.
      AccountInfo account = live != null ? live : AccountInfo.load(context);
      // With nothing saved there is nothing to log in, so the phone login page is shown and
      // neither the animation nor a request starts.
      if (account == null) {
         changeAccount();
         return;
      }
      LoginRequest request = new LoginRequest(account);
      this.pendingCallbacks = new CallbackQueue();
      // Only a guest lives on the device alone, so only a guest can go on when the server fails.
      this.hasSavedAccount = request.guest;
      // Seeding the last username here means a later fallBackToLogin for a non-guest finds a name
      // to prefill.
      if (TextUtils.isEmpty(GlobalConfig.settings.lastUsername)) {
         GlobalConfig.settings.lastUsername = request.username;
      }
      // Guests always get the type-2 label and others get their own type; for example, loginType 1
      // selects "bdp_account_autologin_type_1".
      this.loginTypeText.setText(ResourceUtil.getIdentifier(context, "bdp_account_autologin_type_" + (request.guest ? 2 : account.loginType), "string"));
      this.accountText.setText(request.username);
      this.changeAccountButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Set before switching pages, so the queued LoginRunnable sends nothing when it fires
            // and the dot thread stops.
            loginInProgress = true;
            tryAutoLogin();
         }
      });
      showLoggingState();
      startLoadingAnimation();
      // Both runnables are posted to the main looper, so their view updates and page changes run
      // on the UI thread.
      Handler handler = new Handler(Looper.getMainLooper());
      if (live != null) {
         handler.post(new LiveSessionLogin(this, request));
      } else {
         // The result callback is built now, before the 1.5 s wait, so its one-second minimum has
         // already passed when a response comes and the result is passed on without further delay.
         handler.postDelayed(new LoginRunnable(this, request, new LoginResultCallback(this, request)), 1500);
      }
   }

   /** Stops the auto login (leaving the page cancels its request and result) and shows the phone login page. */
   final void changeAccount() {
      this.loginInProgress = true;
      replacePage(new PhoneLoginView(this.host, "1"), null);
   }

   /**
    * Makes the body, the change-account button and the account row visible and sets the "now
    * logging in" text; startLoadingAnimation supplies the trailing dots.
    */
   public void showLoggingState() {
      autoLoginBody.setVisibility(View.VISIBLE);
      changeAccountButton.setVisibility(View.VISIBLE);
      accountContainer.setVisibility(View.VISIBLE);
      int resId = ResourceUtil.getIdentifier(this.getContext(), "bdp_account_autologin_now_logining", "string");
      loggingInText.setText(resId);
     
   }

   /**
    * Handles a failed server login. A guest is logged in locally, and 600 ms later the page
    * finishes with code 0 and the "bdp_passport_login" text. Any other account goes to the phone
    * login page with the cached username.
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
         // Time elapsed since construction. For example, a result arriving after 400 ms gives
         // remain = 600 and is posted 600 ms later, while one arriving after 1200 ms gives -200
         // and is delivered at once.
         long delay = SystemClock.elapsedRealtime() - startTime;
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
            // Once onDestroy has nulled the queue, the callback is still posted but no longer
            // tracked.
            if (pendingCallbacks != null) {
               pendingCallbacks.callbacks.add(callback);
            }
            handler.postDelayed(callback, remain);
         } else {
            onResult(code, msg, data);
         }

      }

      /**
       * Runs on the thread that called postResult, either directly or through that thread's
       * handler.
       */
      protected abstract void onResult(final int code, final String msg, final Object data);
   }
   
   /**
    * Runs on its own thread for at most 100 steps of 200 ms (about 20 s), each posting the next of
    * "", ".", "..", "..." to the main thread. The index starts at -1, so the first step shows ""
    * and the fifth wraps back to "".
    */
   public void startLoadingAnimation() {
      new Thread(new Runnable() {
         @SuppressWarnings("BusyWait")
         public void run() {
            try {
               int dotIndex = -1;
               final String[] textDots = new String[] { "", ".", "..", "..." };

               for(int i = 0; i < 100 && !AutoLoginController.this.loginInProgress; ++i) {
                  ++dotIndex;
                  if (dotIndex >= textDots.length) {
                     dotIndex = 0;
                  }

                  final String text = textDots[dotIndex];
                  Handler handler = new Handler(Looper.getMainLooper());
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        // Runs on the main thread; the background thread only picks the text.
                        loggingDotsText.setText(text);
                     }
                  });
                  
                  Thread.sleep(200L);
               }

            } catch (Exception e) {
               // An interrupt during the sleep lands here and ends the animation early.
               e.printStackTrace();
            }
         }
      }).start();
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      // Leaving the page before the delayed login (LoginRunnable) runs stops it from sending.
      this.loginInProgress = true;
      // Each held-back result is flagged cancelled and has cancel() called before the list is
      // emptied and the queue dropped.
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

      // A request still in flight is cancelled and its reference cleared.
      if (this.pendingTask != null) {
         this.pendingTask.cancel();
         this.pendingTask = null;
      }
   }

   /**
    * Routes a login result by code. Code 0 records success statistics and reports to the union
    * reporter before finishing. Code 95 shows a dialog whose confirm opens the phone login with
    * the cached username. Code 80030 shows the forbidden-account dialog. Any other code falls back
    * and shows the server message, or a default failure text when that message is empty.
    */
   static final class LoginResultCallback extends DelayedCallback {
      final AutoLoginController controller;
      final LoginRequest request;

      public LoginResultCallback(AutoLoginController controller, LoginRequest request) {
         // Qualified superclass constructor call: DelayedCallback is an inner class, so it needs
         // an enclosing AutoLoginController. Passing the given controller here makes delayed
         // results go into that controller's pendingCallbacks.
         controller.super();
         this.controller = controller;
         this.request = request;
      }

      @Override
      protected final void onResult(int code, String msg, Object data) {
         if (code == 0) {
            StatisticsTracker.getInstance(controller.host.context).onEvent("autologin_success");
            // In this path only login type 1 adds the pub success event.
            switch (request.account.loginType) {
            case 1:
               StatisticsTracker.getInstance(controller.host.context).onEvent("autologin_pub_success");
               break;
            default:
               break;
            }
            if(request.guest) {
               StatisticsTracker.getInstance(controller.host.context).onEvent("autologin_guest_success");
               StatService.setUserId(controller.host.context, request.account.userId);
            }

            // Always true in this branch. The reporter gets the guest event name for guests and
            // the plain success name otherwise, with the user id when data is an AccountInfo and
            // "" when it is not.
            boolean isSuccess = code == 0;
            String event = request.guest ? "autologin_guest_success" : "autologin_success";
            if( data instanceof  AccountInfo ) {
               BDUnionSDK.getReporter().onLogin(event,isSuccess,((AccountInfo) data).userId);
            }else{
               BDUnionSDK.getReporter().onLogin(event,isSuccess,"");
            }
            controller.finishWithResult(code, msg);
         } else if (code == 95) {
            DialogHelper.show(controller.host.context, msg, new DialogCallback() {

               @Override
               public void onConfirm() {
                  controller.autoLoginWithCachedUser();
               }
            });
         } else if (code == 80030) {
            // Code 80030: the forbidden-account text has the username formatted into it. The two
            // buttons get their handlers from ForbiddenCancelListener and ForbiddenContactListener.
            String userName = request.username;
            Context context = controller.host.context;
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setContent(context.getString(ResourceUtil.getIdentifier(context, "bdp_account_forbidden", "string"),userName));
            dialog.setButtonA(ResourceUtils.getString(context, "bdp_account_forbidden_cancle"), new ForbiddenCancelListener(controller,dialog));
            dialog.setButtonB(ResourceUtils.getString(context, "bdp_account_forbidden_connect"), new ForbiddenContactListener(controller,dialog,context));
            dialog.show();
         } else {
            controller.fallBackToLogin();
            // fallBackToLogin runs first, so the toast appears over whichever page it chose.
            if (TextUtils.isEmpty(msg)) {
               int resId = ResourceUtil.getIdentifier(controller.getContext(), "bdp_account_autologin_fail", "string");
               ToastUtil.show(controller.getContext(), resId);
            } else {
               ToastUtil.show(controller.getContext(), msg);
            }
         }
      }
   }

   /**
    * The deferred request. It does nothing if the page was already taken over or left. Otherwise
    * it claims the flag and sends the login, guests by account alone and others with their
    * password, and forwards the answer to the DelayedCallback.
    */
   static final class LoginRunnable implements Runnable {
      final AutoLoginController controller;
      final LoginRequest request;
      final DelayedCallback callback;

      public LoginRunnable(AutoLoginController controller, LoginRequest request, DelayedCallback callback) {
         this.controller = controller;
         this.request = request;
         this.callback = callback;
      }

      @Override
      public final void run() {
         if ( !controller.loginInProgress ) {

            // Setting the flag before sending also ends the dot animation at its next step, so the
            // dots stop while the request is out.
            controller.loginInProgress = true;
            if(request.guest) {
               controller.pendingTask = AccountApi.login(controller.getContext(), request.account, new ICallback<Object>() {
                  @Override
                  public void onCallback(int code, String msg, Object entity) {

                     callback.postResult(code, msg, entity);
                  }
               });
            } else {
               controller.pendingTask = AccountApi.login(controller.getContext(), request.password, request.account, new ICallback<Object>() {
                  @Override
                  public void onCallback(int code, String msg, Object entity) {
                     callback.postResult(code, msg, entity);
                  }
               });
            }
         }
      }
   }

   /**
    * The forbidden-account dialog's cancel button: closes the dialog and shows the phone login page, so
    * that another account can log in.
    */
   static final class ForbiddenCancelListener implements View.OnClickListener {
      final AutoLoginController controller;
      final ConfirmDialog dialog;

      public ForbiddenCancelListener(AutoLoginController controller, ConfirmDialog dialog) {
         this.controller = controller;
         this.dialog = dialog;
      }

      @Override
      public final void onClick(View v) {
         dialog.dismiss();
         controller.changeAccount();
      }
   }

   /**
    * The forbidden-account dialog's contact button: closes the dialog, opens the dialler with the
    * customer-service number and shows the phone login page behind it.
    */
   static final class ForbiddenContactListener implements View.OnClickListener {
      final AutoLoginController controller;
      final ConfirmDialog dialog;
      final Context context;

      public ForbiddenContactListener(AutoLoginController controller, ConfirmDialog dialog, Context context) {
         this.controller = controller;
         this.dialog = dialog;
         this.context = context;
      }

      @Override
      public final void onClick(View v) {
         dialog.dismiss();
         String phone = ResourceUtils.getString(context, "bdp_account_forbidden_contact_phone");
         Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
         // The context may not be an activity, and starting an activity from a non-activity
         // context needs a new task.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // Starting can fail, for example when no dialler is installed; the failure is only logged
         // and the page still switches.
         try {
            context.startActivity(intent);
         } catch (Exception e) {
            e.printStackTrace();
         }
         controller.changeAccount();
      }
   }

   /**
    * Completes login from a live session without a network request. Unless the flag is already
    * set, it records success statistics (login type 0 adds the pub event), saves the session and
    * finishes with code 0 and an empty message.
    */
   static final class LiveSessionLogin implements Runnable {
      final AutoLoginController controller;
      final LoginRequest loginInfo;

      public LiveSessionLogin(AutoLoginController controller, LoginRequest loginInfo) {
         this.controller = controller;
         this.loginInfo = loginInfo;
      }

      @Override
      public final void run() {
         if ( !controller.loginInProgress ) {

            controller.loginInProgress = true;

            StatisticsTracker.getInstance(controller.host.context).onEvent("autologin_success");
            switch (loginInfo.account.loginType) {
            case 0:
               StatisticsTracker.getInstance(controller.host.context).onEvent("autologin_pub_success");
               break;
            default:
               break;
            }

            if(loginInfo.guest) {
               StatisticsTracker.getInstance(controller.host.context).onEvent("autologin_guest_success");
               StatService.setUserId(controller.host.context, loginInfo.account.userId);
            }

            SessionManager.getInstance().saveSession(controller.host.context, loginInfo);
            controller.finishWithResult(0, "");
         }
      }
   }
}
