package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;

import com.ralnevia.android.util.Logger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Hands an intent that WeChat sent back to WXEntryActivity to the WeChat API, which parses it and
 * calls back here: the answer to an invite (InviteHelper) is logged.
 */
public class WxIntentDispatcher implements IWXAPIEventHandler {

    private static final String TAG = WxIntentDispatcher.class.getSimpleName();

    private final IWXAPI api;

    private WxIntentDispatcher(Context context) {
        // A new API object per dispatcher, with the app id from resources.
        api = WXAPIFactory.createWXAPI(context, context.getString(R.string.wechat_app_id), false);
    }

    public static WxIntentDispatcher from(Context context) {
        // Nothing is cached: every call makes a fresh dispatcher.
        return new WxIntentDispatcher(context);
    }

    public void dispatch(Intent intent) {
        // The API parses the intent and answers through onReq or onResp on this object.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat asks nothing of this app.
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only logged; no result reaches the rest of the app.
        Logger.debug(TAG, "wechat response " + resp.transaction + ": " + resp.errCode + " " + resp.errStr);
    }
}
