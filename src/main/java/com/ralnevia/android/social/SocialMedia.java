package com.ralnevia.android.social;

import com.ralnevia.android.R;

/**
 * A share target of the social media grid: the app it goes through, with its label and icon.
 */
public enum SocialMedia {
    /**
     * Both targets go through the same package. SocialMediaAdapter checks installation for the
     * first target only, which answers for all targets only while they share that package.
     */
    WECHAT_SESSION("com.tencent.mm", R.string.social_media_wechat_session, R.drawable.ic_social_wechat_session),
    WECHAT_TIMELINE("com.tencent.mm", R.string.social_media_wechat_timeline, R.drawable.ic_social_wechat_timeline);

    public final String packageName;
    public final int labelRes;
    public final int iconRes;

    SocialMedia(String packageName, int labelRes, int iconRes) {
        this.packageName = packageName;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }
}
