/*
 * Protocol buffer message classes for people, remarks, chats, friend requests and notifications,
 * each converting between public Java fields and the binary wire format through the nano runtime.
 * Every class follows one cycle: clear() sets defaults and is called by the constructor, writeTo()
 * and computeSerializedSize() emit and measure the same fields, and mergeFrom() reads tags until
 * end of input and skips tags it does not know. Messages nest: Person holds a Sign and Reaction
 * entries, RemarkPB holds Person, ThingPB, Sign and UserList, and the list classes wrap repeated
 * entries of the others. The integer constants at the end supply the allowed values for the code
 * and type fields. Where mergeFrom checks such a field, a value outside its list leaves the field
 * unchanged.
 */
package com.ralnevia.android.nano;

import android.os.Parcelable;

import com.google.protobuf.nano.android.ParcelableMessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNanoCreator;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Groups the message classes and the shared constants. Because this is an interface, the nested
 * classes are implicitly static and public, and other code refers to a constant as
 * RemarkProtos.SUCCESS without any instance.
 */
public interface RemarkProtos {
  /**
   * Holds sign and expired plus four optional strings. Field 1, sign, is written on every call,
   * even when empty. The other five fields are written only when they differ from their defaults
   * of 0 or the empty string.
   */
  public static final class Sign extends
      ParcelableMessageNano {
    /**
     * Lets Android rebuild a Sign from a Parcel, so instances can be passed in Intents and
     * Bundles. The library creator restores the message from its serialized form, so it carries
     * only what writeTo emits.
     */
    public static final Parcelable.Creator<Sign> CREATOR =
        new ParcelableMessageNanoCreator<Sign>(Sign.class);

    /**
     * Shared zero-length array. It is volatile so that a thread that sees it non-null also sees
     * the finished array.
     */
    private static volatile Sign[] _emptyArray;
    /**
     * Double-checked locking. The first check keeps the common path free of the lock, and the
     * second check inside the lock stops two racing threads from each publishing a new array.
     * Sharing one instance is harmless because a zero-length array has no slots to change.
     */
    public static Sign[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Sign[0];
          }
        }
      }
      return _emptyArray;
    }

    public String sign;

    /**
     * Sent as uint32. A negative int therefore goes out as its unsigned 32-bit value: -1 becomes
     * 4294967295 in five varint bytes. readUInt32 turns it back into -1.
     */
    public int expired;

    public String filename;

    public String location;

    public String videoSign;

    public String videoFilename;

    /**
     * Starts from the defaults. writeTo calls equals on every string field, so each must stay
     * non-null; a caller that assigns null to one makes writeTo throw a NullPointerException.
     */
    public Sign() {
      clear();
    }

    /**
     * Sets cachedSize to -1 so the next size request recomputes rather than reusing a size
     * measured before the reset. Returns this so that calls can be chained.
     */
    public Sign clear() {
      sign = "";
      expired = 0;
      filename = "";
      location = "";
      videoSign = "";
      videoFilename = "";
      cachedSize = -1;
      return this;
    }

    /**
     * Writes fields in ascending field-number order, which keeps the output canonical. An empty
     * sign still costs two bytes: tag 10 (field 1, length-delimited) followed by length 0.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeString(1, this.sign);
      if (this.expired != 0) {
        output.writeUInt32(2, this.expired);
      }
      if (!this.filename.equals("")) {
        output.writeString(3, this.filename);
      }
      if (!this.location.equals("")) {
        output.writeString(4, this.location);
      }
      if (!this.videoSign.equals("")) {
        output.writeString(5, this.videoSign);
      }
      if (!this.videoFilename.equals("")) {
        output.writeString(6, this.videoFilename);
      }
      super.writeTo(output);
    }

    /**
     * Must count exactly the fields writeTo writes, under the same conditions. A parent's
     * writeMessage uses this size as the nested length prefix, so any mismatch corrupts the
     * enclosing bytes. Example: sign "ab" with everything else at its default gives 1 tag byte, 1
     * length byte and 2 content bytes, 4 in all.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeStringSize(1, this.sign);
      if (this.expired != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(2, this.expired);
      }
      if (!this.filename.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.filename);
      }
      if (!this.location.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.location);
      }
      if (!this.videoSign.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.videoSign);
      }
      if (!this.videoFilename.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.videoFilename);
      }
      return size;
    }

    /**
     * Each case label is the field number shifted left by three bits plus the wire type. For
     * example, 10 is field 1 length-delimited and 16 is field 2 varint. A repeated scalar or
     * string field overwrites the earlier value, so the last occurrence wins.
     */
    @Override
    public Sign mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // parseUnknownField skips over the unknown field's bytes. It returns false only on an
            // end-group tag, which ends this message without an error here.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.sign = input.readString();
            break;
          }
          case 16: {
            this.expired = input.readUInt32();
            break;
          }
          case 26: {
            this.filename = input.readString();
            break;
          }
          case 34: {
            this.location = input.readString();
            break;
          }
          case 42: {
            this.videoSign = input.readString();
            break;
          }
          case 50: {
            this.videoFilename = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a fresh Sign. Malformed or truncated bytes surface as
     * InvalidProtocolBufferNanoException rather than a partly filled object.
     */
    public static Sign parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Sign(), data);
    }

    /**
     * Reads from a stream the caller already owns, stopping at tag 0 or an end-group tag. Any
     * limit set on the stream decides where tag 0 appears.
     */
    public static Sign parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new Sign().mergeFrom(input);
    }
  }

  /**
   * Field 8 holds an optional Sign and field 13 a repeated Reaction list. A Reaction can hold a
   * Person in turn, so the two types can nest inside each other as deep as the data goes.
   */
  public static final class Person extends
      ParcelableMessageNano {
    /**
     * Parcel creator. Parcelling round-trips through the wire format, so only fields that writeTo
     * emits survive a Parcel.
     */
    public static final Parcelable.Creator<Person> CREATOR =
        new ParcelableMessageNanoCreator<Person>(Person.class);

    private static volatile Person[] _emptyArray;
    /**
     * Supplies the shared empty array that UserList.clear uses as its default persons list,
     * created once under the library lock.
     */
    public static Person[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Person[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * Written as int64 even when 0. Negative ids take ten varint bytes on the wire.
     */
    public long id;

    public String username;

    public String profilePhoto;

    public String usernamePinyin;

    public boolean isFriend;

    public String location;

    public String encryptedPhoneNumber;

    /**
     * Null means the field is absent, and writeTo then omits field 8. mergeFrom creates the Sign
     * the first time field 8 appears and merges any later occurrence into that same instance.
     */
    public Sign sign;

    public String phoneNumber;

    public String nickname;

    public String token;

    public String contactname;

    /**
     * Field 13: the reactions this person left on a remark, as the seen-by list shows them.
     */
    public Reaction[] reactions;

    /**
     * Runs clear so that the string fields start as empty strings and reactions as an empty array,
     * never null.
     */
    public Person() {
      clear();
    }

    /**
     * reactions receives the shared empty Reaction array rather than null, so readers can loop
     * over it without a null check. sign stays null because an absent nested message is kept
     * distinct from an empty one.
     */
    public Person clear() {
      id = 0L;
      username = "";
      profilePhoto = "";
      usernamePinyin = "";
      isFriend = false;
      location = "";
      encryptedPhoneNumber = "";
      sign = null;
      phoneNumber = "";
      nickname = "";
      token = "";
      contactname = "";
      reactions = Reaction.emptyArray();
      cachedSize = -1;
      return this;
    }

    /**
     * Field numbers run 1 to 13 with no gaps. Only id is unconditional. The booleans are written
     * only when true.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.id);
      if (!this.username.equals("")) {
        output.writeString(2, this.username);
      }
      if (!this.profilePhoto.equals("")) {
        output.writeString(3, this.profilePhoto);
      }
      if (!this.usernamePinyin.equals("")) {
        output.writeString(4, this.usernamePinyin);
      }
      if (this.isFriend != false) {
        output.writeBool(5, this.isFriend);
      }
      if (!this.location.equals("")) {
        output.writeString(6, this.location);
      }
      if (!this.encryptedPhoneNumber.equals("")) {
        output.writeString(7, this.encryptedPhoneNumber);
      }
      // A non-null sign is written even when all of its own fields are at their defaults. Its
      // presence is carried by the field 8 entry itself, which then has a short body.
      if (this.sign != null) {
        output.writeMessage(8, this.sign);
      }
      if (!this.phoneNumber.equals("")) {
        output.writeString(9, this.phoneNumber);
      }
      if (!this.nickname.equals("")) {
        output.writeString(10, this.nickname);
      }
      if (!this.token.equals("")) {
        output.writeString(11, this.token);
      }
      if (!this.contactname.equals("")) {
        output.writeString(12, this.contactname);
      }
      // Each non-null element becomes its own field 13 entry, in array order. Null slots are
      // skipped, so the array [a, null, b] is sent as two entries and reads back as a two-element
      // array.
      if (this.reactions != null) {
        for (Reaction element : this.reactions) {
          if (element != null) {
            output.writeMessage(13, element);
          }
        }
      }
      super.writeTo(output);
    }

    /**
     * Mirrors writeTo field by field, including the skipping of null reaction slots. Any change to
     * one method has to be made in the other.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.id);
      if (!this.username.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.username);
      }
      if (!this.profilePhoto.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.profilePhoto);
      }
      if (!this.usernamePinyin.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.usernamePinyin);
      }
      if (this.isFriend != false) {
        size += CodedOutputByteBufferNano.computeBoolSize(5, this.isFriend);
      }
      if (!this.location.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.location);
      }
      if (!this.encryptedPhoneNumber.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(7, this.encryptedPhoneNumber);
      }
      if (this.sign != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(8, this.sign);
      }
      if (!this.phoneNumber.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(9, this.phoneNumber);
      }
      if (!this.nickname.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(10, this.nickname);
      }
      if (!this.token.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(11, this.token);
      }
      if (!this.contactname.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(12, this.contactname);
      }
      if (this.reactions != null) {
        for (Reaction element : this.reactions) {
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(13, element);
          }
        }
      }
      return size;
    }

    /**
     * Nested messages are merged into existing instances and the repeated list is appended to.
     * Calling this on an object that was not cleared therefore combines the old state with the new
     * bytes rather than replacing it.
     */
    @Override
    public Person mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.id = input.readInt64();
            break;
          }
          case 18: {
            this.username = input.readString();
            break;
          }
          case 26: {
            this.profilePhoto = input.readString();
            break;
          }
          case 34: {
            this.usernamePinyin = input.readString();
            break;
          }
          case 40: {
            this.isFriend = input.readBool();
            break;
          }
          case 50: {
            this.location = input.readString();
            break;
          }
          case 58: {
            this.encryptedPhoneNumber = input.readString();
            break;
          }
          // Tag 66 is field 8, length-delimited. Merging into an existing sign means that fields
          // set on the old Sign and absent from the new bytes survive.
          case 66: {
            if (this.sign == null) {
              this.sign = new Sign();
            }
            input.readMessage(this.sign);
            break;
          }
          case 74: {
            this.phoneNumber = input.readString();
            break;
          }
          case 82: {
            this.nickname = input.readString();
            break;
          }
          case 90: {
            this.token = input.readString();
            break;
          }
          case 98: {
            this.contactname = input.readString();
            break;
          }
          // Tag 106 is field 13, length-delimited. getRepeatedFieldArrayLength counts how many
          // field-13 entries follow back to back and rewinds the stream to where it was. Example:
          // with 2 reactions already present and 3 consecutive entries on the wire, the new array
          // has 5 slots; the first 2 are copied, slots 2 and 3 are read in the loop, and slot 4 is
          // read after it.
          case 106: {
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 106);
            int i = this.reactions == null ? 0 : this.reactions.length;
            Reaction[] newArray = new Reaction[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.reactions, 0, newArray, 0, i);
            }
            // Stops one slot short because readTag inside the loop consumes the next entry's tag
            // 106. After the last entry, the following tag belongs to some other field and must be
            // left for the outer readTag.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Reaction();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new Reaction();
            input.readMessage(newArray[i]);
            // The array is replaced only after every entry has been read. An exception partway
            // through leaves the old reactions array in place.
            this.reactions = newArray;
            break;
          }
        }
      }
    }

    /**
     * Parses a complete byte array into a new Person, including any nested Sign and Reaction
     * entries.
     */
    public static Person parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Person(), data);
    }

    public static Person parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new Person().mergeFrom(input);
    }
  }

  /**
   * A reaction left on a remark: its text (a smile's notice, say) and who left it.
   */
  public static final class Reaction extends
      ParcelableMessageNano {
    /**
     * Parcel creator for Reaction, built the same way as the other message classes.
     */
    public static final Parcelable.Creator<Reaction> CREATOR =
        new ParcelableMessageNanoCreator<Reaction>(Reaction.class);

    private static volatile Reaction[] _emptyArray;
    /**
     * Provides the shared empty array used as Person's default reactions list.
     */
    public static Reaction[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Reaction[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * Written only when non-empty; an empty string and a missing field decode to the same value.
     */
    public String reaction;

    /**
     * Optional nested Person, sent as field 2 only when non-null. That Person may itself carry
     * reactions.
     */
    public Person user;

    public Reaction() {
      clear();
    }

    /**
     * Clears both fields and marks the cached size stale. Because user is set to null, an earlier
     * nested Person is dropped rather than reset.
     */
    public Reaction clear() {
      reaction = "";
      user = null;
      cachedSize = -1;
      return this;
    }

    /**
     * Both fields are optional, so a cleared Reaction serializes to no bytes at all.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (!this.reaction.equals("")) {
        output.writeString(1, this.reaction);
      }
      if (this.user != null) {
        output.writeMessage(2, this.user);
      }
      super.writeTo(output);
    }

    /**
     * Counts the same two fields as writeTo under the same conditions. A parent Person uses this
     * value as the length prefix of each field 13 entry.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.reaction.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.reaction);
      }
      if (this.user != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(2, this.user);
      }
      return size;
    }

    /**
     * Decodes tag 10 as the text and tag 18 as the nested user. The method returns on tag 0, which
     * comes at the end of the length that the enclosing Person set for this entry.
     */
    @Override
    public Reaction mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.reaction = input.readString();
            break;
          }
          // Tag 18 is field 2, length-delimited. The Person is created on first use and merged
          // into on later occurrences.
          case 18: {
            if (this.user == null) {
              this.user = new Person();
            }
            input.readMessage(this.user);
            break;
          }
        }
      }
    }
  }

  /**
   * Links a requesting Person and a target Person with a request id, a created value and a
   * message. requestid and created are written even when 0; the two people and the message are
   * written only when present.
   */
  public static final class FriendRequest extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<FriendRequest> CREATOR =
        new ParcelableMessageNanoCreator<FriendRequest>(FriendRequest.class);

    private static volatile FriendRequest[] _emptyArray;
    public static FriendRequest[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new FriendRequest[0];
          }
        }
      }
      return _emptyArray;
    }

    public Person requestPerson;

    public Person toPerson;

    /**
     * int64, always written. Zero is therefore sent explicitly rather than omitted.
     */
    public long requestid;

    public long created;

    public String message;

    public FriendRequest() {
      clear();
    }

    /**
     * Sets both Person references to null, so a reused instance does not keep either person from
     * before.
     */
    public FriendRequest clear() {
      requestPerson = null;
      toPerson = null;
      requestid = 0L;
      created = 0L;
      message = "";
      cachedSize = -1;
      return this;
    }

    /**
     * Fields go out in order 1 to 5. The two int64 fields are written unconditionally between the
     * optional ones.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (this.requestPerson != null) {
        output.writeMessage(1, this.requestPerson);
      }
      if (this.toPerson != null) {
        output.writeMessage(2, this.toPerson);
      }
      output.writeInt64(3, this.requestid);
      output.writeInt64(4, this.created);
      if (!this.message.equals("")) {
        output.writeString(5, this.message);
      }
      super.writeTo(output);
    }

    /**
     * Example: with every field at its default, the result is 4 bytes. requestid contributes tag
     * 24 and value 0, and created contributes tag 32 and value 0.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.requestPerson != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(1, this.requestPerson);
      }
      if (this.toPerson != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(2, this.toPerson);
      }
      size += CodedOutputByteBufferNano.computeInt64Size(3, this.requestid);
      size += CodedOutputByteBufferNano.computeInt64Size(4, this.created);
      if (!this.message.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.message);
      }
      return size;
    }

    /**
     * Tags 10 and 18 merge into lazily created Person objects; tags 24 and 32 read int64 values,
     * and tag 42 reads the message.
     */
    @Override
    public FriendRequest mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 10 is field 1. If requestPerson already exists, the bytes are merged into it
          // rather than replacing it.
          case 10: {
            if (this.requestPerson == null) {
              this.requestPerson = new Person();
            }
            input.readMessage(this.requestPerson);
            break;
          }
          case 18: {
            if (this.toPerson == null) {
              this.toPerson = new Person();
            }
            input.readMessage(this.toPerson);
            break;
          }
          case 24: {
            this.requestid = input.readInt64();
            break;
          }
          case 32: {
            this.created = input.readInt64();
            break;
          }
          case 42: {
            this.message = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Parses a byte array into a new FriendRequest; FriendRequestsList reads its entries through
     * mergeFrom instead.
     */
    public static FriendRequest parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new FriendRequest(), data);
    }

    public static FriendRequest parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new FriendRequest().mergeFrom(input);
    }
  }

  /**
   * Result envelope holding a code checked against the error constants, a message, an optional
   * Person, a uint32 time and a client id. Field 3 is not handled by this class: a field 3 on the
   * wire falls to the default case and is skipped.
   */
  public static final class EnumResponse extends
          ParcelableMessageNano {
    public static final Parcelable.Creator<EnumResponse> CREATOR =
            new ParcelableMessageNanoCreator<EnumResponse>(EnumResponse.class);

    private static volatile EnumResponse[] _emptyArray;
    public static EnumResponse[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
                InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new EnumResponse[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * One of the result constants. SUCCESS, which is 0, is the value after clear.
     */
    public int code;

    public String message;

    public Person user;

    /**
     * uint32 on the wire and written only when non-zero. Values at or above 2^31 read back as
     * negative ints.
     */
    public int time;

    public String clientId;

    public EnumResponse() {
      clear();
    }

    public EnumResponse clear() {
      code = 0;
      message = "";
      user = null;
      time = 0;
      clientId = "";
      cachedSize = -1;
      return this;
    }

    /**
     * code is written even when it is SUCCESS, so an all-default response encodes as exactly the
     * two bytes 8 and 0.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
      output.writeInt32(1, this.code);
      if (!this.message.equals("")) {
        output.writeString(2, this.message);
      }
      if (this.user != null) {
        output.writeMessage(4, this.user);
      }
      if (this.time != 0) {
        output.writeUInt32(5, this.time);
      }
      if (!this.clientId.equals("")) {
        output.writeString(6, this.clientId);
      }
      super.writeTo(output);
    }

    /**
     * Counts code unconditionally and the other four fields only when set. This matches writeTo,
     * which skips field number 3.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt32Size(1, this.code);
      if (!this.message.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.message);
      }
      if (this.user != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(4, this.user);
      }
      if (this.time != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(5, this.time);
      }
      if (!this.clientId.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.clientId);
      }
      return size;
    }

    @Override
    public EnumResponse mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Keeps the value only if it matches a listed constant. Anything else, such as 20 or -1,
          // is consumed but leaves code at its previous value. After clear that previous value is
          // SUCCESS, so an unrecognised code reads back as SUCCESS.
          case 8: {
            int value = input.readInt32();
            switch (value) {
              case RemarkProtos.SUCCESS:
              case RemarkProtos.PHONE_NUMBER_ALREADY_EXISTS:
              case RemarkProtos.MESSAGE_SEND_FAILED:
              case RemarkProtos.WRONG_VCODE:
              case RemarkProtos.IS_THIS_PHONE_NUMBER_YOURS:
              case RemarkProtos.USER_NOT_EXISTS:
              case RemarkProtos.USER_ALREADY_EXISTS:
              case RemarkProtos.PASSWORD_NOT_MATCH:
              case RemarkProtos.NO_PROFILE_PICTURE:
              case RemarkProtos.PLEASE_WAIT_A_MINUTE:
              case RemarkProtos.LOGIN_FAILED:
              case RemarkProtos.LOGIN_REQUIRED:
              case RemarkProtos.ALREADY_ACTIVED:
              case RemarkProtos.VCODE_EXPIRED:
              case RemarkProtos.FRIENDSHIP_REQUEST_ALREADY_EXISTS:
              case RemarkProtos.FRIENDSHIP_REQUEST_NOT_EXISTS:
              case RemarkProtos.PERMISSION_DENIED:
              case RemarkProtos.INVALID_PARAMS:
              case RemarkProtos.FRIENDS_ALREADY:
              case RemarkProtos.NOT_FRIEND:
              case RemarkProtos.FAILED:
              case RemarkProtos.UNKNOWN:
                this.code = value;
                break;
              default:
                break;
            }
            break;
          }
          case 18: {
            this.message = input.readString();
            break;
          }
          // Tag 34 is field 4, length-delimited. The user Person is created on first use and
          // merged into afterwards.
          case 34: {
            if (this.user == null) {
              this.user = new Person();
            }
            input.readMessage(this.user);
            break;
          }
          case 40: {
            this.time = input.readUInt32();
            break;
          }
          case 50: {
            this.clientId = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Parses a byte array into a new EnumResponse. The code check in mergeFrom applies here too.
     */
    public static EnumResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new EnumResponse(), data);
    }

    public static EnumResponse parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws IOException {
      return new EnumResponse().mergeFrom(input);
    }
  }

  /**
   * Pairs an int64 total with repeated FriendRequest entries in field 2. total is stored exactly
   * as sent and is never compared with the number of entries, so the two can differ.
   */
  public static final class FriendRequestsList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<FriendRequestsList> CREATOR =
        new ParcelableMessageNanoCreator<FriendRequestsList>(FriendRequestsList.class);

    private static volatile FriendRequestsList[] _emptyArray;
    public static FriendRequestsList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new FriendRequestsList[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * Written on every call, so a cleared list still encodes as the two bytes 8 and 0.
     */
    public long total;

    public FriendRequest[] requests;

    public FriendRequestsList() {
      clear();
    }

    /**
     * requests receives the shared empty FriendRequest array, so an empty list is a zero-length
     * array rather than null.
     */
    public FriendRequestsList clear() {
      total = 0L;
      requests = FriendRequest.emptyArray();
      cachedSize = -1;
      return this;
    }

    /**
     * Null elements are skipped on output. An array of length 3 with one null slot is therefore
     * sent and read back as 2 requests.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.total);
      if (this.requests != null && this.requests.length > 0) {
        for (int i = 0; i < this.requests.length; i++) {
          FriendRequest element = this.requests[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.total);
      if (this.requests != null && this.requests.length > 0) {
        for (int i = 0; i < this.requests.length; i++) {
          FriendRequest element = this.requests[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public FriendRequestsList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.readInt64();
            break;
          }
          // Uses the count-then-append scheme described for Person's reactions. If the entries are
          // interleaved with another field, for example request, total, request, this case runs
          // twice and the second run appends after the first, so wire order is kept.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.requests == null ? 0 : this.requests.length;
            FriendRequest[] newArray = new FriendRequest[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.requests, 0, newArray, 0, i);
            }
            // Each pass reads one entry and then consumes the tag of the next consecutive entry.
            // With 4 entries and an empty array, the loop reads slots 0 to 2 and the line after
            // the loop reads slot 3.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new FriendRequest();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new FriendRequest();
            input.readMessage(newArray[i]);
            this.requests = newArray;
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a new FriendRequestsList; any existing entries come only from
     * the bytes.
     */
    public static FriendRequestsList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new FriendRequestsList(), data);
    }

    public static FriendRequestsList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new FriendRequestsList().mergeFrom(input);
    }
  }
  /**
   * Same layout as FriendRequestsList but with Person entries: an int64 total in field 1 and
   * repeated people in field 2. RemarkPB uses it for its viewers field.
   */
  public static final class UserList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<UserList> CREATOR =
        new ParcelableMessageNanoCreator<UserList>(UserList.class);

    private static volatile UserList[] _emptyArray;
    public static UserList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new UserList[0];
          }
        }
      }
      return _emptyArray;
    }

    public long total;

    public Person[] persons;

    public UserList() {
      clear();
    }

    /**
     * persons receives the shared empty Person array. Person.emptyArray creates it the first time
     * it is asked for.
     */
    public UserList clear() {
      total = 0L;
      persons = Person.emptyArray();
      cachedSize = -1;
      return this;
    }

    /**
     * total goes out first, then one field 2 entry for each non-null Person, in array order.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.total);
      if (this.persons != null && this.persons.length > 0) {
        for (int i = 0; i < this.persons.length; i++) {
          Person element = this.persons[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.total);
      if (this.persons != null && this.persons.length > 0) {
        for (int i = 0; i < this.persons.length; i++) {
          Person element = this.persons[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public UserList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.readInt64();
            break;
          }
          // Same counting and appending as the other list types. Entries already in persons are
          // kept ahead of the newly read ones.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.persons == null ? 0 : this.persons.length;
            Person[] newArray = new Person[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.persons, 0, newArray, 0, i);
            }
            // Every iteration except the last consumes the next entry's tag 18, so the outer loop
            // never sees a tag in the middle of the run.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Person();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new Person();
            input.readMessage(newArray[i]);
            this.persons = newArray;
            break;
          }
        }
      }
    }

    public static UserList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new UserList(), data);
    }

    public static UserList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new UserList().mergeFrom(input);
    }
  }

  /**
   * The message with the most fields. It nests Person, ThingPB, Sign and UserList, and field
   * numbers 6 and 7 are not used. id, expired and pinned are written every time, so a cleared
   * RemarkPB encodes as 6 bytes: tags 74, 80 and 88, each followed by a zero.
   */
  public static final class RemarkPB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<RemarkPB> CREATOR =
        new ParcelableMessageNanoCreator<RemarkPB>(RemarkPB.class);

    private static volatile RemarkPB[] _emptyArray;
    public static RemarkPB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new RemarkPB[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * Optional nested Person, field 1. It is null after clear and omitted when null.
     */
    public Person actor;

    public ThingPB thing;

    public String picture;

    public String message;

    /**
     * uint32 and written only when non-zero, so 0 is indistinguishable from an absent value.
     */
    public int time;

    public Sign sign;

    public String id;

    /**
     * uint32 written even when 0, unlike time and status, which are skipped at zero.
     */
    public int expired;

    public boolean pinned;

    /**
     * REMARK_IMAGE or REMARK_VIDEO. The default, REMARK_IMAGE (0), is not written.
     */
    public int type;

    public String video;

    /**
     * Optional nested UserList. When non-null it is written as field 14 even if the list is empty.
     */
    public UserList viewers;

    /**
     * Carried as a single string; this class does not split it or check it against viewers.
     */
    public String viewerIdList;

    public boolean fav;

    public String favId;

    public int status;

    public boolean smile;

    public boolean isDoodle;

    public RemarkPB() {
      clear();
    }

    /**
     * Resets all eighteen fields. The four nested messages become null, and type becomes 0, which
     * is the value of REMARK_IMAGE.
     */
    public RemarkPB clear() {
      actor = null;
      thing = null;
      picture = "";
      message = "";
      time = 0;
      sign = null;
      id = "";
      expired = 0;
      pinned = false;
      type = 0;
      video = "";
      viewers = null;
      viewerIdList = "";
      fav = false;
      favId = "";
      status = 0;
      smile = false;
      isDoodle = false;
      cachedSize = -1;
      return this;
    }

    /**
     * Writes in ascending field order and jumps from 5 to 8. Conditional fields are skipped at
     * their defaults: empty strings, zero, false and null.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (this.actor != null) {
        output.writeMessage(1, this.actor);
      }
      if (this.thing != null) {
        output.writeMessage(2, this.thing);
      }
      if (!this.picture.equals("")) {
        output.writeString(3, this.picture);
      }
      if (!this.message.equals("")) {
        output.writeString(4, this.message);
      }
      if (this.time != 0) {
        output.writeUInt32(5, this.time);
      }
      if (this.sign != null) {
        output.writeMessage(8, this.sign);
      }
      // id, expired and pinned are written unconditionally. computeSerializedSize counts them the
      // same way, so a change to either method has to be made in both.
      output.writeString(9, this.id);
      output.writeUInt32(10, this.expired);
      output.writeBool(11, this.pinned);
      // The check compares with REMARK_IMAGE while clear assigns the literal 0. The two agree only
      // as long as that constant stays 0.
      if (this.type != REMARK_IMAGE) {
        output.writeInt32(12, this.type);
      }
      if (!this.video.equals("")) {
        output.writeString(13, this.video);
      }
      if (this.viewers != null) {
        output.writeMessage(14, this.viewers);
      }
      if (!this.viewerIdList.equals("")) {
        output.writeString(15, this.viewerIdList);
      }
      if (this.fav != false) {
        output.writeBool(16, this.fav);
      }
      if (!this.favId.equals("")) {
        output.writeString(17, this.favId);
      }
      if (this.status != 0) {
        output.writeUInt32(18, this.status);
      }
      if (this.smile != false) {
        output.writeBool(19, this.smile);
      }
      if (this.isDoodle != false) {
        output.writeBool(20, this.isDoodle);
      }
      super.writeTo(output);
    }

    /**
     * Mirrors writeTo. Fields 16 to 20 have two-byte tags, and computeBoolSize and the other
     * helpers account for that.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.actor != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(1, this.actor);
      }
      if (this.thing != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(2, this.thing);
      }
      if (!this.picture.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.picture);
      }
      if (!this.message.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.message);
      }
      if (this.time != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(5, this.time);
      }
      if (this.sign != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(8, this.sign);
      }
      size += CodedOutputByteBufferNano.computeStringSize(9, this.id);
      size += CodedOutputByteBufferNano.computeUInt32Size(10, this.expired);
      size += CodedOutputByteBufferNano.computeBoolSize(11, this.pinned);
      if (this.type != REMARK_IMAGE) {
        size += CodedOutputByteBufferNano.computeInt32Size(12, this.type);
      }
      if (!this.video.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(13, this.video);
      }
      if (this.viewers != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(14, this.viewers);
      }
      if (!this.viewerIdList.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(15, this.viewerIdList);
      }
      if (this.fav != false) {
        size += CodedOutputByteBufferNano.computeBoolSize(16, this.fav);
      }
      if (!this.favId.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(17, this.favId);
      }
      if (this.status != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(18, this.status);
      }
      if (this.smile != false) {
        size += CodedOutputByteBufferNano.computeBoolSize(19, this.smile);
      }
      if (this.isDoodle != false) {
        size += CodedOutputByteBufferNano.computeBoolSize(20, this.isDoodle);
      }
      return size;
    }

    /**
     * A repeated occurrence of a nested field (actor, thing, sign or viewers) merges into the
     * existing object. Scalar and string fields take the last value seen.
     */
    @Override
    public RemarkPB mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            if (this.actor == null) {
              this.actor = new Person();
            }
            input.readMessage(this.actor);
            break;
          }
          case 18: {
            if (this.thing == null) {
              this.thing = new ThingPB();
            }
            input.readMessage(this.thing);
            break;
          }
          case 26: {
            this.picture = input.readString();
            break;
          }
          case 34: {
            this.message = input.readString();
            break;
          }
          case 40: {
            this.time = input.readUInt32();
            break;
          }
          case 66: {
            if (this.sign == null) {
              this.sign = new Sign();
            }
            input.readMessage(this.sign);
            break;
          }
          case 74: {
            this.id = input.readString();
            break;
          }
          case 80: {
            this.expired = input.readUInt32();
            break;
          }
          case 88: {
            this.pinned = input.readBool();
            break;
          }
          // Tag 96 is field 12, varint. Only 0 and 1 are kept. With no default branch, any other
          // value, for example 2, is read and dropped, and type keeps its earlier value.
          case 96: {
            int value = input.readInt32();
            switch (value) {
              case REMARK_IMAGE:
              case REMARK_VIDEO:
                this.type = value;
                break;
            }
            break;
          }
          case 106: {
            this.video = input.readString();
            break;
          }
          // Tag 114 is field 14. The UserList is created on first use, and its persons array grows
          // on each merge.
          case 114: {
            if (this.viewers == null) {
              this.viewers = new UserList();
            }
            input.readMessage(this.viewers);
            break;
          }
          case 122: {
            this.viewerIdList = input.readString();
            break;
          }
          // From field 16 on, the tag needs two varint bytes. 128 is 16 shifted left by 3 with
          // wire type 0, which is encoded as the bytes 0x80 0x01.
          case 128: {
            this.fav = input.readBool();
            break;
          }
          case 138: {
            this.favId = input.readString();
            break;
          }
          case 144: {
            this.status = input.readUInt32();
            break;
          }
          case 152: {
            this.smile = input.readBool();
            break;
          }
          case 160: {
            this.isDoodle = input.readBool();
            break;
          }
        }
      }
    }

    /**
     * Parses a byte array into a new RemarkPB. Nested objects that are absent from the bytes stay
     * null.
     */
    public static RemarkPB parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new RemarkPB(), data);
    }

    public static RemarkPB parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new RemarkPB().mergeFrom(input);
    }
  }

  /**
   * Carries one event whose kind is given by type, taken from the event constants, along with an
   * optional Person, FriendRequest, MessagePB, remark id and code. Field 2 is not used.
   * NotificationList holds a repeated list of these.
   */
  public static final class MQTTResponse extends
          ParcelableMessageNano {
    public static final Parcelable.Creator<MQTTResponse> CREATOR =
            new ParcelableMessageNanoCreator<MQTTResponse>(MQTTResponse.class);
    private static volatile MQTTResponse[] _emptyArray;
    public static MQTTResponse[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
                InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new MQTTResponse[0];
          }
        }
      }
      return _emptyArray;
    }
    /**
     * One of the event constants, 3 to 17. It is written on every call.
     */
    public int type;
    public Person person;
    public FriendRequest request;
    public MessagePB message;
    public String remarkId;
    /**
     * Written as uint32 and only when it is not SUCCESS. It is not checked against the error
     * constants when read.
     */
    public int code;

    public MQTTResponse() {
      clear();
    }

    /**
     * Sets type to FRIEND_REQUEST_ACCEPTED, 3, rather than 0. Because writeTo always writes type,
     * a cleared instance is sent as type 3. If mergeFrom meets no type field or an unlisted type,
     * type also stays 3.
     */
    public MQTTResponse clear() {
      type = FRIEND_REQUEST_ACCEPTED;
      person = null;
      request = null;
      message = null;
      remarkId = "";
      code = SUCCESS;
      cachedSize = -1;
      return this;
    }

    /**
     * Writes type first. The optional nested messages follow in field order 3 to 5, then remarkId
     * and code.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
      output.writeInt32(1, this.type);
      if (this.person != null) {
        output.writeMessage(3, this.person);
      }
      if (this.request != null) {
        output.writeMessage(4, this.request);
      }
      if (this.message != null) {
        output.writeMessage(5, this.message);
      }
      if (!this.remarkId.equals("")) {
        output.writeString(6, this.remarkId);
      }
      // SUCCESS is the default and is omitted, so a reader that finds no field 7 sees SUCCESS
      // after clear.
      if (this.code != SUCCESS) {
        output.writeUInt32(7, this.code);
      }
      super.writeTo(output);
    }

    /**
     * Counts type unconditionally and the rest under the same conditions as writeTo, including the
     * SUCCESS check on code.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
      if (this.person != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(3, this.person);
      }
      if (this.request != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(4, this.request);
      }
      if (this.message != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(5, this.message);
      }
      if (!this.remarkId.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.remarkId);
      }
      if (this.code != SUCCESS) {
        size += CodedOutputByteBufferNano.computeUInt32Size(7, this.code);
      }
      return size;
    }

    @Override
    public MQTTResponse mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Accepts exactly the event values 3 to 17. A value such as 2 or 18 is consumed and
          // ignored, leaving type as it was.
          case 8: {
            int value = input.readInt32();
            switch (value) {
              case RemarkProtos.FRIEND_REQUEST_ACCEPTED:
              case RemarkProtos.FRIEND_REQUEST:
              case RemarkProtos.CHAT:
              case RemarkProtos.CHAT_RESPONSE:
              case RemarkProtos.REMARK_DELETED:
              case RemarkProtos.PROFILE_UPDATE:
              case RemarkProtos.REMARK_SEEN:
              case RemarkProtos.NEW_CHAT:
              case RemarkProtos.NEW_CONTENT:
              case RemarkProtos.HTTP:
              case RemarkProtos.SMILE:
              case RemarkProtos.SMILE_RESPONSE:
              case RemarkProtos.LOGOUT:
              case RemarkProtos.NEW_CONTACT:
              case RemarkProtos.APNS_RESPONSE:
                this.type = value;
                break;
              default:
                break;
            }
            break;
          }
          case 26: {
            if (this.person == null) {
              this.person = new Person();
            }
            input.readMessage(this.person);
            break;
          }
          // Tag 34 is field 4. It reads a whole FriendRequest, including its two nested Person
          // records, into a lazily created instance.
          case 34: {
            if (this.request == null) {
              this.request = new FriendRequest();
            }
            input.readMessage(this.request);
            break;
          }
          case 42: {
            if (this.message == null) {
              this.message = new MessagePB();
            }
            input.readMessage(this.message);
            break;
          }
          case 50: {
            this.remarkId = input.readString();
            break;
          }
          // Unlike type, code is stored exactly as read. Any uint32 value, for example 300, is
          // kept even though no constant has that value.
          case 56: {
            this.code = input.readUInt32();
            break;
          }
        }
      }
    }

    /**
     * Parses a byte array into a new MQTTResponse, applying the type check and defaults described
     * above.
     */
    public static MQTTResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new MQTTResponse(), data);
    }

    public static MQTTResponse parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws IOException {
      return new MQTTResponse().mergeFrom(input);
    }
  }

  /**
   * An int64 total with a repeated MQTTResponse list in field 2. Each entry decodes with
   * MQTTResponse's own defaults, so an entry without a type field reads as type 3.
   */
  public static final class NotificationList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<NotificationList> CREATOR =
        new ParcelableMessageNanoCreator<NotificationList>(NotificationList.class);

    private static volatile NotificationList[] _emptyArray;
    public static NotificationList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new NotificationList[0];
          }
        }
      }
      return _emptyArray;
    }

    public long total;

    public MQTTResponse[] notifications;

    public NotificationList() {
      clear();
    }

    /**
     * notifications receives the shared empty MQTTResponse array. That array is created on first
     * use under the library lock.
     */
    public NotificationList clear() {
      total = 0L;
      notifications = MQTTResponse.emptyArray();
      cachedSize = -1;
      return this;
    }

    /**
     * total is always written; each non-null notification becomes one field 2 entry, in array
     * order.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.total);
      if (this.notifications != null && this.notifications.length > 0) {
        for (int i = 0; i < this.notifications.length; i++) {
          MQTTResponse element = this.notifications[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.total);
      if (this.notifications != null && this.notifications.length > 0) {
        for (int i = 0; i < this.notifications.length; i++) {
          MQTTResponse element = this.notifications[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public NotificationList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.readInt64();
            break;
          }
          // Counts the run of consecutive field-2 entries, grows the array by that many, and reads
          // them in order. Existing notifications stay at the front.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.notifications == null ? 0 : this.notifications.length;
            MQTTResponse[] newArray = new MQTTResponse[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.notifications, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new MQTTResponse();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new MQTTResponse();
            input.readMessage(newArray[i]);
            this.notifications = newArray;
            break;
          }
        }
      }
    }

    public static NotificationList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new NotificationList(), data);
    }

    public static NotificationList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new NotificationList().mergeFrom(input);
    }
  }

  /**
   * An int64 total and repeated ThingPB entries in field 2, laid out like the other list types.
   */
  public static final class ThingList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ThingList> CREATOR =
        new ParcelableMessageNanoCreator<ThingList>(ThingList.class);

    private static volatile ThingList[] _emptyArray;
    public static ThingList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ThingList[0];
          }
        }
      }
      return _emptyArray;
    }

    public long total;

    public ThingPB[] things;

    public ThingList() {
      clear();
    }

    /**
     * things receives the shared empty ThingPB array rather than null.
     */
    public ThingList clear() {
      total = 0L;
      things = ThingPB.emptyArray();
      cachedSize = -1;
      return this;
    }

    /**
     * Each ThingPB entry writes its id and name even when they are defaults, so a list of n
     * cleared things adds n times 6 bytes. That is 1 tag byte, 1 length byte and a 4-byte body per
     * entry.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.total);
      if (this.things != null && this.things.length > 0) {
        for (int i = 0; i < this.things.length; i++) {
          ThingPB element = this.things[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.total);
      if (this.things != null && this.things.length > 0) {
        for (int i = 0; i < this.things.length; i++) {
          ThingPB element = this.things[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public ThingList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.readInt64();
            break;
          }
          // Appends the consecutive run of ThingPB entries with the same count-then-read scheme as
          // the other repeated fields.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.things == null ? 0 : this.things.length;
            ThingPB[] newArray = new ThingPB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.things, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ThingPB();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new ThingPB();
            input.readMessage(newArray[i]);
            this.things = newArray;
            break;
          }
        }
      }
    }

    public static ThingList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ThingList(), data);
    }

    public static ThingList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new ThingList().mergeFrom(input);
    }
  }

  /**
   * Holds only repeated MessagePB entries in field 2; field 1 is not used. An empty list
   * serializes to no bytes at all.
   */
  public static final class MessageList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<MessageList> CREATOR =
        new ParcelableMessageNanoCreator<MessageList>(MessageList.class);

    private static volatile MessageList[] _emptyArray;
    public static MessageList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new MessageList[0];
          }
        }
      }
      return _emptyArray;
    }

    public MessagePB[] messages;

    public MessageList() {
      clear();
    }

    /**
     * messages receives the shared empty MessagePB array, so the default state writes nothing.
     */
    public MessageList clear() {
      messages = MessagePB.emptyArray();
      cachedSize = -1;
      return this;
    }

    /**
     * Only non-null messages are written, each as a separate field 2 entry.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (this.messages != null && this.messages.length > 0) {
        for (int i = 0; i < this.messages.length; i++) {
          MessagePB element = this.messages[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.messages != null && this.messages.length > 0) {
        for (int i = 0; i < this.messages.length; i++) {
          MessagePB element = this.messages[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public MessageList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 18 is field 2, length-delimited. Entries are appended after any messages already
          // present.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.messages == null ? 0 : this.messages.length;
            MessagePB[] newArray = new MessagePB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.messages, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new MessagePB();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new MessagePB();
            input.readMessage(newArray[i]);
            this.messages = newArray;
            break;
          }
        }
      }
    }

    public static MessageList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new MessageList(), data);
    }

    public static MessageList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new MessageList().mergeFrom(input);
    }
  }

  /**
   * Holds only repeated ChatPB entries, here in field 1. Their tag is therefore 10 rather than the
   * 18 used by the other lists.
   */
  public static final class ChatList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ChatList> CREATOR =
        new ParcelableMessageNanoCreator<ChatList>(ChatList.class);

    private static volatile ChatList[] _emptyArray;
    public static ChatList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ChatList[0];
          }
        }
      }
      return _emptyArray;
    }

    public ChatPB[] chats;

    public ChatList() {
      clear();
    }

    /**
     * chats receives the shared empty ChatPB array. An empty list then writes no bytes.
     */
    public ChatList clear() {
      chats = ChatPB.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (this.chats != null && this.chats.length > 0) {
        for (int i = 0; i < this.chats.length; i++) {
          ChatPB element = this.chats[i];
          if (element != null) {
            output.writeMessage(1, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.chats != null && this.chats.length > 0) {
        for (int i = 0; i < this.chats.length; i++) {
          ChatPB element = this.chats[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, element);
          }
        }
      }
      return size;
    }

    @Override
    public ChatList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Same append scheme as the other lists, keyed on tag 10 for field 1. Each ChatPB read
          // may contain a nested RemarkPB and Person.
          case 10: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            int i = this.chats == null ? 0 : this.chats.length;
            ChatPB[] newArray = new ChatPB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.chats, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ChatPB();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new ChatPB();
            input.readMessage(newArray[i]);
            this.chats = newArray;
            break;
          }
        }
      }
    }

    public static ChatList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ChatList(), data);
    }

    public static ChatList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new ChatList().mergeFrom(input);
    }
  }

  /**
   * One chat message: two ids, sender and recipient Person, text, a uint32 time, an optional
   * RemarkPB, a type from the MESSAGE_TYPE constants and a read flag. messageId is written even
   * when empty; every other field is written only when it is not at its default.
   */
  public static final class MessagePB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<MessagePB> CREATOR =
        new ParcelableMessageNanoCreator<MessagePB>(MessagePB.class);

    private static volatile MessagePB[] _emptyArray;
    public static MessagePB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new MessagePB[0];
          }
        }
      }
      return _emptyArray;
    }

    public String chatId;

    public String messageId;

    public Person fromPerson;

    public Person toPerson;

    public String message;

    public int time;

    public RemarkPB remark;

    /**
     * One of the MESSAGE_TYPE constants, -1 to 6. The default is MESSAGE_TYPE_UNKNOWN, -1.
     */
    public int type;

    public boolean isRead;

    public MessagePB() {
      clear();
    }

    /**
     * Sets type to -1 rather than 0. A cleared message therefore has no type on the wire, and
     * MESSAGE_TYPE_NORMAL (0) is treated as an explicit value.
     */
    public MessagePB clear() {
      chatId = "";
      messageId = "";
      fromPerson = null;
      toPerson = null;
      message = "";
      time = 0;
      remark = null;
      type = MESSAGE_TYPE_UNKNOWN;
      isRead = false;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (!this.chatId.equals("")) {
        output.writeString(1, this.chatId);
      }
      // Written even when empty, so a cleared MessagePB encodes as the two bytes 18 and 0.
      output.writeString(2, this.messageId);
      if (this.fromPerson != null) {
        output.writeMessage(3, this.fromPerson);
      }
      if (this.toPerson != null) {
        output.writeMessage(4, this.toPerson);
      }
      if (!this.message.equals("")) {
        output.writeString(5, this.message);
      }
      if (this.time != 0) {
        output.writeUInt32(6, this.time);
      }
      if (this.remark != null) {
        output.writeMessage(7, this.remark);
      }
      // Because the default is -1, MESSAGE_TYPE_NORMAL still goes out as tag 64 and 0. Skipping -1
      // also avoids its ten-byte int32 varint encoding.
      if (this.type != MESSAGE_TYPE_UNKNOWN) {
        output.writeInt32(8, this.type);
      }
      if (this.isRead != false) {
        output.writeBool(9, this.isRead);
      }
      super.writeTo(output);
    }

    /**
     * Must match writeTo, including the unconditional messageId and the -1 default check for type.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.chatId.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.chatId);
      }
      size += CodedOutputByteBufferNano.computeStringSize(2, this.messageId);
      if (this.fromPerson != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(3, this.fromPerson);
      }
      if (this.toPerson != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(4, this.toPerson);
      }
      if (!this.message.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.message);
      }
      if (this.time != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(6, this.time);
      }
      if (this.remark != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(7, this.remark);
      }
      if (this.type != MESSAGE_TYPE_UNKNOWN) {
        size += CodedOutputByteBufferNano.computeInt32Size(8, this.type);
      }
      if (this.isRead != false) {
        size += CodedOutputByteBufferNano.computeBoolSize(9, this.isRead);
      }
      return size;
    }

    @Override
    public MessagePB mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.chatId = input.readString();
            break;
          }
          case 18: {
            this.messageId = input.readString();
            break;
          }
          case 26: {
            if (this.fromPerson == null) {
              this.fromPerson = new Person();
            }
            input.readMessage(this.fromPerson);
            break;
          }
          case 34: {
            if (this.toPerson == null) {
              this.toPerson = new Person();
            }
            input.readMessage(this.toPerson);
            break;
          }
          case 42: {
            this.message = input.readString();
            break;
          }
          case 48: {
            this.time = input.readUInt32();
            break;
          }
          // Tag 58 is field 7. It merges into a lazily created RemarkPB, which can bring its own
          // actor, sign and viewers.
          case 58: {
            if (this.remark == null) {
              this.remark = new RemarkPB();
            }
            input.readMessage(this.remark);
            break;
          }
          // Keeps only values from -1 to 6. Any other value, for example 7, is consumed and leaves
          // type at its earlier value, which is -1 after clear.
          case 64: {
            int value = input.readInt32();
            switch (value) {
              case RemarkProtos.MESSAGE_TYPE_UNKNOWN:
              case RemarkProtos.MESSAGE_TYPE_NORMAL:
              case RemarkProtos.MESSAGE_TYPE_STICKER:
              case RemarkProtos.MESSAGE_TYPE_REMARK:
              case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK:
              case RemarkProtos.MESSAGE_TYPE_SCREENSHOT_CHAT:
              case RemarkProtos.MESSAGE_TYPE_SMILE:
              case RemarkProtos.MESSAGE_TYPE_EMPTY:
                this.type = value;
                break;
              default:
                break;
            }
            break;
          }
          case 72: {
            this.isRead = input.readBool();
            break;
          }
        }
      }
    }

    /**
     * Parses a byte array into a new MessagePB. If the type field is absent, type is -1.
     */
    public static MessagePB parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new MessagePB(), data);
    }

    public static MessagePB parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new MessagePB().mergeFrom(input);
    }
  }

  /**
   * A chat with a chatId that is always written, an optional RemarkPB in field 2, an optional
   * chatWith Person in field 4 and a uint32 time in field 5. Field 3 is not used.
   */
  public static final class ChatPB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ChatPB> CREATOR =
        new ParcelableMessageNanoCreator<ChatPB>(ChatPB.class);

    private static volatile ChatPB[] _emptyArray;
    public static ChatPB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ChatPB[0];
          }
        }
      }
      return _emptyArray;
    }

    public String chatId;

    public RemarkPB remark;

    public Person chatWith;

    public int time;

    public ChatPB() {
      clear();
    }

    /**
     * Clears the two nested references to null. A reused ChatPB does not keep a remark or person
     * from earlier data.
     */
    public ChatPB clear() {
      chatId = "";
      remark = null;
      chatWith = null;
      time = 0;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // chatId is written even when empty, so a cleared ChatPB encodes as the two bytes 10 and 0.
      output.writeString(1, this.chatId);
      if (this.remark != null) {
        output.writeMessage(2, this.remark);
      }
      if (this.chatWith != null) {
        output.writeMessage(4, this.chatWith);
      }
      if (this.time != 0) {
        output.writeUInt32(5, this.time);
      }
      super.writeTo(output);
    }

    /**
     * Counts chatId unconditionally and the rest only when set, matching writeTo.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeStringSize(1, this.chatId);
      if (this.remark != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(2, this.remark);
      }
      if (this.chatWith != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(4, this.chatWith);
      }
      if (this.time != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(5, this.time);
      }
      return size;
    }

    @Override
    public ChatPB mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.chatId = input.readString();
            break;
          }
          case 18: {
            if (this.remark == null) {
              this.remark = new RemarkPB();
            }
            input.readMessage(this.remark);
            break;
          }
          // Tag 34 is field 4. The chatWith Person is created on first use and merged into on
          // later occurrences.
          case 34: {
            if (this.chatWith == null) {
              this.chatWith = new Person();
            }
            input.readMessage(this.chatWith);
            break;
          }
          case 40: {
            this.time = input.readUInt32();
            break;
          }
        }
      }
    }

    public static ChatPB parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ChatPB(), data);
    }

    public static ChatPB parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new ChatPB().mergeFrom(input);
    }
  }

  /**
   * An int64 total, repeated RemarkPB entries in field 2 and a result code in field 3, checked
   * against the same error constants as EnumResponse.
   */
  public static final class RemarkList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<RemarkList> CREATOR =
        new ParcelableMessageNanoCreator<RemarkList>(RemarkList.class);

    private static volatile RemarkList[] _emptyArray;
    public static RemarkList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new RemarkList[0];
          }
        }
      }
      return _emptyArray;
    }

    public long total;

    public RemarkPB[] remarks;

    /**
     * Defaults to SUCCESS and is omitted from the output while it stays SUCCESS.
     */
    public int code;

    public RemarkList() {
      clear();
    }

    /**
     * remarks receives the shared empty RemarkPB array and code resets to SUCCESS, 0.
     */
    public RemarkList clear() {
      total = 0L;
      remarks = RemarkPB.emptyArray();
      code = SUCCESS;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.total);
      if (this.remarks != null && this.remarks.length > 0) {
        for (int i = 0; i < this.remarks.length; i++) {
          RemarkPB element = this.remarks[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      // Written as int32 here, whereas MQTTResponse writes its code as uint32. For the
      // non-negative values in the constants, the two encodings produce identical bytes.
      if (this.code != SUCCESS) {
        output.writeInt32(3, this.code);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.total);
      if (this.remarks != null && this.remarks.length > 0) {
        for (int i = 0; i < this.remarks.length; i++) {
          RemarkPB element = this.remarks[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      if (this.code != SUCCESS) {
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.code);
      }
      return size;
    }

    @Override
    public RemarkList mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.readInt64();
            break;
          }
          // Appends the run of consecutive RemarkPB entries. Each entry is parsed fully, including
          // its nested messages, before the next tag is read.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.remarks == null ? 0 : this.remarks.length;
            RemarkPB[] newArray = new RemarkPB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.remarks, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new RemarkPB();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new RemarkPB();
            input.readMessage(newArray[i]);
            this.remarks = newArray;
            break;
          }
          // Same check as EnumResponse: only listed codes are kept. An unlisted value leaves code
          // at SUCCESS after clear.
          case 24: {
            int value = input.readInt32();
            switch (value) {
              case RemarkProtos.SUCCESS:
              case RemarkProtos.PHONE_NUMBER_ALREADY_EXISTS:
              case RemarkProtos.MESSAGE_SEND_FAILED:
              case RemarkProtos.WRONG_VCODE:
              case RemarkProtos.IS_THIS_PHONE_NUMBER_YOURS:
              case RemarkProtos.USER_NOT_EXISTS:
              case RemarkProtos.USER_ALREADY_EXISTS:
              case RemarkProtos.PASSWORD_NOT_MATCH:
              case RemarkProtos.NO_PROFILE_PICTURE:
              case RemarkProtos.PLEASE_WAIT_A_MINUTE:
              case RemarkProtos.LOGIN_FAILED:
              case RemarkProtos.LOGIN_REQUIRED:
              case RemarkProtos.ALREADY_ACTIVED:
              case RemarkProtos.VCODE_EXPIRED:
              case RemarkProtos.FRIENDSHIP_REQUEST_ALREADY_EXISTS:
              case RemarkProtos.FRIENDSHIP_REQUEST_NOT_EXISTS:
              case RemarkProtos.PERMISSION_DENIED:
              case RemarkProtos.INVALID_PARAMS:
              case RemarkProtos.FRIENDS_ALREADY:
              case RemarkProtos.NOT_FRIEND:
              case RemarkProtos.FAILED:
              case RemarkProtos.UNKNOWN:
                this.code = value;
                break;
              default:
                break;
            }
            break;
          }
        }
      }
    }

    public static RemarkList parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new RemarkList(), data);
    }

    public static RemarkList parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new RemarkList().mergeFrom(input);
    }
  }

  /**
   * An int64 id and a name, both written on every call. A cleared ThingPB therefore encodes as 4
   * bytes: tag 8, value 0, tag 18, length 0.
   */
  public static final class ThingPB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ThingPB> CREATOR =
        new ParcelableMessageNanoCreator<ThingPB>(ThingPB.class);

    private static volatile ThingPB[] _emptyArray;
    public static ThingPB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ThingPB[0];
          }
        }
      }
      return _emptyArray;
    }

    public long id;

    public String name;

    public ThingPB() {
      clear();
    }

    /**
     * Resets id to 0 and name to the empty string, both of which are still written by writeTo.
     */
    public ThingPB clear() {
      id = 0L;
      name = "";
      cachedSize = -1;
      return this;
    }

    /**
     * Writes both fields unconditionally. A null name would make writeString throw, so name must
     * stay non-null.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      output.writeInt64(1, this.id);
      output.writeString(2, this.name);
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += CodedOutputByteBufferNano.computeInt64Size(1, this.id);
      size += CodedOutputByteBufferNano.computeStringSize(2, this.name);
      return size;
    }

    @Override
    public ThingPB mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 8 is field 1, varint, and is read as a signed int64. Tag 18 is field 2, the name
          // string.
          case 8: {
            this.id = input.readInt64();
            break;
          }
          case 18: {
            this.name = input.readString();
            break;
          }
        }
      }
    }

    public static ThingPB parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ThingPB(), data);
    }

    public static ThingPB parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws IOException {
      return new ThingPB().mergeFrom(input);
    }
  }

  // Event types
  public final static int FRIEND_REQUEST_ACCEPTED = 3;
  /**
   * Event type values used by MQTTResponse.type. Its mergeFrom accepts exactly the values 3 to 17
   * in this group. Only the numbers travel on the wire, so changing a value changes both what is
   * written and which incoming values are accepted.
   */
  public final static int FRIEND_REQUEST = 4;
  public final static int CHAT = 5;
  /**
   * Declared out of numeric order. The value 8 is all that matters to the encoding and to the
   * switch in MQTTResponse.mergeFrom.
   */
  public final static int CHAT_RESPONSE = 8;
  public final static int REMARK_DELETED = 6;
  public final static int PROFILE_UPDATE = 7;
  public final static int REMARK_SEEN = 9;
  public final static int NEW_CHAT = 10;
  public final static int NEW_CONTENT = 12;
  public static final int HTTP = 11;
  public static final int SMILE = 13;
  public static final int SMILE_RESPONSE = 14;
  public static final int LOGOUT = 15;
  public static final int NEW_CONTACT = 16;
  public static final int APNS_RESPONSE = 17;

  // Error types
  public final static int PHONE_NUMBER_ALREADY_EXISTS = 1;
  /**
   * Error values used by EnumResponse.code and RemarkList.code. Together with SUCCESS, FAILED and
   * UNKNOWN they form the set that mergeFrom accepts. Values 1 to 19 are each used once, and since
   * Java rejects duplicate case labels, a repeated value would stop those switches from compiling.
   */
  public final static int MESSAGE_SEND_FAILED = 2;
  public final static int WRONG_VCODE = 3;
  public final static int USER_NOT_EXISTS = 5;
  public final static int USER_ALREADY_EXISTS = 6;
  public final static int PASSWORD_NOT_MATCH = 7;
  public final static int NO_PROFILE_PICTURE = 8;
  public final static int PLEASE_WAIT_A_MINUTE = 9;
  public final static int LOGIN_FAILED = 10;
  public final static int LOGIN_REQUIRED = 11;
  public final static int ALREADY_ACTIVED = 12;
  public final static int VCODE_EXPIRED = 13;
  public final static int FRIENDSHIP_REQUEST_NOT_EXISTS = 15;
  /**
   * Declared out of order. Its value 4 fills the slot between WRONG_VCODE (3) and USER_NOT_EXISTS
   * (5).
   */
  public final static int IS_THIS_PHONE_NUMBER_YOURS = 4;
  public final static int FRIENDSHIP_REQUEST_ALREADY_EXISTS = 14;
  public final static int PERMISSION_DENIED = 16;
  public static final int INVALID_PARAMS = 17;
  public final static int FRIENDS_ALREADY = 18;
  public final static int NOT_FRIEND = 19;

  // Base errors
  public final static int SUCCESS = 0;
  /**
   * FAILED and UNKNOWN are above 127, so each takes two varint bytes on the wire. For example, 254
   * is sent as 0xFE 0x01.
   */
  public final static int FAILED = 254;
  public final static int UNKNOWN = 255;

  // Message types
  public final static int MESSAGE_TYPE_UNKNOWN = -1;
  /**
   * MESSAGE_TYPE_NORMAL is 0 but is not the default. MESSAGE_TYPE_UNKNOWN, -1, is the value
   * MessagePB.clear assigns and the one writeTo omits.
   */
  public final static int MESSAGE_TYPE_NORMAL = 0;
  public final static int MESSAGE_TYPE_STICKER = 1;
  public final static int MESSAGE_TYPE_REMARK = 2;
  public final static int MESSAGE_TYPE_SCREENSHOT_REMARK = 3;
  public final static int MESSAGE_TYPE_SCREENSHOT_CHAT = 4;
  public final static int MESSAGE_TYPE_SMILE = 5;
  public final static int MESSAGE_TYPE_EMPTY = 6;

  // Remark types
  public static final int REMARK_IMAGE = 0;
  /**
   * The only remark type other than the default. It is written as field 12 with value 1, while
   * REMARK_IMAGE is omitted.
   */
  public static final int REMARK_VIDEO = 1;
}
