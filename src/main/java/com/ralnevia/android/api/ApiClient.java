/*
 * Builds a Retrofit RestAdapter for the endpoint held by Remark, with logging off, and exposes the
 * RemarkApi proxy it creates. The two factories differ only in whether a RequestInterceptor is
 * attached, which then runs on each request.
 */
package com.ralnevia.android.api;

import com.ralnevia.android.Remark;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class ApiClient {

  private RemarkApi api;

  public static ApiClient create() {
    return new ApiClient();
  }

  public static ApiClient createWithInterceptor(RequestInterceptor interceptor) {
    return new ApiClient(interceptor);
  }

  /**
   * Static final, so Remark is asked for the endpoint once, when the class initializes, and every
   * client shares that value.
   */
  private static final String apiEndpoint = Remark.getInstance().getApiEndPoint();

  private ApiClient() {
    RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(apiEndpoint)
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .build();
    api = restAdapter.create(RemarkApi.class);
  }

  private ApiClient(RequestInterceptor requestInterceptor) {
    RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(apiEndpoint)
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setRequestInterceptor(requestInterceptor)
        .build();
    api = restAdapter.create(RemarkApi.class);
  }

  public RemarkApi getApi() {
    return api;
  }
}
