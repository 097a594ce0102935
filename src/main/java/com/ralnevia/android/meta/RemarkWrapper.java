/*
 * Wraps one remark as a list row whose view type is a layout resource, so one list can mix remark
 * cards, placeholders and dividers. The factories pick the layout: remarks and pending posts get
 * the remark card, while placeholder and divider rows carry a null remark. A wrapper made from a
 * pending post keeps that post plus a remark built from it. The parcel writes remark, view type,
 * then post, in the order the parcel constructor reads them back.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public  class RemarkWrapper extends ParcelableMessageNano {

    /**
     * Holds a layout resource id, not a small index, e.g. the remark card layout for rows made by
     * fromRemark.
     */
    public int viewType;
    public RemarkProtos.RemarkPB remark;
    public RemarkPostInfo postInfo;

    /**
     * Builds the remark from the post once, here; in the other constructor postInfo stays null.
     */
    public RemarkWrapper(RemarkPostInfo remarkPostInfo){
        postInfo = remarkPostInfo;
        viewType = R.layout.card_view_remark;
        remark = remarkPostInfo.toRemarkPB();
    }

    public RemarkWrapper(RemarkProtos.RemarkPB remarkPB, int viewType){
        remark = remarkPB;
        this.viewType = viewType;
    }
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return null;
    }

    public int getViewType(){
        return viewType;
    }

    public RemarkProtos.RemarkPB getRemark(){
        return remark;
    }

    public void setRemark(RemarkProtos.RemarkPB remarkPB){
        this.remark = remarkPB;
    }

    /**
     * Reads in the same order writeToParcel writes: remark, view type, post info.
     */
    public RemarkWrapper(Parcel parcel){
        remark = parcel.readParcelable(ParcelableMessageNano.class.getClassLoader());
        viewType = parcel.readInt();
        postInfo = parcel.readParcelable(RemarkPostInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeParcelable(remark, flags);
        out.writeInt(viewType);
        out.writeParcelable(postInfo, flags);
    }

    public static RemarkWrapper fromRemark(RemarkProtos.RemarkPB remarkPB){
        return new RemarkWrapper(remarkPB, R.layout.card_view_remark);
    }

    public static RemarkWrapper fromPostInfo(RemarkPostInfo remarkPostInfo){
        return new RemarkWrapper(remarkPostInfo);
    }

    public static RemarkWrapper createPlaceholder(){
        return new RemarkWrapper(null, R.layout.card_view_placeholder);
    }

    public static RemarkWrapper createDivider(){
        return new RemarkWrapper(null, R.layout.card_view_divider);
    }

    /**
     * A null list gives an empty, modifiable list instead of null; each element, even a null one,
     * becomes a remark-card row.
     */
    public static List<RemarkWrapper> fromRemarkList(List<RemarkProtos.RemarkPB> remarkPBs){
        List<RemarkWrapper> remarkWrappers = new ArrayList<>();
        if (remarkPBs != null){
            for (RemarkProtos.RemarkPB remarkPB : remarkPBs){
                remarkWrappers.add(RemarkWrapper.fromRemark(remarkPB));
            }
        }
        return remarkWrappers;
    }

    /**
     * Same as fromRemarkList but for arrays, including the empty result on null.
     */
    public static List<RemarkWrapper> fromRemarkArray(RemarkProtos.RemarkPB[] remarkPBs){
        List<RemarkWrapper> remarkWrappers = new ArrayList<>();
        if (remarkPBs != null){
            for (RemarkProtos.RemarkPB remarkPB : remarkPBs){
                remarkWrappers.add(RemarkWrapper.fromRemark(remarkPB));
            }
        }
        return remarkWrappers;
    }

    public static List<RemarkWrapper> createEmptyList(){
        return new ArrayList<>();
    }

    public static final Parcelable.Creator<RemarkWrapper> CREATOR = new Parcelable.Creator<RemarkWrapper>() {
        @Override
        public RemarkWrapper createFromParcel(Parcel source) {
            return new RemarkWrapper(source);
        }

        @Override
        public RemarkWrapper[] newArray(int size) {
            return new RemarkWrapper[size];
        }
    };
}
