/*
 * Sends the Authorization and Timezone headers of TokenInterceptor first, then adds a
 * Client-Language header from the default locale.
 */
package com.ralnevia.android.api;

import java.util.Locale;

import retrofit.RequestInterceptor;

public class LocalizedTokenInterceptor extends TokenInterceptor {

    public LocalizedTokenInterceptor(String token) {
        super(token);
    }

    @Override
    public void intercept(RequestInterceptor.RequestFacade request) {
        super.intercept(request);
        request.addHeader("Client-Language", Locale.getDefault().getLanguage());
    }
}
