/*
 * Splash activity that loads the Baidu app id and key from configuration and initializes the Baidu
 * game SDK in online, release, landscape mode with ads turned off. When init succeeds it calls
 * onSplashFinish; when init fails it shows a toast and finishes. After either result it starts the
 * device identifier SDK and, if that SDK reports support, stores the OAID in BDGameSDK.oaid.
 * onSplashBefore runs before the configuration is loaded.
 */
package com.lib.csmaster.sdk;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.cs.master.api.CSMasterActivity;
import com.cs.master.entity.CSMasterSDKConfigInfo;
import com.cs.master.utils.ConfigUtil;
import com.cs.master.utils.LogUtil;

public abstract class CSMasterSplashActivity extends CSMasterActivity {
    public CSMasterSDKConfigInfo configInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSplashBefore(this,savedInstanceState);
        //获取配置信息
        initConfig();
        // initConfig must run first, because initBDGameSDK reads the app id and key from
        // configInfo.
        initBDGameSDK();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so app start is reported each time the activity comes back, not
        // only once.
        BDUnionSDK.getReporter().onStartApp();
    }

    private void initBDGameSDK() {
        final BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
        try {
            mBDGameSDKSetting.setAppID(Integer.valueOf(configInfo.getSdkConfigMap().get("baidu_appid")));// 设置appid，必须为整数
        } catch (NumberFormatException e) {
            // A missing or non-numeric baidu_appid leaves the app id 0, which the init refuses.
        }
        mBDGameSDKSetting.setAppKey(configInfo.getSdkConfigMap().get("baidu_appkey")); // 设置appkey
        mBDGameSDKSetting.setMode(BDGameSDKSetting.SDKMode.ONLINE); // 初始化模式设置为联网模式
        mBDGameSDKSetting.setEnableAds(false);
        mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
        mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE); // 设置横竖屏
        BDGameSDK.init(this, mBDGameSDKSetting, new IResponse<Void>() {
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                switch (resultCode) {
                    case 0:
                        onSplashFinish();
                        break;
                    default:
                        Toast.makeText(CSMasterSplashActivity.this, "启动失败", Toast.LENGTH_LONG).show();
                        finish();
                        break;
                }
                // The identifier SDK starts from the init callback whether init succeeded or
                // failed, including after finish() was called.
                MdidSdkHelper.InitSdk(CSMasterSplashActivity.this, true, new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean b, IdSupplier idSupplier) {
                        Log.e("tag", "返回值：" + b);
                        if (b) {
                            Log.e("tag", "获取oaid:" + idSupplier.getOAID());
                            BDGameSDK.oaid = idSupplier.getOAID();
                        }
                    }
                });
            }
        });
    }

    /**
     * 加载 SDK 配置
     */
    private void initConfig() {
        this.configInfo = ConfigUtil.loadConfig(this, getConfigKeys());
        // A non-zero error code is only logged, and init still goes ahead with whatever configInfo
        // holds.
        if(configInfo.getErrorCode() != 0){
            LogUtil.i("缺少sdk.properties文件");
        }
    }

    /**
     * 获取初始化 SDK 时需要的属性key
     *
     * @return 初始化 SDK 时需要的属性key
     */
    private String[] getConfigKeys() {
        // These are the keys initBDGameSDK reads from the loaded config map.
        String[] configKeys = new String[]{"baidu_appid","baidu_appkey"};
        return configKeys;
    }
}
