/*
 * Serves as the single container handed to MessageCallback.onMessage for every message kind. It
 * holds a type code plus slots for a friend request, person, chat message, publish, response,
 * smile and smile-response payload. A handler sets the type and the one slot that applies, and the
 * unused slots stay null. Parceling writes the type and then the seven object slots in a fixed
 * order that readFromParcel mirrors.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.nano.RemarkProtos.FriendRequest;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.nano.RemarkProtos.Person;

public class MessagePayload implements Parcelable {
    private MessagePB message;
    private Person person;
    private FriendRequest request;
    /**
     * The message kind code, copied by handlers from the parsed payload's own type.
     */
    private int type;
    private PublishPayload publishPayload;
    private ResponsePayload responsePayload;
    private SmilePayload smilePayload;
    private SmileResponsePayload smileResponsePayload;

    /**
     * Delegates to readFromParcel so that unparceling follows a single field order.
     */
    protected MessagePayload(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves the type at 0 and every slot null until the setters run.
     */
    public MessagePayload() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        // writeParcelable accepts null and writes a null marker, so empty slots come back as null.
        dest.writeParcelable(request, flags);
        dest.writeParcelable(person, flags);
        // The order type, request, person, message, publish, response, smile, smile response must
        // equal readFromParcel's order, so a new field goes in at the same position in both.
        dest.writeParcelable(message, flags);
        dest.writeParcelable(publishPayload, flags);
        dest.writeParcelable(responsePayload, flags);
        dest.writeParcelable(smilePayload, flags);
        dest.writeParcelable(smileResponsePayload, flags);
    }

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel in) {
            return new MessagePayload(in);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new MessagePayload[size];
        }
    };

    public void setRequest(FriendRequest request) {
        this.request = request;
    }

    public FriendRequest getRequest() {
        return request;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Person getPerson() {
        return person;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public MessagePB getMessage() {
        return message;
    }

    public void setMessage(MessagePB message) {
        this.message = message;
    }

    public PublishPayload getPublishPayload() {
        return publishPayload;
    }

    public void setPublishPayload(PublishPayload publishPayload) {
        this.publishPayload = publishPayload;
    }

    public ResponsePayload getResponsePayload() {
        return responsePayload;
    }

    public void setResponsePayload(ResponsePayload responsePayload) {
        this.responsePayload = responsePayload;
    }

    public SmilePayload getSmilePayload() {
        return smilePayload;
    }

    public void setSmilePayload(SmilePayload smilePayload) {
        this.smilePayload = smilePayload;
    }

    public SmileResponsePayload getSmileResponsePayload() {
        return smileResponsePayload;
    }

    public void setSmileResponsePayload(SmileResponsePayload smileResponsePayload) {
        this.smileResponsePayload = smileResponsePayload;
    }

    /**
     * Each slot is read with the class loader of its expected type, so the matching CREATOR can be
     * found when unparceling.
     */
    public void readFromParcel(Parcel source) {
        type = source.readInt();
        // For a friend-request payload this reads the type, a non-null request and then six null
        // markers.
        request = source.readParcelable(FriendRequest.class.getClassLoader());
        person = source.readParcelable(Person.class.getClassLoader());
        message = source.readParcelable(MessagePB.class.getClassLoader());
        publishPayload = source.readParcelable(PublishPayload.class.getClassLoader());
        responsePayload = source.readParcelable(ResponsePayload.class.getClassLoader());
        smilePayload = source.readParcelable(SmilePayload.class.getClassLoader());
        smileResponsePayload = source.readParcelable(SmileResponsePayload.class.getClassLoader());
    }
}
