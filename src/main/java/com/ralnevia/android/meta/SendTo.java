/*
 * Describes a post's audience: an array of people plus a feed flag, parceled as one byte for the
 * flag followed by a typed person array. joinPersonIds turns the people into one comma-separated
 * id string, and getFeedFlag turns the flag into 1 or 0.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.nano.RemarkProtos;

public class SendTo implements Parcelable {
    private RemarkProtos.Person[] persons;
    private boolean feed = false;

    public SendTo() {

    }

    /**
     * Reads feed then persons, the same order writeToParcel uses.
     */
    protected SendTo(Parcel in) {
        feed = in.readByte() != 0;
        persons = in.createTypedArray(RemarkProtos.Person.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (feed ? 1 : 0));
        dest.writeTypedArray(persons, flags);
    }

    public static final Creator<SendTo> CREATOR = new Creator<SendTo>() {
        @Override
        public SendTo createFromParcel(Parcel in) {
            return new SendTo(in);
        }

        @Override
        public SendTo[] newArray(int size) {
            return new SendTo[size];
        }
    };

    public RemarkProtos.Person[] getPersons() {
        return persons;
    }

    public boolean isFeed() {
        return feed;
    }

    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    public void setPersons(RemarkProtos.Person[] persons) {
        this.persons = persons;
    }

    /**
     * Returns null, not an empty string, when persons is null or empty. Otherwise each id is
     * appended with a trailing comma, and the ",$" pattern strips the last one, so ids 7 and 9
     * give "7,9," and then "7,9".
     */
    public String joinPersonIds() {
        String ids = null;
        if (persons != null && persons.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (RemarkProtos.Person person : persons) {
                stringBuilder.append(person.id);
                stringBuilder.append(",");
            }
            ids = stringBuilder.toString().replaceFirst(",$", "");
        }
        return ids;
    }


    /**
     * Boxed, but never null: 1 when feed is set, otherwise 0.
     */
    public Integer getFeedFlag() {
        return feed ? 1 : 0;
    }
}
