/*
 * Builds the nano protobuf messages the backend answers with, writes them with
 * MessageNano.toByteArray and parses them back with parseFrom, then checks each field. One round
 * trip covers a remark list with nested persons, a thing and viewers. The other covers a login
 * answer whose user carries an upload sign.
 */
package com.ralnevia.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.MessageNano;
import com.ralnevia.android.nano.RemarkProtos.EnumResponse;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.nano.RemarkProtos.RemarkList;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.nano.RemarkProtos.Sign;
import com.ralnevia.android.nano.RemarkProtos.ThingPB;
import com.ralnevia.android.nano.RemarkProtos.UserList;

import org.junit.Test;

/** The backend's answers on the wire: what the server writes, the app reads back whole. */
public class RemarkProtosTest {

    /**
     * Each Person in these tests needs only an id and a username; the callers set any other fields
     * on the result.
     */
    private static Person person(long id, String username) {
        Person person = new Person();
        person.id = id;
        person.username = username;
        return person;
    }

    @Test
    public void remarkListReadsBackEveryRemark() throws Exception {
        // The photo never sets its type, yet the assertion below expects REMARK_IMAGE, so that
        // must be the field's default after a round trip.
        RemarkPB photo = new RemarkPB();
        photo.id = "r1";
        photo.actor = person(7, "alice");
        photo.actor.isFriend = true;
        photo.thing = new ThingPB();
        photo.thing.id = 3;
        photo.thing.name = "coffee";
        photo.picture = "p/1.jpg";
        photo.message = "first";
        photo.time = 1700000000;
        photo.expired = 1700086400;
        // Total is set on its own, apart from the persons array; here both happen to be 2.
        photo.viewers = new UserList();
        photo.viewers.total = 2;
        photo.viewers.persons = new Person[]{person(8, "bob"), person(9, "carol")};
        photo.fav = true;
        photo.favId = "f1";

        // The video leaves thing unset, and the null read back shows that an unset message field
        // is not written.
        RemarkPB video = new RemarkPB();
        video.id = "r2";
        video.actor = person(8, "bob");
        video.type = RemarkProtos.REMARK_VIDEO;
        video.video = "v/2.mp4";
        video.status = 3;
        video.smile = true;

        RemarkList list = new RemarkList();
        // A total of 42 against two remarks shows that total is its own field, not the array's
        // length.
        list.total = 42;
        // A failure code is sent alongside a full list, and both must survive together.
        list.code = RemarkProtos.LOGIN_REQUIRED;
        list.remarks = new RemarkPB[]{photo, video};

        // This is the whole wire round trip that each assertion below depends on.
        RemarkList read = RemarkList.parseFrom(MessageNano.toByteArray(list));

        assertEquals(42, read.total);
        assertEquals(RemarkProtos.LOGIN_REQUIRED, read.code);
        assertEquals(2, read.remarks.length);
        RemarkPB first = read.remarks[0];
        assertEquals("r1", first.id);
        assertEquals(7, first.actor.id);
        assertEquals("alice", first.actor.username);
        assertTrue(first.actor.isFriend);
        assertEquals(3, first.thing.id);
        assertEquals("coffee", first.thing.name);
        assertEquals("p/1.jpg", first.picture);
        assertEquals("first", first.message);
        assertEquals(1700000000, first.time);
        assertEquals(1700086400, first.expired);
        assertEquals(RemarkProtos.REMARK_IMAGE, first.type);
        assertEquals(2, first.viewers.total);
        // Checking the second viewer also checks that the repeated field keeps its order.
        assertEquals(9, first.viewers.persons[1].id);
        assertEquals("carol", first.viewers.persons[1].username);
        assertTrue(first.fav);
        assertEquals("f1", first.favId);
        RemarkPB second = read.remarks[1];
        assertEquals("r2", second.id);
        assertEquals(8, second.actor.id);
        assertNull(second.thing);
        assertEquals(RemarkProtos.REMARK_VIDEO, second.type);
        assertEquals("v/2.mp4", second.video);
        assertEquals(3, second.status);
        assertTrue(second.smile);
    }

    @Test
    public void loginAnswerReadsBackTokenUserAndClientId() throws Exception {
        EnumResponse login = new EnumResponse();
        login.code = RemarkProtos.SUCCESS;
        // In a login answer the message field carries the token.
        login.message = "token-1";
        login.user = person(12, "dave");
        login.user.nickname = "Dave";
        login.user.profilePhoto = "avatar/12.jpg";
        login.user.sign = new Sign();
        login.user.sign.sign = "upload-sign";
        login.user.sign.expired = 1700003600;
        login.user.sign.location = "CN";
        login.time = 1700000000;
        login.clientId = "mqtt-12";

        // The nested user and sign must come back from one parse of the bytes.
        EnumResponse read = EnumResponse.parseFrom(MessageNano.toByteArray(login));

        assertEquals(RemarkProtos.SUCCESS, read.code);
        assertEquals("token-1", read.message);
        assertEquals(12, read.user.id);
        assertEquals("dave", read.user.username);
        assertEquals("Dave", read.user.nickname);
        assertEquals("avatar/12.jpg", read.user.profilePhoto);
        assertEquals("upload-sign", read.user.sign.sign);
        assertEquals(1700003600, read.user.sign.expired);
        assertEquals("CN", read.user.sign.location);
        assertEquals(1700000000, read.time);
        assertEquals("mqtt-12", read.clientId);
    }
}
