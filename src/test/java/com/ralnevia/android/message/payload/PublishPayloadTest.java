package com.ralnevia.android.message.payload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat publish crosses to the message service in a Parcel and must arrive whole. */
@RunWith(RobolectricTestRunner.class)
public class PublishPayloadTest {

    private static byte[] parcel(PublishPayload payload) {
        Parcel parcel = Parcel.obtain();
        // Written with its class name, so reading it back needs a class loader that finds
        // PublishPayload.
        parcel.writeParcelable(payload, 0);
        byte[] bytes = parcel.marshall();
        // The bytes are copied out, so the parcel can be recycled at once.
        parcel.recycle();
        return bytes;
    }

    @Test
    public void publishPayloadCrossesAParcelWithItsMessage() {
        PublishPayload payload = new PublishPayload(10, new PublishMessage("7_42", "1700000000000742",
                "token-7", 42L, "r1", "hello", 1700000000000L, 3));

        byte[] bytes = parcel(payload);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end; reading has to start from 0.
        parcel.setDataPosition(0);
        PublishPayload read = parcel.readParcelable(PublishPayload.class.getClassLoader());
        parcel.recycle();

        assertEquals(10, read.getType());
        assertEquals("7_42", read.getMessage().getChatId());
        assertEquals("1700000000000742", read.getMessage().getMessageId());
        assertEquals("hello", read.getMessage().getMessage());
        // every field, the ones without a getter too, comes back as it was written
        assertArrayEquals(bytes, parcel(read));
    }
}
