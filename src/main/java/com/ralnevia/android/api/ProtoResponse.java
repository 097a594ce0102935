/*
 * Wraps a Retrofit Response and decodes its body into a nano protobuf message of a class the
 * caller chooses, returning null rather than throwing when reading, instantiating or parsing
 * fails.
 */
package com.ralnevia.android.api;

import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;

import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;

public class ProtoResponse<T extends MessageNano> {
  private Response response;

  public ProtoResponse(Response retrofitResponse) {
    response = retrofitResponse;
  }

  public <T extends ParcelableMessageNano> T parseBody(Class<T> clazz) {
    T result = null;
    InputStream in = null;
    try {
      in = response.getBody().in();
      // The buffer is sized by available(). If that reports 0, read on the empty buffer returns 0,
      // which equals its length, so a default message is parsed rather than null returned.
      byte[] buffer = new byte[in.available()];
      if (in.read(buffer) == buffer.length) {
        // only parse when the whole body was read
        result = MessageNano
            .mergeFrom(clazz.newInstance(), buffer);
      }
    } catch (IOException | InstantiationException | IllegalAccessException e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
