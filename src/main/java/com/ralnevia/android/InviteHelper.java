/*
 * Offers three ways to invite people, all bound to the Context given to create. The WeChat route
 * checks that WeChat is installed, then builds a webpage share whose URL carries the current
 * session user's details as Base64 JSON and sends it to a chat session; without WeChat it opens
 * the store page instead. The contacts route opens the contact list directly on Android M and
 * later or when the phone is already marked linked, and otherwise asks first and records the
 * answer. The SMS route opens an SMS composer pre-filled with an invite text.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.ralnevia.android.meta.WeChatInviteMeta;
import com.ralnevia.android.util.BitmapUtils;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class InviteHelper {

    private static final String TAG = InviteHelper.class.getSimpleName();
    private Context context;

    /**
     * Private so instances come only from create.
     */
    private InviteHelper(Context context){
        this.context = context;
    }

    public static InviteHelper create(Context context){
        return new InviteHelper(context);
    }

    /**
     * A null context makes this a no-op; nothing is sent and no store page is opened.
     */
    private static void sendWeChatInvite(final Context context){
        if(context != null){
            // The package name comes from a string resource; the result picks between sending the
            // share and redirecting to the store.
            boolean isWeChatInstall = RemarkUtils.isPackageInstalled(context,
                    context.getString(R.string.wechat_main_page));
            if(isWeChatInstall){
                IWXAPI api = WXAPIFactory.createWXAPI(context,
                        context.getResources().getString(R.string.wechat_app_id), false);
                // The app is registered with the same id the API was created with, before any
                // request is sent.
                api.registerApp(context.getString(R.string.wechat_app_id)); // register app

                // send request
                WeChatInviteMeta weChatInviteMeta = new WeChatInviteMeta(UserSession.username,
                        UserSession.profilePhoto + "!640p",
                        UserSession.nickname);

                Gson gson = new Gson();
                String metaJson = gson.toJson(weChatInviteMeta);
                // NO_WRAP keeps the encoding on one line so it can be appended to the URL with no
                // line breaks in it.
                String encodedMeta = Base64.encodeToString(metaJson.getBytes(), Base64.NO_WRAP);

                WXWebpageObject webpage = new WXWebpageObject();
                // The username fills the URL template, and the encoded metadata is appended
                // directly after the formatted string.
                webpage.webpageUrl =  String.format(context.getString(R.string.wechat_invite_url),
                        UserSession.username) + encodedMeta;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = String.format(context.getString(R.string.text_we_chat_invite_title),
                        RemarkUtils.getDisplayName(UserSession.person));
                msg.description = context.getString(R.string.text_we_chat_invite_description);
                // The launcher icon is decoded, sampled with a 32 * 1024 limit argument, and
                // converted to PNG bytes for the share thumbnail.
                msg.thumbData = BitmapUtils.toPngBytes(
                        BitmapUtils.decodeSampledResource(context.getResources(),
                                R.mipmap.ic_launcher, 32 * 1024L));

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds makes the transaction tag differ between
                // requests.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                // WXSceneSession sends the share to a chat conversation.
                req.scene = SendMessageToWX.Req.WXSceneSession;

                // The analytics invite event is recorded only when sendReq returns true; a false
                // result is just logged.
                boolean sendSucceed = api.sendReq(req);
                if(sendSucceed) {
                    Analytics.sendSocialEvent(Analytics.AnalyticsSocialNetwork.ANALYTICS_SOCIAL_NETWORK_WECHAT,
                            Analytics.AnalyticsSocialAction.ANALYTICS_SOCIAL_ACTION_INVITE);
                    Logger.debug(TAG, "send request success");
                } else {
                    Logger.debug(TAG,"send request failed");
                }

            } else {
                // redirect to the store page of WeChat
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getString(R.string.wechat_main_page)));
                // The store intent is handed over together with a title and an "Install" label
                // resource.
                FriendActivity.startWithFallback(context, R.string.title_activity_friend, R.string.Install,
                        intent);
            }
        }
    }

    public void inviteFromContacts(){
        // On Android M and later the contact list opens at once, with no link-phone prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContactListActivity.start(context);
        } else if (RemarkDbHelper.isPhoneLinked(context)) {
            ContactListActivity.start(context);
        } else {
            new android.support.v7.app.AlertDialog.Builder(context, R.style.AppDialogTheme)
                    .setTitle(R.string.title_dialog_link_phone)
                    .setMessage(R.string.text_dialog_link_phone)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The linked flag is stored before the list opens, so later calls go
                            // straight to the contact list without the dialog.
                            RemarkDbHelper.setPhoneLinked(context, true);
                            ContactListActivity.start(context);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing leaves the linked flag unchanged, so the dialog appears
                            // again on the next call.
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    public void inviteViaWeChat(){
        sendWeChatInvite(context);
    }

    public void inviteBySms(String number){
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // The sms_body extra pre-fills the message, with the session username formatted into the
        // invite text.
        sendIntent.putExtra("sms_body", String.format(context.getString(R.string.invite_sms_message),
                UserSession.username));
        // Uri.encode escapes the number, so "+1 555" becomes "%2B1%20555" inside the smsto URI.
        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(number)));
        context.startActivity(sendIntent);
    }
}
