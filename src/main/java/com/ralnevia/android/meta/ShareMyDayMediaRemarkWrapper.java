/*
 * Pairs a remark with a checked flag so a list can track which remarks are selected, and passes
 * both through a parcel. The remark is fixed once constructed, while the flag can change.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.nano.RemarkProtos;

public class ShareMyDayMediaRemarkWrapper implements Parcelable {
    private RemarkProtos.RemarkPB remark;
    private boolean checked;

    public ShareMyDayMediaRemarkWrapper(RemarkProtos.RemarkPB remark, boolean checked){
        this.remark = remark;
        this.checked = checked;
    }

    protected ShareMyDayMediaRemarkWrapper(Parcel in) {
        remark = in.readParcelable(RemarkProtos.RemarkPB.class.getClassLoader());
        // The flag travels as an int written as 1 for true and 0 for false; any value other than 1
        // reads back as false.
        checked = in.readInt() == 1;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(remark, flags);
        dest.writeInt(checked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ShareMyDayMediaRemarkWrapper> CREATOR = new Parcelable.Creator<ShareMyDayMediaRemarkWrapper>() {
        @Override
        public ShareMyDayMediaRemarkWrapper createFromParcel(Parcel in) {
            return new ShareMyDayMediaRemarkWrapper(in);
        }

        @Override
        public ShareMyDayMediaRemarkWrapper[] newArray(int size) {
            return new ShareMyDayMediaRemarkWrapper[size];
        }
    };

    public RemarkProtos.RemarkPB getRemark() {
        return remark;
    }

    public boolean isChecked(){
        return checked;
    }

    /**
     * Only the flag is mutable; the remark has no setter.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
