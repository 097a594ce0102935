/*
 * Carries a seen receipt across Android's Parcel boundary: the Parcel constructor reads the person
 * and the remark id back in the same order writeToParcel wrote them, and CREATOR lets Parcel
 * rebuild the object.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.nano.RemarkProtos.Person;

/**
 * A push (type 9) telling that person has seen the remark with the given id.
 */
public class PushSeen implements Parcelable {
    private Person person;
    private String remark;

    /**
     * The reads must follow writeToParcel's order, person first and then remark; swapping either
     * side would misread both fields.
     */
    protected PushSeen(Parcel in) {
        person = in.readParcelable(Person.class.getClassLoader());
        remark = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on to the person, so its own writeToParcel sees them.
        dest.writeParcelable(person, flags);
        dest.writeString(remark);
    }

    public static final Creator<PushSeen> CREATOR = new Creator<PushSeen>() {
        @Override
        public PushSeen createFromParcel(Parcel in) {
            return new PushSeen(in);
        }

        @Override
        public PushSeen[] newArray(int size) {
            return new PushSeen[size];
        }
    };

    public Person getPerson() {
        return person;
    }

    public String getRemark() {
        return remark;
    }
}
