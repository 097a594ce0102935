/*
 * Describes one outgoing remark post: its media paths and bitmaps, message, type, audience, send
 * status and retry count, with a random id and a creation time set on construction. It can be
 * parceled or copied. toRemarkPB turns it into a RemarkPB carrying the post's id, time, video,
 * type and message, with the current UserSession.person as actor; ListItemWrapper uses this to
 * show the post as a list row. The retry delay grows linearly with retryCount, and two posts are
 * equal when their ids match.
 */
package com.ralnevia.android.meta;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.ShareState;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RemarkPostInfo implements Parcelable {
    /**
     * A fresh random UUID for each instance. The Parcel and copy constructors overwrite it so the
     * id survives parceling and copying, and equals depends on it.
     */
    private String postId = UUID.randomUUID().toString();
    /**
     * Wall-clock milliseconds at construction; toRemarkPB converts this to whole seconds.
     */
    private long createdTime = System.currentTimeMillis();
    private RemarkPostStatus status;
    private String thing;
    private String photo;
    private String message;
    private String video;
    private Bitmap bitmap;
    private int type;
    private SendTo sendTo;
    private String channel;

    private String from;
    private int retryCount;
    /**
     * Not set by the field constructor; it arrives only through setRemark, parceling or copying.
     */
    private RemarkProtos.RemarkPB remark;
    private Bitmap videoDoodleBitmap;

    public RemarkPostInfo() {

    }

    /**
     * Field order here must match writeToParcel exactly. Note that channel is read after remark
     * rather than where it is declared, so inserting a field means editing both methods at the
     * same position.
     */
    protected RemarkPostInfo(Parcel in) {
        postId = in.readString();
        createdTime = in.readLong();
        status = (RemarkPostStatus) in.readSerializable();
        thing = in.readString();
        photo = in.readString();
        message = in.readString();
        video = in.readString();
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        type = in.readInt();
        sendTo = in.readParcelable(SendTo.class.getClassLoader());
        from = in.readString();
        retryCount = in.readInt();
        remark = in.readParcelable(RemarkProtos.RemarkPB.class.getClassLoader());
        channel = in.readString();
        videoDoodleBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    /**
     * Makes a shallow copy: bitmaps, sendTo and remark are the same objects as in the source. A
     * change made through sendTo's setters on one post therefore shows up in the other.
     */
    public RemarkPostInfo(RemarkPostInfo remarkPostInfo) {
        postId = remarkPostInfo.getPostId();
        createdTime = remarkPostInfo.getCreatedTime();
        status = remarkPostInfo.getStatus();
        thing = remarkPostInfo.getThing();
        photo = remarkPostInfo.getPhoto();
        message = remarkPostInfo.getMessage();
        video = remarkPostInfo.getVideo();
        bitmap = remarkPostInfo.getBitmap();
        type = remarkPostInfo.getType();
        sendTo = remarkPostInfo.getSendTo();
        from = remarkPostInfo.getFrom();
        retryCount = remarkPostInfo.getRetryCount();
        remark = remarkPostInfo.getRemark();
        channel = remarkPostInfo.getChannel();
        videoDoodleBitmap = remarkPostInfo.getVideoDoodleBitmap();
    }

    /**
     * postId and createdTime keep their fresh initializer values, while remark and channel stay
     * null until set; status is stored as given.
     */
    public RemarkPostInfo(String thing, String photo, String message, String video, Bitmap bitmap, int type, SendTo sendTo, RemarkPostStatus status, String from, int retryCount, Bitmap videoDoodleBitmap) {
        this.thing = thing;
        this.photo = photo;
        this.message = message;
        this.video = video;
        this.bitmap = bitmap;
        this.type = type;
        this.sendTo = sendTo;
        this.status = status;
        this.from = from;
        this.retryCount = retryCount;
        this.videoDoodleBitmap = videoDoodleBitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeLong(createdTime);
        dest.writeSerializable(status);
        dest.writeString(thing);
        dest.writeString(photo);
        dest.writeString(message);
        dest.writeString(video);
        dest.writeParcelable(bitmap, flags);
        dest.writeInt(type);
        dest.writeParcelable(sendTo, flags);
        dest.writeString(from);
        dest.writeInt(retryCount);
        dest.writeParcelable(remark, flags);
        dest.writeString(channel);
        dest.writeParcelable(videoDoodleBitmap, flags);
    }

    public static final Creator<RemarkPostInfo> CREATOR = new Creator<RemarkPostInfo>() {
        @Override
        public RemarkPostInfo createFromParcel(Parcel in) {
            return new RemarkPostInfo(in);
        }

        @Override
        public RemarkPostInfo[] newArray(int size) {
            return new RemarkPostInfo[size];
        }
    };

    public String getThing() {
        return thing;
    }

    public void setThing(String thing) {
        this.thing = thing;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Both setters take their bitmaps from ShareState; this one sets bitmap from getRemarkBitmap.
     */
    public void setThingFromAccount() {
        setBitmap(ShareState.getInstance().getRemarkBitmap());
    }

    /**
     * Leaves bitmap untouched and only replaces videoDoodleBitmap with ShareState's current value.
     */
    public void setPhotoFromAccount() {
        setVideoDoodleBitmap(ShareState.getInstance().getVideoDoodleBitmap());
    }

    public SendTo getSendTo() {
        return sendTo;
    }

    public void setSendTo(SendTo sendTo) {
        this.sendTo = sendTo;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }


    public RemarkPostStatus getStatus() {
        return status;
    }

    public void setStatus(RemarkPostStatus status) {
        this.status = status;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The delay in milliseconds grows by ten seconds per retry: retryCount 0 gives 0 and 3 gives
     * 30000. The long literal keeps the multiplication in long arithmetic.
     */
    public long getRetryDelay() {
        return retryCount * 10000L;
    }

    /**
     * Strictly greater than 5, so a count of 5 is still within the limit and 6 is the first value
     * over it.
     */
    public boolean isOverRetryLimit() {
        return retryCount > 5;
    }

    public RemarkProtos.RemarkPB getRemark() {
        return remark;
    }

    public void setRemark(RemarkProtos.RemarkPB remark) {
        this.remark = remark;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Bitmap getVideoDoodleBitmap() {
        return videoDoodleBitmap;
    }

    public void setVideoDoodleBitmap(Bitmap videoDoodleBitmap) {
        this.videoDoodleBitmap = videoDoodleBitmap;
    }

    /**
     * Neither photo nor thing is carried over. picture is built from postId instead, and actor is
     * whatever UserSession.person holds at the moment of the call.
     */
    public RemarkProtos.RemarkPB toRemarkPB() {
        RemarkProtos.RemarkPB remarkPB = new RemarkProtos.RemarkPB();
        remarkPB.id = postId;
        remarkPB.actor = UserSession.person;
        // Truncates to whole seconds, so 12999 ms becomes 12; the int cast holds second counts up
        // to 2147483647.
        remarkPB.time = (int) TimeUnit.MILLISECONDS.toSeconds(createdTime);
        remarkPB.picture = "mem://" + postId;
        remarkPB.video = video;
        remarkPB.type = type;
        remarkPB.message = message;
        return remarkPB;
    }

    /**
     * Equality rests on postId alone, so a copy made by the copy constructor still equals its
     * source after other fields change.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof RemarkPostInfo) && postId.equals(((RemarkPostInfo) o).getPostId());
    }
}
