/*
 * Adds a Client-Language header with the default locale's language code to every outgoing Retrofit
 * request.
 */
package com.ralnevia.android.api;

import java.util.Locale;

import retrofit.RequestInterceptor;

public class LanguageInterceptor implements RequestInterceptor {
    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Client-Language", Locale.getDefault().getLanguage());
    }
}
