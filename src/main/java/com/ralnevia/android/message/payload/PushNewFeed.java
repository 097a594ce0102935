/*
 * A Parcelable that carries a type code and a RemarkPB. It can be built only from a Parcel,
 * through CREATOR or the protected constructor, and writeToParcel writes the same two fields in
 * the same order.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.nano.RemarkProtos;

public class PushNewFeed implements Parcelable {

    private int type;
    private RemarkProtos.RemarkPB remark;

    protected PushNewFeed(Parcel in) {
        type = in.readInt();
        // The RemarkPB class loader lets readParcelable find its CREATOR; a null remark written is
        // read back as null.
        remark = in.readParcelable(RemarkProtos.RemarkPB.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(remark, flags);
    }

    public static final Creator<PushNewFeed> CREATOR = new Creator<PushNewFeed>() {
        @Override
        public PushNewFeed createFromParcel(Parcel in) {
            return new PushNewFeed(in);
        }

        @Override
        public PushNewFeed[] newArray(int size) {
            return new PushNewFeed[size];
        }
    };

    /**
     * Only the remark is exposed; type is kept solely for the parcel round trip.
     */
    public RemarkProtos.RemarkPB getRemark() {
        return remark;
    }

}
