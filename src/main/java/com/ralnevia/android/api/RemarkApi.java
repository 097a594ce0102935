/*
 * Declares the server's HTTP interface for Retrofit: each method maps to one path constant and
 * sends its arguments as query parameters (GET) or url-encoded form fields (POST), keyed by the
 * PARAM constants. Methods returning Response block the calling thread, while those taking a
 * Callback return at once and deliver the result later. ApiClient turns the interface into a
 * proxy, and callers get raw Response bodies, which MqttClientIdSync decodes with ProtoResponse.
 */
package com.ralnevia.android.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface RemarkApi {
  /**
   * Paths are relative to the ApiClient endpoint. FRIENDS_LIST and CONTACTS each back two methods,
   * one blocking and one with a Callback, sharing the same parameters.
   */
  public static final String ENDPOINT_TOKEN = "/user/TokenNew";
  public static final String ENDPOINT_SIGNUP = "/user/Signup";
  public static final String ENDPOINT_SEND_VERIFICATION = "/user/SendVerification";
  public static final String ENDPOINT_UPDATE_PROFILE = "/user/UpdateProfile";
  public static final String ENDPOINT_FRIENDS_LIST = "/friends/FriendsList";
  public static final String ENDPOINT_FAVORITES = "/remark/Favorites";
  public static final String ENDPOINT_CONTACTS = "/friends/Contacts";
  public static final String ENDPOINT_SEARCH_FRIENDS = "/friends/Search";
  public static final String ENDPOINT_LIST_FRIEND_REQUESTS = "/friends/RequestsList";
  public static final String ENDPOINT_UNREGISTER_TOKEN = "/user/UnRegistToken";
  public static final String ENDPOINT_SEND_FRIEND_REQUESTS = "/friends/SendRequest";
  public static final String ENDPOINT_ACCEPT_FRIEND_REQUEST = "/friends/AcceptRequest";
  public static final String ENDPOINT_DELETE_FRIEND_REQUEST = "/friends/DeleteRequest";
  public static final String ENDPOINT_DELETE_FRIEND = "/friends/DeleteFriend";
  public static final String ENDPOINT_RESET_PASSWORD = "/user/ResetPassword";
  public static final String ENDPOINT_VERIFY = "/user/Verify";
  public static final String ENDPOINT_CHECK_USERNAME = "/user/CheckUsername";
  public static final String ENDPOINT_SEND_FEEDBACK = "/user/Feedback";
  /**
   * Called by MqttClientIdSync after it stores a provisional id; the reply is parsed there as an
   * EnumResponse whose clientId replaces that id.
   */
  public static final String ENDPOINT_GET_MQTT_CLIENT_ID = "/user/MqttClientId";
  public static final String ENDPOINT_REMARK = "/remark/Remark";
  public static final String ENDPOINT_FAV = "/remark/Fav";
  public static final String ENDPOINT_UNFAV = "/remark/Unfav";
  public static final String ENDPOINT_LIST_HOME_REMARKS = "/remark/Home";
  public static final String ENDPOINT_LIST_USER_REMARKS = "/remark/User";
  public static final String ENDPOINT_LIST_THING_REMARKS = "/remark/Thing";
  public static final String ENDPOINT_LIST_SELF_REMAKRS = "/remark/Self";
  public static final String ENDPOINT_DELETE_REMARK = "/remark/DelRemark";
  public static final String ENDPOINT_FLAG_INAPPROPRIATE = "/user/FlagInappropriate";
  public static final String ENDPOINT_FOLLOWERS = "/friends/Followers";
  public static final String ENDPOINT_SEEN_BY = "/remark/SeenBy";
  public static final String ENDPOINT_PRIVACY_SETTINGS = "/user/PrivacySettings";

  /**
   * The /sign paths are read with blocking calls that take no parameters; the two at the end are
   * marked deprecated.
   */
  public static final String ENDPOINT_QN_REMARK = "/sign/QNRemark";
  public static final String ENDPOINT_QN_PROFILE = "/sign/QNProfile";
  public static final String ENDPOINT_SIGN_PROFILE = "/sign/Profile";
  public static final String ENDPOINT_SIGN_REMARK = "/sign/Remark";

  /**
   * Parameter keys: the string value, not the constant name, is what the server receives, and
   * Retrofit leaves out any query or field whose argument is null.
   */
  public static final String PARAM_USERNAME = "username";
  public static final String PARAM_PASSWORD = "password";
  public static final String PARAM_LAST_UPDATE = "lastupdate";
  public static final String PARAM_LIMIT = "limit";
  public static final String PARAM_OFFSET = "offset";
  /**
   * Carries the whole contact list as a single string field.
   */
  public static final String PARAM_LIST = "list";
  /**
   * Sent as lastId next to limit by the favorites, home, user and self remark listings.
   */
  public static final String PARAM_LAST_ID = "lid";
  /**
   * "t" and "time" (PARAM_REMARK_TIME) are distinct keys; favoriteRemark sends both, so they must
   * not be merged.
   */
  public static final String PARAM_TIME = "t";
  public static final String PARAM_NICKNAME = "nickname";
  public static final String PARAM_PROFILE_PHOTO = "profile_photo";
  /**
   * Sent by updateProfile and resetPassword as a form field and by verifyPhone as a query value.
   */
  public static final String PARAM_VCODE = "vcode";
  public static final String PARAM_IMEI = "imei";

  /**
   * One key shared by remark posting, favoriting, friend requests, feedback and flagging.
   */
  public static final String PARAM_MESSAGE = "message";
  public static final String PARAM_PICTURE = "picture";
  public static final String PARAM_THING = "thing";
  public static final String PARAM_VIDEO = "video";
  public static final String PARAM_REMARK_OWNER = "remark_owner";

  public static final String PARAM_TYPE = "type";
  public static final String PARAM_FROM = "from";
  public static final String PARAM_CAMERA = "camera";
  public static final String PARAM_CHATS = "chats";

  /**
   * Always paired with phone_number: in createToken, sendVerification, resetPassword and
   * verifyPhone.
   */
  public static final String PARAM_LOCATION = "location";
  public static final String PARAM_USER_ID = "userid";
  public static final String PARAM_REQUEST_ID = "requestid";
  public static final String PARAM_FRIEND_ID = "friendid";
  public static final String PARAM_IS_RESET = "is_reset";
  /**
   * Typed per call: Long in listUserRemarks, String in deleteRemark and listSeenBy.
   * listThingRemarks writes the literal "id" instead of this constant but sends the same key.
   */
  public static final String PARAM_ID = "id";
  public static final String PARAM_PHONE_NUMBER = "phone_number";
  public static final String PARAM_Q = "q";
  public static final String PARAM_FRIEND = "friend";

  public static final String PARAM_REMARK = "remark";
  public static final String PARAM_REMARK_TIME = "time";
  public static final String PARAM_FEED = "feed";
  public static final String PARAM_PRIVACY_SETTINGS = "privacy_settings";

  /**
   * Blocks the calling thread until the reply arrives. Retrofit returns the raw Response, and
   * network or HTTP errors surface as a thrown RetrofitError.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_TOKEN)
  public Response createToken(@Field(PARAM_USERNAME) String username,
                              @Field(PARAM_PASSWORD) String password,
                              @Field(PARAM_LOCATION) String locationCode,
                              @Field(PARAM_PHONE_NUMBER) String phoneNumber,
                              @Field(PARAM_IMEI) String imei);

  /**
   * isReset is an Integer so it can be null, in which case the is_reset parameter is not sent at
   * all.
   */
  @GET(ENDPOINT_SEND_VERIFICATION)
  public void sendVerification(@Query(PARAM_LOCATION) String location,
                               @Query(PARAM_PHONE_NUMBER) String phoneNumber,
                               @Query(PARAM_USERNAME) String username,
                               @Query(PARAM_IS_RESET) Integer isReset,
                               Callback<Response> callback);

  /**
   * Sends its timestamp under "t", the key that also carries the Long time of updateProfile,
   * resetPassword, postRemark, favoriteRemark, flagInappropriate, deleteRemark and
   * unfavoriteRemark.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_SIGNUP)
  public void signUp(@Field(PARAM_USERNAME) String username,
                     @Field(PARAM_PASSWORD) String password,
                     @Field(PARAM_TIME) Long time,
                     Callback<Response> callback);

  /**
   * Blocking twin of listFriendsAsync: same path and paging by last update, offset and limit, but
   * the Response is returned on this thread.
   */
  @GET(ENDPOINT_FRIENDS_LIST)
  public Response listFriends(@Query(PARAM_LAST_UPDATE) Integer lastUpdateTimestamp,
                                     @Query(PARAM_OFFSET) Integer offset,
                                     @Query(PARAM_LIMIT) Integer limit);

  /**
   * Returns at once; Retrofit hands the Response or a RetrofitError to the callback later.
   */
  @GET(ENDPOINT_FRIENDS_LIST)
  public void listFriendsAsync(@Query(PARAM_LAST_UPDATE) Integer lastUpdateTimestamp,
                                     @Query(PARAM_OFFSET) Integer offset,
                                     @Query(PARAM_LIMIT) Integer limit,
                                     Callback<Response> callback);

  /**
   * Pages by limit plus lastId, not by offset.
   */
  @GET(ENDPOINT_FAVORITES)
  public void listFavorites(@Query(PARAM_LIMIT) Integer limit,
                            @Query(PARAM_LAST_ID) String lastId,
                            Callback<Response> callback);

  /**
   * Home, user and self listings page by limit plus lastId, while thing remarks, friends and
   * friend requests page by offset.
   */
  @GET(ENDPOINT_LIST_HOME_REMARKS)
  public void listHomeRemarks(@Query(PARAM_LIMIT) Integer limit,
                              @Query(PARAM_LAST_ID) String lastId,
                              Callback<Response> callback);

  @GET(ENDPOINT_LIST_USER_REMARKS)
  public void listUserRemarks(@Query(PARAM_ID) Long uid,
                              @Query(PARAM_LIMIT) Integer limit,
                              @Query(PARAM_LAST_ID) String lastId,
                              Callback<Response> callback);

  @GET(ENDPOINT_LIST_SELF_REMAKRS)
  public void listSelfRemarks(@Query(PARAM_LIMIT) Integer limit,
                              @Query(PARAM_LAST_ID) String lastId,
                              Callback<Response> callback);

  @GET(ENDPOINT_LIST_THING_REMARKS)
  public void listThingRemarks(@Query("id") Long id,
                               @Query(PARAM_LIMIT) Integer limit,
                               @Query(PARAM_OFFSET) Integer offset,
                               @Query(PARAM_FRIEND) Integer friend,
                               Callback<Response> callback);

  /**
   * A GET: the remark id, the paging values and t all travel in the query string.
   */
  @GET(ENDPOINT_DELETE_REMARK)
  public void deleteRemark(@Query(PARAM_ID) String id,
                           @Query(PARAM_LIMIT) Integer limit,
                           @Query(PARAM_OFFSET) Integer offset,
                           @Query(PARAM_TIME) Long time,
                           Callback<Response> callback);

  /**
   * The base64 photo text is a form field, so it travels url-encoded inside the request body.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_UPDATE_PROFILE)
  public void updateProfile(@Field(PARAM_NICKNAME) String nickname,
                            @Field(PARAM_PROFILE_PHOTO) String profilePhotoBase64,
                            @Field(PARAM_VCODE) String vcode,
                            @Field(PARAM_PASSWORD) String password,
                            @Field(PARAM_TIME) Long time,
                            Callback<Response> callback);

  /**
   * Callback twin of uploadContacts below, posting the same single list field.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_CONTACTS)
  public void uploadContactsAsync(@Field(PARAM_LIST) String contactList, Callback<Response> callback);

  /**
   * Blocking variant: returns the Response on the calling thread.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_CONTACTS)
  public Response uploadContacts(@Field(PARAM_LIST) String contactList);

  @GET(ENDPOINT_SEARCH_FRIENDS)
  public void searchFriends(@Query(PARAM_Q) String q, Callback<Response> callback);

  @GET(ENDPOINT_LIST_FRIEND_REQUESTS)
  public void listFriendRequests(@Query(PARAM_LAST_UPDATE) Integer lastUpdateTimestamp,
                                 @Query(PARAM_OFFSET) Integer offset,
                                 @Query(PARAM_LIMIT) Integer limit,
                                 Callback<Response> callback);

  /**
   * A GET, so the message text travels in the query string next to the user id.
   */
  @GET(ENDPOINT_SEND_FRIEND_REQUESTS)
  public void sendFriendRequest(@Query(PARAM_USER_ID) Long userId,
                                @Query(PARAM_MESSAGE) String message,
                                Callback<Response> callback);

  @GET(ENDPOINT_ACCEPT_FRIEND_REQUEST)
  public void acceptFriendRequest(@Query(PARAM_REQUEST_ID) Long requestId, Callback<Response> callback);

  /**
   * Posts only the device imei as a field.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_UNREGISTER_TOKEN)
  public void unregisterToken(@Field(PARAM_IMEI) String imei, Callback<Response> callback);

  @GET(ENDPOINT_DELETE_FRIEND_REQUEST)
  public void deleteFriendRequest(@Query(PARAM_REQUEST_ID) Long requestId,
                                  Callback<Response> callback);

  /**
   * Takes the friend id as an Integer, while request ids and user ids elsewhere are Long.
   */
  @GET(ENDPOINT_DELETE_FRIEND)
  public void deleteFriend(@Query(PARAM_FRIEND_ID) Integer friendId,
                                  Callback<Response> callback);

  @FormUrlEncoded
  @POST(ENDPOINT_RESET_PASSWORD)
  public void resetPassword(@Field(PARAM_LOCATION) String location,
                            @Field(PARAM_PHONE_NUMBER) String phoneNumber,
                            @Field(PARAM_VCODE) String vcode,
                            @Field(PARAM_PASSWORD) String password,
                            @Field(PARAM_TIME) Long time,
                            Callback<Response> callback);

  /**
   * Sends the vcode with location and phone number, all in the query string.
   */
  @GET(ENDPOINT_VERIFY)
  public void verifyPhone(@Query(PARAM_LOCATION) String location,
                          @Query(PARAM_PHONE_NUMBER) String phoneNumber,
                          @Query(PARAM_VCODE) String vcode,
                          Callback<Response> callback);

  @GET(ENDPOINT_CHECK_USERNAME)
  public void checkUsername(@Query(PARAM_USERNAME) String username,
                            Callback<Response> callback);

  @FormUrlEncoded
  @POST(ENDPOINT_SEND_FEEDBACK)
  public void sendFeedback(@Field(PARAM_MESSAGE) String message,
                           Callback<Response> callback);

  /**
   * No parameters of its own; MqttClientIdSync calls it through a client built with a
   * TokenInterceptor.
   */
  @GET(ENDPOINT_GET_MQTT_CLIENT_ID)
  public void getMqttClientId(Callback<Response> callback);

  /**
   * Every argument is a boxed type or String, so any left null is omitted from the form, e.g.
   * passing null for picture and video sends neither key.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_REMARK)
  public void postRemark(@Field(PARAM_THING) String thingId,
                         @Field(PARAM_MESSAGE) String message,
                         @Field(PARAM_PICTURE) String picture,
                         @Field(PARAM_TYPE) Integer type,
                         @Field(PARAM_VIDEO) String video,
                         @Field(PARAM_FEED) Integer feed,
                         @Field(PARAM_CHATS) String chats,
                         @Field(PARAM_FROM) String from,
                         @Field(PARAM_CAMERA) String camera,
                         @Field(PARAM_TIME) Long time,
                         Callback<Response> callback);

  /**
   * Sends the remark id plus its message, picture, type and video again, with time as a String and
   * t as a Long.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_FAV)
  public void favoriteRemark(@Field(PARAM_REMARK) String remarkId,
                             @Field(PARAM_MESSAGE) String message,
                             @Field(PARAM_PICTURE) String picture,
                             @Field(PARAM_TYPE) Integer type,
                             @Field(PARAM_VIDEO) String video,
                             @Field(PARAM_REMARK_TIME) String time,
                             @Field(PARAM_TIME) Long t,
                             Callback<Response> callback);

  /**
   * A GET carrying the remark id and t in the query string.
   */
  @GET(ENDPOINT_UNFAV)
  public void unfavoriteRemark(@Query(PARAM_REMARK) String remarkId,
                               @Query(PARAM_TIME) Long time,
                               Callback<Response> callback);

  /**
   * Posts the owner id and remark id as Strings together with a message and t.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_FLAG_INAPPROPRIATE)
  public void flagInappropriate(@Field(PARAM_REMARK_OWNER) String remarkOwnerId,
                                @Field(PARAM_REMARK) String remarkId,
                                @Field(PARAM_MESSAGE) String message,
                                @Field(PARAM_TIME) Long time,
                                Callback<Response> callback);

  /**
   * The users who follow the current user, paged by offset; the answer is a UserList whose total
   * counts them all.
   */
  @GET(ENDPOINT_FOLLOWERS)
  public void listFollowers(@Query(PARAM_OFFSET) Integer offset,
                            Callback<Response> callback);

  /**
   * The users who have seen a remark, paged by offset; the answer is a UserList.
   */
  @GET(ENDPOINT_SEEN_BY)
  public void listSeenBy(@Query(PARAM_ID) String remarkId,
                         @Query(PARAM_OFFSET) Integer offset,
                         Callback<Response> callback);

  /**
   * The combined privacy policy bits (1 follow, 2 chat); the answer is an EnumResponse.
   */
  @FormUrlEncoded
  @POST(ENDPOINT_PRIVACY_SETTINGS)
  public void updatePrivacySettings(@Field(PARAM_PRIVACY_SETTINGS) Long privacySettings,
                                    Callback<Response> callback);

  /**
   * Blocking, parameter-free fetches; callers get the raw Response to parse themselves.
   */
  @GET(ENDPOINT_QN_PROFILE)
  public Response fetchQnProfile();

  @GET(ENDPOINT_QN_REMARK)
  public Response fetchQnRemark();

  /**
   * Deprecated, yet still mapped to /sign/Profile and callable.
   */
  @Deprecated
  @GET(ENDPOINT_SIGN_PROFILE)
  public Response fetchProfile();

  @Deprecated
  @GET(ENDPOINT_SIGN_REMARK)
  public Response fetchOldRemark();
}
