/*
 * Holds one phone region: a display name, a numeric calling code and an ISO country code, parceled
 * as string, int, string. Only the code and the ISO value have getters; the display name is read
 * back only through toString.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneCountryRegion implements Parcelable {
    private String displayCountry;
    private int phoneCountryCode;
    private String isoCountryCode;

    public PhoneCountryRegion(String displayCountry, int phoneCountryCode, String isoCountryCode) {
        this.displayCountry = displayCountry;
        this.phoneCountryCode = phoneCountryCode;
        this.isoCountryCode = isoCountryCode;
    }


    /**
     * Reads in the same string, int, string order that writeToParcel writes, so a change to either
     * side must be mirrored on the other.
     */
    protected PhoneCountryRegion(Parcel in) {
        displayCountry = in.readString();
        phoneCountryCode = in.readInt();
        isoCountryCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayCountry);
        dest.writeInt(phoneCountryCode);
        dest.writeString(isoCountryCode);
    }

    public static final Creator<PhoneCountryRegion> CREATOR = new Creator<PhoneCountryRegion>() {
        @Override
        public PhoneCountryRegion createFromParcel(Parcel in) {
            return new PhoneCountryRegion(in);
        }

        @Override
        public PhoneCountryRegion[] newArray(int size) {
            return new PhoneCountryRegion[size];
        }
    };

    public int getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    /**
     * Builds a text label. For example, displayCountry "France" with code 33 gives "France (+33)",
     * and a null name prints as "null".
     */
    @Override
    public String toString() {
        return displayCountry + " (+" + phoneCountryCode + ")";
    }

}
