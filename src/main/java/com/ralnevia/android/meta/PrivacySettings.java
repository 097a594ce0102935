/*
 * Holds two privacy switches unpacked from one bit field, rebuilds that field and gives a display
 * label for each switch. The constructor keeps bit 1 as the follow policy and bit 2 as the chat
 * policy, so from it chatPolicy is 0 or 2, never 1. getCombinedPolicy ORs the two back together,
 * and the parcel carries both fields in a fixed order.
 */
package com.ralnevia.android.meta;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.R;

public class PrivacySettings extends BaseListItem implements Parcelable {
    private long followPolicy;
    private long chatPolicy;

    /**
     * Bits other than 1 and 2 are dropped: 6 gives follow 0 and chat 2, so getCombinedPolicy later
     * returns 2.
     */
    public PrivacySettings(long privateSettings){
        followPolicy = 1L & privateSettings;
        chatPolicy = 2L & privateSettings;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(followPolicy);
        out.writeLong(chatPolicy);
    }

    protected PrivacySettings(Parcel in) {
        followPolicy = in.readLong();
        chatPolicy = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public String getFollowPolicyLabel(Context context){
        return ((followPolicy & 1L) == 1L) ? context.getString(R.string.privacy_follow_policy_on) : context.getString(R.string.privacy_follow_policy_off);
    }

    public String getChatPolicyLabel(Context context){
        return ((chatPolicy & 2L) == 2L) ? context.getString(R.string.privacy_chat_policy_on) : context.getString(R.string.privacy_chat_policy_off);
    }

    public void setFollowPolicy(long followPolicy) {
        this.followPolicy = followPolicy;
    }

    /**
     * Stores the value unmasked; the chat label tests bit 2, so passing 1 here reads as off.
     */
    public void setChatPolicy(long chatPolicy) {
        this.chatPolicy = chatPolicy;
    }

    public Long getCombinedPolicy(){
        return followPolicy | chatPolicy;
    }

    public static final Parcelable.Creator<PrivacySettings> CREATOR = new Parcelable.Creator<PrivacySettings>() {
        @Override
        public PrivacySettings createFromParcel(Parcel in) {
            return new PrivacySettings(in);
        }

        @Override
        public PrivacySettings[] newArray(int size) {
            return new PrivacySettings[size];
        }
    };
}
