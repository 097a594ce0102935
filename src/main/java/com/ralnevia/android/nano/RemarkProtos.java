package com.ralnevia.android.nano;

import android.os.Parcelable;

import com.google.protobuf.nano.android.ParcelableMessageNano;
import com.google.protobuf.nano.android.a_2;
import com.google.protobuf.nano.b_2;
import com.google.protobuf.nano.c_2;
import com.google.protobuf.nano.d_2;
import com.google.protobuf.nano.e;
import com.google.protobuf.nano.g;

import java.io.IOException;

/**
 * Each nested class maps one message onto the protobuf wire format. A tag is (field number << 3) |
 * wire type. Wire type 0 is varint and wire type 2 is length-delimited. So tag 10 is field 1 as a
 * string or message, and tag 16 is field 2 as a varint.
 */
public interface RemarkProtos {
  public static final class Sign extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<Sign> CREATOR =
        new a_2<Sign>(Sign.class);

    /**
     * This is volatile so the double-checked lazy init in emptyArray() publishes a fully built
     * array to other threads.
     */
    private static volatile Sign[] _emptyArray;
    /**
     * Returns one shared zero-length array. clear() in the list classes uses it as the default for
     * repeated fields, so a cleared list never holds null.
     */
    public static Sign[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        // The lock object is shared by every emptyArray() in this file, so all of them serialize
        // on the same monitor. The second null check inside the lock stops two threads from each
        // creating an array.
        synchronized (
            c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new Sign[0];
          }
        }
      }
      return _emptyArray;
    }

    public String sign;

    public int expired;

    public String filename;

    public String location;

    public String videoSign;

    public String videoFilename;

    /**
     * The constructor runs clear(), so every String field starts as "" and not null. writeTo and
     * computeSerializedSize call equals("") on these fields and rely on that.
     */
    public Sign() {
      clear();
    }

    /**
     * Resets every field to the value that writeTo treats as "not set". Setting cachedSize to -1
     * marks the cached size as stale, so it is computed again before the next use.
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
     * Field 1 is always written, even when it is "". Fields 2 to 6 are written only when they
     * differ from their clear() defaults. A field left at its default is absent on the wire, and a
     * reader gets it back as the default.
     */
    @Override
    public void writeTo(b_2 output)
        throws IOException {
      // This is unconditional, unlike the other strings here. computeSerializedSize counts it
      // unconditionally too, so the two methods stay in step.
      output.a(1, this.sign);
      if (this.expired != 0) {
        output.b(2, this.expired);
      }
      if (!this.filename.equals("")) {
        output.a(3, this.filename);
      }
      if (!this.location.equals("")) {
        output.a(4, this.location);
      }
      if (!this.videoSign.equals("")) {
        output.a(5, this.videoSign);
      }
      if (!this.videoFilename.equals("")) {
        output.a(6, this.videoFilename);
      }
      super.writeTo(output);
    }

    /**
     * Every condition here must match writeTo exactly. If a field is written but not counted, or
     * counted but not written, the length prefix of an enclosing message no longer matches its
     * bytes.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.sign);
      if (this.expired != 0) {
        size += b_2.d(2, this.expired);
      }
      if (!this.filename.equals("")) {
        size += b_2.b(3, this.filename);
      }
      if (!this.location.equals("")) {
        size += b_2.b(4, this.location);
      }
      if (!this.videoSign.equals("")) {
        size += b_2.b(5, this.videoSign);
      }
      if (!this.videoFilename.equals("")) {
        size += b_2.b(6, this.videoFilename);
      }
      return size;
    }

    /**
     * This reads tags until tag 0, which marks the end of input. A field that appears twice keeps
     * the last value read. A field that is absent keeps whatever this object already held, so call
     * clear() first when reusing an instance.
     */
    @Override
    public Sign mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          // Any tag not listed below goes here. When the call returns false, parsing stops and
          // returns what has been read so far.
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // 10 = (1 << 3) | 2: field 1, length-delimited.
          case 10: {
            this.sign = input.f();
            break;
          }
          // 16 = (2 << 3) | 0: field 2, varint.
          case 16: {
            this.expired = input.g();
            break;
          }
          // 26 = (3 << 3) | 2, 34 = field 4, 42 = field 5, 50 = field 6, all length-delimited.
          case 26: {
            this.filename = input.f();
            break;
          }
          case 34: {
            this.location = input.f();
            break;
          }
          case 42: {
            this.videoSign = input.f();
            break;
          }
          case 50: {
            this.videoFilename = input.f();
            break;
          }
        }
      }
    }

    public static Sign parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new Sign(), data);
    }

    public static Sign parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new Sign().mergeFrom(input);
    }
  }

  /**
   * Field 8 holds a nested Sign. It is null when the field is unset, so callers must check it
   * before use.
   */
  public static final class Person extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<Person> CREATOR =
        new a_2<Person>(Person.class);

    private static volatile Person[] _emptyArray;
    public static Person[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new Person[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * The id is written on every call, even when it is 0L, because writeTo and
     * computeSerializedSize do not test it.
     */
    public long id;

    public String username;

    public String profilePhoto;

    public String usernamePinyin;

    public boolean isFriend;

    public String location;

    public String encryptedPhoneNumber;

    public Sign sign;

    public String phoneNumber;

    public String nickname;

    public String token;

    public String contactname;

    public Person() {
      clear();
    }

    /**
     * sign is reset to null and not to a new Sign. That keeps field 8 off the wire until a value
     * is assigned.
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
      cachedSize = -1;
      return this;
    }

    /**
     * Field numbers run 1 to 12 with no gaps. Only id is unconditional. The booleans are written
     * only when true.
     */
    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.id);
      if (!this.username.equals("")) {
        output.a(2, this.username);
      }
      if (!this.profilePhoto.equals("")) {
        output.a(3, this.profilePhoto);
      }
      if (!this.usernamePinyin.equals("")) {
        output.a(4, this.usernamePinyin);
      }
      if (this.isFriend != false) {
        output.a(5, this.isFriend);
      }
      if (!this.location.equals("")) {
        output.a(6, this.location);
      }
      if (!this.encryptedPhoneNumber.equals("")) {
        output.a(7, this.encryptedPhoneNumber);
      }
      // A nested message is written only when its reference is non-null. An empty Sign that is set
      // here is still written, as a zero-length message.
      if (this.sign != null) {
        output.a(8, this.sign);
      }
      if (!this.phoneNumber.equals("")) {
        output.a(9, this.phoneNumber);
      }
      if (!this.nickname.equals("")) {
        output.a(10, this.nickname);
      }
      if (!this.token.equals("")) {
        output.a(11, this.token);
      }
      if (!this.contactname.equals("")) {
        output.a(12, this.contactname);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.id);
      if (!this.username.equals("")) {
        size += b_2.b(2, this.username);
      }
      if (!this.profilePhoto.equals("")) {
        size += b_2.b(3, this.profilePhoto);
      }
      if (!this.usernamePinyin.equals("")) {
        size += b_2.b(4, this.usernamePinyin);
      }
      if (this.isFriend != false) {
        size += b_2.b(5, this.isFriend);
      }
      if (!this.location.equals("")) {
        size += b_2.b(6, this.location);
      }
      if (!this.encryptedPhoneNumber.equals("")) {
        size += b_2.b(7, this.encryptedPhoneNumber);
      }
      if (this.sign != null) {
        size += b_2.b(8, this.sign);
      }
      if (!this.phoneNumber.equals("")) {
        size += b_2.b(9, this.phoneNumber);
      }
      if (!this.nickname.equals("")) {
        size += b_2.b(10, this.nickname);
      }
      if (!this.token.equals("")) {
        size += b_2.b(11, this.token);
      }
      if (!this.contactname.equals("")) {
        size += b_2.b(12, this.contactname);
      }
      return size;
    }

    @Override
    public Person mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // 8 = (1 << 3) | 0: field 1, varint.
          case 8: {
            this.id = input.c();
            break;
          }
          case 18: {
            this.username = input.f();
            break;
          }
          case 26: {
            this.profilePhoto = input.f();
            break;
          }
          case 34: {
            this.usernamePinyin = input.f();
            break;
          }
          // 40 = (5 << 3) | 0: the boolean for field 5.
          case 40: {
            this.isFriend = input.e();
            break;
          }
          case 50: {
            this.location = input.f();
            break;
          }
          case 58: {
            this.encryptedPhoneNumber = input.f();
            break;
          }
          // 66 = (8 << 3) | 2. If a Sign is already present, it is reused and merged into instead
          // of being replaced. Fields not present in the new bytes keep their earlier values.
          case 66: {
            if (this.sign == null) {
              this.sign = new Sign();
            }
            input.a(this.sign);
            break;
          }
          // 74, 82, 90 and 98 are fields 9 to 12, length-delimited.
          case 74: {
            this.phoneNumber = input.f();
            break;
          }
          case 82: {
            this.nickname = input.f();
            break;
          }
          case 90: {
            this.token = input.f();
            break;
          }
          case 98: {
            this.contactname = input.f();
            break;
          }
        }
      }
    }

    public static Person parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new Person(), data);
    }

    public static Person parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new Person().mergeFrom(input);
    }
  }

  /**
   * Both people are optional nested messages. requestid and created are always serialized, even
   * when they are 0.
   */
  public static final class FriendRequest extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<FriendRequest> CREATOR =
        new a_2<FriendRequest>(FriendRequest.class);

    private static volatile FriendRequest[] _emptyArray;
    public static FriendRequest[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new FriendRequest[0];
          }
        }
      }
      return _emptyArray;
    }

    public Person requestPerson;

    public Person toPerson;

    public long requestid;

    public long created;

    public String message;

    public FriendRequest() {
      clear();
    }

    public FriendRequest clear() {
      requestPerson = null;
      toPerson = null;
      requestid = 0L;
      created = 0L;
      message = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      if (this.requestPerson != null) {
        output.a(1, this.requestPerson);
      }
      if (this.toPerson != null) {
        output.a(2, this.toPerson);
      }
      // These two are written with no default check. Removing that here but not in
      // computeSerializedSize would break the size count.
      output.a(3, this.requestid);
      output.a(4, this.created);
      if (!this.message.equals("")) {
        output.a(5, this.message);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.requestPerson != null) {
        size += b_2.b(1, this.requestPerson);
      }
      if (this.toPerson != null) {
        size += b_2.b(2, this.toPerson);
      }
      size += b_2.b(3, this.requestid);
      size += b_2.b(4, this.created);
      if (!this.message.equals("")) {
        size += b_2.b(5, this.message);
      }
      return size;
    }

    @Override
    public FriendRequest mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // 10 and 18 are fields 1 and 2 as nested Person messages. An existing instance is merged
          // into, not replaced.
          case 10: {
            if (this.requestPerson == null) {
              this.requestPerson = new Person();
            }
            input.a(this.requestPerson);
            break;
          }
          case 18: {
            if (this.toPerson == null) {
              this.toPerson = new Person();
            }
            input.a(this.toPerson);
            break;
          }
          // 24 = (3 << 3) | 0 and 32 = (4 << 3) | 0: the two long varints.
          case 24: {
            this.requestid = input.c();
            break;
          }
          case 32: {
            this.created = input.c();
            break;
          }
          case 42: {
            this.message = input.f();
            break;
          }
        }
      }
    }

    public static FriendRequest parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new FriendRequest(), data);
    }

    public static FriendRequest parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new FriendRequest().mergeFrom(input);
    }
  }

  /**
   * Field 3 is never written or read here. A field-3 tag in incoming bytes goes to the default
   * branch.
   */
  public static final class EnumResponse extends
          ParcelableMessageNano {
    public static final Parcelable.Creator<EnumResponse> CREATOR =
            new a_2<EnumResponse>(EnumResponse.class);

    private static volatile EnumResponse[] _emptyArray;
    public static EnumResponse[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
                c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new EnumResponse[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * This holds one of the status constants, SUCCESS through UNKNOWN, declared at the bottom of
     * this file.
     */
    public int code;

    public String message;

    public Person user;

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

    @Override
    public void writeTo(b_2 output)
            throws IOException {
      // code is written even when it equals SUCCESS (0). This differs from MQTTResponse and
      // RemarkList, which omit code when it is SUCCESS.
      output.a(1, this.code);
      if (!this.message.equals("")) {
        output.a(2, this.message);
      }
      if (this.user != null) {
        output.a(4, this.user);
      }
      if (this.time != 0) {
        output.b(5, this.time);
      }
      if (!this.clientId.equals("")) {
        output.a(6, this.clientId);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.c(1, this.code);
      if (!this.message.equals("")) {
        size += b_2.b(2, this.message);
      }
      if (this.user != null) {
        size += b_2.b(4, this.user);
      }
      if (this.time != 0) {
        size += b_2.d(5, this.time);
      }
      if (!this.clientId.equals("")) {
        size += b_2.b(6, this.clientId);
      }
      return size;
    }

    @Override
    public EnumResponse mergeFrom(
            com.google.protobuf.nano.a_2 input)
            throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // Only values listed below are accepted. An unlisted number is read and then dropped, so
          // code keeps its previous value; after clear() that is 0, the same as SUCCESS. Any new
          // status constant must be added to this list, or it is silently ignored.
          case 8: {
            int value = input.d();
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
              // FAILED (254) and UNKNOWN (255) are above 127, so each takes two varint bytes on
              // the wire.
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
            this.message = input.f();
            break;
          }
          // 34 = (4 << 3) | 2: field 4, the nested user.
          case 34: {
            if (this.user == null) {
              this.user = new Person();
            }
            input.a(this.user);
            break;
          }
          case 40: {
            this.time = input.g();
            break;
          }
          case 50: {
            this.clientId = input.f();
            break;
          }
        }
      }
    }

    public static EnumResponse parseFrom(byte[] data)
            throws d_2 {
      return e.mergeFrom(new EnumResponse(), data);
    }

    public static EnumResponse parseFrom(
            com.google.protobuf.nano.a_2 input)
            throws IOException {
      return new EnumResponse().mergeFrom(input);
    }
  }

  /**
   * A list wrapper: total is a separate count field and is not derived from requests.length.
   */
  public static final class FriendRequestsList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<FriendRequestsList> CREATOR =
        new a_2<FriendRequestsList>(FriendRequestsList.class);

    private static volatile FriendRequestsList[] _emptyArray;
    public static FriendRequestsList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new FriendRequestsList[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * total is always serialized and is never checked against the array length.
     */
    public long total;

    public FriendRequest[] requests;

    public FriendRequestsList() {
      clear();
    }

    public FriendRequestsList clear() {
      total = 0L;
      requests = FriendRequest.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.total);
      // Null entries in the array are skipped when writing and when sizing. A null slot therefore
      // produces no element on the wire, and the array read back is shorter.
      if (this.requests != null && this.requests.length > 0) {
        for (int i = 0; i < this.requests.length; i++) {
          FriendRequest element = this.requests[i];
          if (element != null) {
            output.a(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.total);
      if (this.requests != null && this.requests.length > 0) {
        for (int i = 0; i < this.requests.length; i++) {
          FriendRequest element = this.requests[i];
          if (element != null) {
            size += b_2.b(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public FriendRequestsList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.c();
            break;
          }
          // Existing entries are kept and the new ones are appended after them. Example: with 2
          // entries already present and arrayLength 3, newArray has length 5, and slots 2 to 4 are
          // filled from the input.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 18);
            int i = this.requests == null ? 0 : this.requests.length;
            FriendRequest[] newArray = new FriendRequest[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.requests, 0, newArray, 0, i);
            }
            // A tag is read after each element except the last. Those tags repeat 18 and are
            // consumed here. The tag that follows the last element is left for the top of the
            // outer loop to read.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new FriendRequest();
              input.a(newArray[i]);
              input.a();
            }
            // The final element is read outside the loop so that no extra tag is consumed. The
            // outer loop still needs to see that tag, whether it is another field or 0.
            newArray[i] = new FriendRequest();
            input.a(newArray[i]);
            this.requests = newArray;
            break;
          }
        }
      }
    }

    public static FriendRequestsList parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new FriendRequestsList(), data);
    }

    public static FriendRequestsList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new FriendRequestsList().mergeFrom(input);
    }
  }
  /**
   * This has the same layout as FriendRequestsList: total in field 1 and the repeated Person in
   * field 2.
   */
  public static final class UserList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<UserList> CREATOR =
        new a_2<UserList>(UserList.class);

    private static volatile UserList[] _emptyArray;
    public static UserList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public UserList clear() {
      total = 0L;
      persons = Person.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.total);
      if (this.persons != null && this.persons.length > 0) {
        for (int i = 0; i < this.persons.length; i++) {
          Person element = this.persons[i];
          if (element != null) {
            output.a(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.total);
      if (this.persons != null && this.persons.length > 0) {
        for (int i = 0; i < this.persons.length; i++) {
          Person element = this.persons[i];
          if (element != null) {
            size += b_2.b(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public UserList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.c();
            break;
          }
          // Entries are appended to any persons already present. The same rule on trailing tags
          // applies: one tag is read after each element except the last.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 18);
            int i = this.persons == null ? 0 : this.persons.length;
            Person[] newArray = new Person[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.persons, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Person();
              input.a(newArray[i]);
              input.a();
            }
            newArray[i] = new Person();
            input.a(newArray[i]);
            this.persons = newArray;
            break;
          }
        }
      }
    }

    public static UserList parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new UserList(), data);
    }

    public static UserList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new UserList().mergeFrom(input);
    }
  }

  /**
   * Field numbers 6 and 7 are not used. Tags for them fall to the default branch.
   */
  public static final class RemarkPB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<RemarkPB> CREATOR =
        new a_2<RemarkPB>(RemarkPB.class);

    private static volatile RemarkPB[] _emptyArray;
    public static RemarkPB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new RemarkPB[0];
          }
        }
      }
      return _emptyArray;
    }

    public Person actor;

    /**
     * ThingPB is declared later in this file. Only its id and name are carried.
     */
    public ThingPB thing;

    public String picture;

    public String message;

    public int time;

    public Sign sign;

    public String id;

    public int expired;

    public boolean pinned;

    public int type;

    public String video;

    public UserList viewers;

    public String viewerIdList;

    public boolean fav;

    public String favId;

    public int status;

    public boolean smile;

    public boolean isDoodle;

    public RemarkPB() {
      clear();
    }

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

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      if (this.actor != null) {
        output.a(1, this.actor);
      }
      if (this.thing != null) {
        output.a(2, this.thing);
      }
      if (!this.picture.equals("")) {
        output.a(3, this.picture);
      }
      if (!this.message.equals("")) {
        output.a(4, this.message);
      }
      if (this.time != 0) {
        output.b(5, this.time);
      }
      if (this.sign != null) {
        output.a(8, this.sign);
      }
      // id, expired and pinned are always written, even at their defaults "", 0 and false.
      // computeSerializedSize mirrors this.
      output.a(9, this.id);
      output.b(10, this.expired);
      output.a(11, this.pinned);
      // type is omitted when it equals REMARK_IMAGE (0), so a message without field 12 reads back
      // as an image remark.
      if (this.type != REMARK_IMAGE) {
        output.a(12, this.type);
      }
      if (!this.video.equals("")) {
        output.a(13, this.video);
      }
      if (this.viewers != null) {
        output.a(14, this.viewers);
      }
      if (!this.viewerIdList.equals("")) {
        output.a(15, this.viewerIdList);
      }
      if (this.fav != false) {
        output.a(16, this.fav);
      }
      if (!this.favId.equals("")) {
        output.a(17, this.favId);
      }
      if (this.status != 0) {
        output.b(18, this.status);
      }
      if (this.smile != false) {
        output.a(19, this.smile);
      }
      if (this.isDoodle != false) {
        output.a(20, this.isDoodle);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.actor != null) {
        size += b_2.b(1, this.actor);
      }
      if (this.thing != null) {
        size += b_2.b(2, this.thing);
      }
      if (!this.picture.equals("")) {
        size += b_2.b(3, this.picture);
      }
      if (!this.message.equals("")) {
        size += b_2.b(4, this.message);
      }
      if (this.time != 0) {
        size += b_2.d(5, this.time);
      }
      if (this.sign != null) {
        size += b_2.b(8, this.sign);
      }
      size += b_2.b(9, this.id);
      size += b_2.d(10, this.expired);
      size += b_2.b(11, this.pinned);
      if (this.type != REMARK_IMAGE) {
        size += b_2.c(12, this.type);
      }
      if (!this.video.equals("")) {
        size += b_2.b(13, this.video);
      }
      if (this.viewers != null) {
        size += b_2.b(14, this.viewers);
      }
      if (!this.viewerIdList.equals("")) {
        size += b_2.b(15, this.viewerIdList);
      }
      if (this.fav != false) {
        size += b_2.b(16, this.fav);
      }
      if (!this.favId.equals("")) {
        size += b_2.b(17, this.favId);
      }
      if (this.status != 0) {
        size += b_2.d(18, this.status);
      }
      if (this.smile != false) {
        size += b_2.b(19, this.smile);
      }
      if (this.isDoodle != false) {
        size += b_2.b(20, this.isDoodle);
      }
      return size;
    }

    @Override
    public RemarkPB mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // Nested fields (actor, thing, sign, viewers) reuse an instance that already exists and
          // merge into it.
          case 10: {
            if (this.actor == null) {
              this.actor = new Person();
            }
            input.a(this.actor);
            break;
          }
          case 18: {
            if (this.thing == null) {
              this.thing = new ThingPB();
            }
            input.a(this.thing);
            break;
          }
          case 26: {
            this.picture = input.f();
            break;
          }
          case 34: {
            this.message = input.f();
            break;
          }
          case 40: {
            this.time = input.g();
            break;
          }
          // 66 = (8 << 3) | 2: field 8.
          case 66: {
            if (this.sign == null) {
              this.sign = new Sign();
            }
            input.a(this.sign);
            break;
          }
          case 74: {
            this.id = input.f();
            break;
          }
          // 80 = (10 << 3) | 0 and 88 = (11 << 3) | 0: expired and pinned.
          case 80: {
            this.expired = input.g();
            break;
          }
          case 88: {
            this.pinned = input.e();
            break;
          }
          // Only REMARK_IMAGE and REMARK_VIDEO are accepted. Any other number leaves type
          // unchanged.
          case 96: {
            int value = input.d();
            switch (value) {
              case REMARK_IMAGE:
              case REMARK_VIDEO:
                this.type = value;
                break;
            }
            break;
          }
          case 106: {
            this.video = input.f();
            break;
          }
          case 114: {
            if (this.viewers == null) {
              this.viewers = new UserList();
            }
            input.a(this.viewers);
            break;
          }
          case 122: {
            this.viewerIdList = input.f();
            break;
          }
          // From field 16 onward, tags are 128 and higher, so each tag takes two varint bytes. For
          // example, 128 = (16 << 3) | 0.
          case 128: {
            this.fav = input.e();
            break;
          }
          case 138: {
            this.favId = input.f();
            break;
          }
          case 144: {
            this.status = input.g();
            break;
          }
          case 152: {
            this.smile = input.e();
            break;
          }
          case 160: {
            this.isDoodle = input.e();
            break;
          }
        }
      }
    }

    public static RemarkPB parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new RemarkPB(), data);
    }

    public static RemarkPB parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new RemarkPB().mergeFrom(input);
    }
  }

  /**
   * Field 2 is never written or read. A field-2 tag in incoming bytes goes to the default branch.
   */
  public static final class MQTTResponse extends
          ParcelableMessageNano {
    public static final Parcelable.Creator<MQTTResponse> CREATOR =
            new a_2<MQTTResponse>(MQTTResponse.class);
    private static volatile MQTTResponse[] _emptyArray;
    public static MQTTResponse[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
                c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new MQTTResponse[0];
          }
        }
      }
      return _emptyArray;
    }
    /**
     * This holds one of the event-type constants, FRIEND_REQUEST_ACCEPTED through APNS_RESPONSE.
     */
    public int type;
    public Person person;
    public FriendRequest request;
    public MessagePB message;
    public String remarkId;
    public int code;

    public MQTTResponse() {
      clear();
    }

    public MQTTResponse clear() {
      // The default type is FRIEND_REQUEST_ACCEPTED (3) and not 0. writeTo always emits field 1,
      // so the default still appears on the wire.
      type = FRIEND_REQUEST_ACCEPTED;
      person = null;
      request = null;
      message = null;
      remarkId = "";
      // code is written only when it is not SUCCESS, so an absent field 7 reads back as SUCCESS
      // (0).
      code = SUCCESS;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
            throws IOException {
      output.a(1, this.type);
      if (this.person != null) {
        output.a(3, this.person);
      }
      if (this.request != null) {
        output.a(4, this.request);
      }
      if (this.message != null) {
        output.a(5, this.message);
      }
      if (!this.remarkId.equals("")) {
        output.a(6, this.remarkId);
      }
      if (this.code != SUCCESS) {
        output.b(7, this.code);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.c(1, this.type);
      if (this.person != null) {
        size += b_2.b(3, this.person);
      }
      if (this.request != null) {
        size += b_2.b(4, this.request);
      }
      if (this.message != null) {
        size += b_2.b(5, this.message);
      }
      if (!this.remarkId.equals("")) {
        size += b_2.b(6, this.remarkId);
      }
      if (this.code != SUCCESS) {
        size += b_2.d(7, this.code);
      }
      return size;
    }

    @Override
    public MQTTResponse mergeFrom(
            com.google.protobuf.nano.a_2 input)
            throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // Unlisted event numbers are dropped, and type keeps its previous value. After clear()
          // that value is FRIEND_REQUEST_ACCEPTED. New event constants must be added here.
          case 8: {
            int value = input.d();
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
            input.a(this.person);
            break;
          }
          case 34: {
            if (this.request == null) {
              this.request = new FriendRequest();
            }
            input.a(this.request);
            break;
          }
          case 42: {
            if (this.message == null) {
              this.message = new MessagePB();
            }
            input.a(this.message);
            break;
          }
          case 50: {
            this.remarkId = input.f();
            break;
          }
          // 56 = (7 << 3) | 0. Unlike type, code is taken as read, with no check against the list
          // of constants.
          case 56: {
            this.code = input.g();
            break;
          }
        }
      }
    }

    public static MQTTResponse parseFrom(byte[] data)
            throws d_2 {
      return e.mergeFrom(new MQTTResponse(), data);
    }

    public static MQTTResponse parseFrom(
            com.google.protobuf.nano.a_2 input)
            throws IOException {
      return new MQTTResponse().mergeFrom(input);
    }
  }

  /**
   * The repeated MQTTResponse entries use field 2, and total uses field 1.
   */
  public static final class NotificationList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<NotificationList> CREATOR =
        new a_2<NotificationList>(NotificationList.class);

    private static volatile NotificationList[] _emptyArray;
    public static NotificationList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public NotificationList clear() {
      total = 0L;
      notifications = MQTTResponse.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.total);
      if (this.notifications != null && this.notifications.length > 0) {
        for (int i = 0; i < this.notifications.length; i++) {
          MQTTResponse element = this.notifications[i];
          if (element != null) {
            output.a(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.total);
      if (this.notifications != null && this.notifications.length > 0) {
        for (int i = 0; i < this.notifications.length; i++) {
          MQTTResponse element = this.notifications[i];
          if (element != null) {
            size += b_2.b(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public NotificationList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.c();
            break;
          }
          // Entries are appended to the existing notifications. One tag is read after each element
          // except the last, as in the other list types.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 18);
            int i = this.notifications == null ? 0 : this.notifications.length;
            MQTTResponse[] newArray = new MQTTResponse[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.notifications, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new MQTTResponse();
              input.a(newArray[i]);
              input.a();
            }
            newArray[i] = new MQTTResponse();
            input.a(newArray[i]);
            this.notifications = newArray;
            break;
          }
        }
      }
    }

    public static NotificationList parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new NotificationList(), data);
    }

    public static NotificationList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new NotificationList().mergeFrom(input);
    }
  }

  /**
   * The repeated ThingPB entries use field 2, and total uses field 1.
   */
  public static final class ThingList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ThingList> CREATOR =
        new a_2<ThingList>(ThingList.class);

    private static volatile ThingList[] _emptyArray;
    public static ThingList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public ThingList clear() {
      total = 0L;
      things = ThingPB.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.total);
      if (this.things != null && this.things.length > 0) {
        for (int i = 0; i < this.things.length; i++) {
          ThingPB element = this.things[i];
          if (element != null) {
            output.a(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.total);
      if (this.things != null && this.things.length > 0) {
        for (int i = 0; i < this.things.length; i++) {
          ThingPB element = this.things[i];
          if (element != null) {
            size += b_2.b(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public ThingList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.c();
            break;
          }
          // New ThingPB entries are appended after any already held.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 18);
            int i = this.things == null ? 0 : this.things.length;
            ThingPB[] newArray = new ThingPB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.things, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ThingPB();
              input.a(newArray[i]);
              input.a();
            }
            newArray[i] = new ThingPB();
            input.a(newArray[i]);
            this.things = newArray;
            break;
          }
        }
      }
    }

    public static ThingList parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new ThingList(), data);
    }

    public static ThingList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new ThingList().mergeFrom(input);
    }
  }

  /**
   * Only field 2 is used. No field 1 is written or read.
   */
  public static final class MessageList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<MessageList> CREATOR =
        new a_2<MessageList>(MessageList.class);

    private static volatile MessageList[] _emptyArray;
    public static MessageList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public MessageList clear() {
      messages = MessagePB.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      if (this.messages != null && this.messages.length > 0) {
        for (int i = 0; i < this.messages.length; i++) {
          MessagePB element = this.messages[i];
          if (element != null) {
            output.a(2, element);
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
            size += b_2.b(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public MessageList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // Entries are appended to the existing messages, with the same rule on trailing tags.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 18);
            int i = this.messages == null ? 0 : this.messages.length;
            MessagePB[] newArray = new MessagePB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.messages, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new MessagePB();
              input.a(newArray[i]);
              input.a();
            }
            newArray[i] = new MessagePB();
            input.a(newArray[i]);
            this.messages = newArray;
            break;
          }
        }
      }
    }

    public static MessageList parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new MessageList(), data);
    }

    public static MessageList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new MessageList().mergeFrom(input);
    }
  }

  /**
   * Here the repeated entries use field 1 (tag 10), not field 2 as in the other lists.
   */
  public static final class ChatList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ChatList> CREATOR =
        new a_2<ChatList>(ChatList.class);

    private static volatile ChatList[] _emptyArray;
    public static ChatList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public ChatList clear() {
      chats = ChatPB.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      if (this.chats != null && this.chats.length > 0) {
        for (int i = 0; i < this.chats.length; i++) {
          ChatPB element = this.chats[i];
          if (element != null) {
            output.a(1, element);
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
            size += b_2.b(1, element);
          }
        }
      }
      return size;
    }

    @Override
    public ChatList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          // New ChatPB entries are appended. g.b is passed 10 here because the repeated field is
          // field 1.
          case 10: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 10);
            int i = this.chats == null ? 0 : this.chats.length;
            ChatPB[] newArray = new ChatPB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.chats, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ChatPB();
              input.a(newArray[i]);
              input.a();
            }
            newArray[i] = new ChatPB();
            input.a(newArray[i]);
            this.chats = newArray;
            break;
          }
        }
      }
    }

    public static ChatList parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new ChatList(), data);
    }

    public static ChatList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new ChatList().mergeFrom(input);
    }
  }

  /**
   * The default type is MESSAGE_TYPE_UNKNOWN (-1), not 0. A message with no field 8 therefore
   * reads back as UNKNOWN, not NORMAL.
   */
  public static final class MessagePB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<MessagePB> CREATOR =
        new a_2<MessagePB>(MessagePB.class);

    private static volatile MessagePB[] _emptyArray;
    public static MessagePB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public int type;

    public boolean isRead;

    public MessagePB() {
      clear();
    }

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
    public void writeTo(b_2 output)
        throws IOException {
      if (!this.chatId.equals("")) {
        output.a(1, this.chatId);
      }
      // messageId is always written, but chatId is written only when it is non-empty.
      output.a(2, this.messageId);
      if (this.fromPerson != null) {
        output.a(3, this.fromPerson);
      }
      if (this.toPerson != null) {
        output.a(4, this.toPerson);
      }
      if (!this.message.equals("")) {
        output.a(5, this.message);
      }
      if (this.time != 0) {
        output.b(6, this.time);
      }
      if (this.remark != null) {
        output.a(7, this.remark);
      }
      // MESSAGE_TYPE_NORMAL (0) is explicitly written, because only -1 counts as the default here.
      // Negative values are encoded as 10-byte varints, but -1 is never written.
      if (this.type != MESSAGE_TYPE_UNKNOWN) {
        output.a(8, this.type);
      }
      if (this.isRead != false) {
        output.a(9, this.isRead);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.chatId.equals("")) {
        size += b_2.b(1, this.chatId);
      }
      size += b_2.b(2, this.messageId);
      if (this.fromPerson != null) {
        size += b_2.b(3, this.fromPerson);
      }
      if (this.toPerson != null) {
        size += b_2.b(4, this.toPerson);
      }
      if (!this.message.equals("")) {
        size += b_2.b(5, this.message);
      }
      if (this.time != 0) {
        size += b_2.d(6, this.time);
      }
      if (this.remark != null) {
        size += b_2.b(7, this.remark);
      }
      if (this.type != MESSAGE_TYPE_UNKNOWN) {
        size += b_2.c(8, this.type);
      }
      if (this.isRead != false) {
        size += b_2.b(9, this.isRead);
      }
      return size;
    }

    @Override
    public MessagePB mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.chatId = input.f();
            break;
          }
          case 18: {
            this.messageId = input.f();
            break;
          }
          case 26: {
            if (this.fromPerson == null) {
              this.fromPerson = new Person();
            }
            input.a(this.fromPerson);
            break;
          }
          case 34: {
            if (this.toPerson == null) {
              this.toPerson = new Person();
            }
            input.a(this.toPerson);
            break;
          }
          case 42: {
            this.message = input.f();
            break;
          }
          case 48: {
            this.time = input.g();
            break;
          }
          case 58: {
            if (this.remark == null) {
              this.remark = new RemarkPB();
            }
            input.a(this.remark);
            break;
          }
          // 64 = (8 << 3) | 0. Values outside -1 to 6 are dropped, and type keeps its previous
          // value.
          case 64: {
            int value = input.d();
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
            this.isRead = input.e();
            break;
          }
        }
      }
    }

    public static MessagePB parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new MessagePB(), data);
    }

    public static MessagePB parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new MessagePB().mergeFrom(input);
    }
  }

  /**
   * Field 3 is not used. chatId is always written.
   */
  public static final class ChatPB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ChatPB> CREATOR =
        new a_2<ChatPB>(ChatPB.class);

    private static volatile ChatPB[] _emptyArray;
    public static ChatPB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public ChatPB clear() {
      chatId = "";
      remark = null;
      chatWith = null;
      time = 0;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.chatId);
      if (this.remark != null) {
        output.a(2, this.remark);
      }
      if (this.chatWith != null) {
        output.a(4, this.chatWith);
      }
      if (this.time != 0) {
        output.b(5, this.time);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.chatId);
      if (this.remark != null) {
        size += b_2.b(2, this.remark);
      }
      if (this.chatWith != null) {
        size += b_2.b(4, this.chatWith);
      }
      if (this.time != 0) {
        size += b_2.d(5, this.time);
      }
      return size;
    }

    @Override
    public ChatPB mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.chatId = input.f();
            break;
          }
          case 18: {
            if (this.remark == null) {
              this.remark = new RemarkPB();
            }
            input.a(this.remark);
            break;
          }
          case 34: {
            if (this.chatWith == null) {
              this.chatWith = new Person();
            }
            input.a(this.chatWith);
            break;
          }
          case 40: {
            this.time = input.g();
            break;
          }
        }
      }
    }

    public static ChatPB parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new ChatPB(), data);
    }

    public static ChatPB parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new ChatPB().mergeFrom(input);
    }
  }

  /**
   * code uses field 3, after the repeated remarks in field 2. It is omitted when it equals
   * SUCCESS.
   */
  public static final class RemarkList extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<RemarkList> CREATOR =
        new a_2<RemarkList>(RemarkList.class);

    private static volatile RemarkList[] _emptyArray;
    public static RemarkList[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
          if (_emptyArray == null) {
            _emptyArray = new RemarkList[0];
          }
        }
      }
      return _emptyArray;
    }

    public long total;

    public RemarkPB[] remarks;

    public int code;

    public RemarkList() {
      clear();
    }

    public RemarkList clear() {
      total = 0L;
      remarks = RemarkPB.emptyArray();
      code = SUCCESS;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.total);
      if (this.remarks != null && this.remarks.length > 0) {
        for (int i = 0; i < this.remarks.length; i++) {
          RemarkPB element = this.remarks[i];
          if (element != null) {
            output.a(2, element);
          }
        }
      }
      if (this.code != SUCCESS) {
        output.a(3, this.code);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.total);
      if (this.remarks != null && this.remarks.length > 0) {
        for (int i = 0; i < this.remarks.length; i++) {
          RemarkPB element = this.remarks[i];
          if (element != null) {
            size += b_2.b(2, element);
          }
        }
      }
      if (this.code != SUCCESS) {
        size += b_2.c(3, this.code);
      }
      return size;
    }

    @Override
    public RemarkList mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.total = input.c();
            break;
          }
          // New remarks are appended to any already present.
          case 18: {
            // Reads all consecutive entries of this field in one pass
            int arrayLength = g.b(input, 18);
            int i = this.remarks == null ? 0 : this.remarks.length;
            RemarkPB[] newArray = new RemarkPB[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.remarks, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new RemarkPB();
              input.a(newArray[i]);
              input.a();
            }
            newArray[i] = new RemarkPB();
            input.a(newArray[i]);
            this.remarks = newArray;
            break;
          }
          // Unlisted status numbers are dropped, and code keeps its previous value, which is
          // SUCCESS after clear(). This list must stay in step with the one in EnumResponse.
          case 24: {
            int value = input.d();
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
        throws d_2 {
      return e.mergeFrom(new RemarkList(), data);
    }

    public static RemarkList parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new RemarkList().mergeFrom(input);
    }
  }

  /**
   * Both fields are always serialized, even when they are 0L and "".
   */
  public static final class ThingPB extends
      ParcelableMessageNano {
    public static final Parcelable.Creator<ThingPB> CREATOR =
        new a_2<ThingPB>(ThingPB.class);

    private static volatile ThingPB[] _emptyArray;
    public static ThingPB[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            c_2.c) {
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

    public ThingPB clear() {
      id = 0L;
      name = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(b_2 output)
        throws IOException {
      output.a(1, this.id);
      output.a(2, this.name);
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      size += b_2.b(1, this.id);
      size += b_2.b(2, this.name);
      return size;
    }

    @Override
    public ThingPB mergeFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      while (true) {
        int tag = input.a();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!g.a(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.id = input.c();
            break;
          }
          case 18: {
            this.name = input.f();
            break;
          }
        }
      }
    }

    public static ThingPB parseFrom(byte[] data)
        throws d_2 {
      return e.mergeFrom(new ThingPB(), data);
    }

    public static ThingPB parseFrom(
            com.google.protobuf.nano.a_2 input)
        throws IOException {
      return new ThingPB().mergeFrom(input);
    }
  }

  // Event types
  public final static int FRIEND_REQUEST_ACCEPTED = 3;
  /**
   * Event numbers are not in declaration order, and 1 and 2 are unused. Several values overlap the
   * status constants, so a number alone does not tell which set it belongs to.
   */
  public final static int FRIEND_REQUEST = 4;
  public final static int CHAT = 5;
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
  public final static int IS_THIS_PHONE_NUMBER_YOURS = 4;
  public final static int FRIENDSHIP_REQUEST_ALREADY_EXISTS = 14;
  public final static int PERMISSION_DENIED = 16;
  public static final int INVALID_PARAMS = 17;
  public final static int FRIENDS_ALREADY = 18;
  public final static int NOT_FRIEND = 19;

  // Base errors
  public final static int SUCCESS = 0;
  /**
   * The gap from 20 to 253 leaves room for more statuses below FAILED.
   */
  public final static int FAILED = 254;
  public final static int UNKNOWN = 255;

  // Message types
  public final static int MESSAGE_TYPE_UNKNOWN = -1;
  public final static int MESSAGE_TYPE_NORMAL = 0;
  public final static int MESSAGE_TYPE_STICKER = 1;
  public final static int MESSAGE_TYPE_REMARK = 2;
  public final static int MESSAGE_TYPE_SCREENSHOT_REMARK = 3;
  public final static int MESSAGE_TYPE_SCREENSHOT_CHAT = 4;
  public final static int MESSAGE_TYPE_SMILE = 5;
  public final static int MESSAGE_TYPE_EMPTY = 6;

  // Remark types
  public static final int REMARK_IMAGE = 0;
  public static final int REMARK_VIDEO = 1;
}
