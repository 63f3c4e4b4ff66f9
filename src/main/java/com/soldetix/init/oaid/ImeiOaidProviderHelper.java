package com.soldetix.init.oaid;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.soldetix.init.GdInit;

/** Asks the device's OAID service (MSA) for the OAID, for devices where the IMEI is closed (Android 10 and up). */
public class ImeiOaidProviderHelper {

    /** Sets GdInit.oaid to the device's OAID, or to "" when the device offers none. */
    public static void getOaid(Context context) {
        MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                String oaid = isSupport && idSupplier != null ? idSupplier.getOAID() : null;
                GdInit.oaid = oaid == null ? "" : oaid;
            }
        });
    }
}
