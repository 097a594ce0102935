/*
 * Adds to each Retrofit request an Authorization header built from the token given at construction
 * and a Timezone header giving the offset in hours.
 */
package com.ralnevia.android.api;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;

public class TokenInterceptor implements RequestInterceptor {

    private String token;

    public TokenInterceptor(String token) {
        this.token = token;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Authorization", "Token " + token);
        // The raw offset leaves out daylight saving; e.g. 19800000 ms becomes 19800 s and then 5.5
        // hours, sent as "5.5".
        request.addHeader("Timezone", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeZone().getRawOffset()) / 60. / 60.));
    }
}
