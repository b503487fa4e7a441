/*
 * Declares the server's HTTP endpoints as Retrofit methods. Retrofit builds the implementation,
 * and each method returns a Call that ServerApiManagerDefault enqueues. Request objects go out as
 * JSON bodies, and responses are parsed into the response types by the converter added at setup.
 * The exceptions are tracking, which sends a ready-made body, and the calls typed Void, whose
 * response body is dropped.
 */
package org.velvevex.wisdom.server;

import okhttp3.RequestBody;

import org.velvevex.wisdom.server.admin.OfflineLoginsRequest;
import org.velvevex.wisdom.server.admin.OfflineLoginsResponse;
import org.velvevex.wisdom.server.admin.UploadFileRequest;
import org.velvevex.wisdom.server.author.ReadOrderResponse;
import org.velvevex.wisdom.server.author.StoreOrderRequest;
import org.velvevex.wisdom.server.login.LoginRequest;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.server.messages.MessagesResponse;
import org.velvevex.wisdom.server.updates.GetUsersUpdateIdsRequest;
import org.velvevex.wisdom.server.updates.GetUsersUpdateIdsResponse;
import org.velvevex.wisdom.server.updates.StoreUpdatesRequest;
import org.velvevex.wisdom.server.updates.StoreUpdatesResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

// Retrofit 2 API interface
public interface ApiService {
    /**
     * A path without a leading slash is resolved under the base URL's path. For example, with a
     * base URL ending in /api/ this call goes to /api/auth/login.
     */
    @POST("auth/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    @POST("updates/store")
    Call<StoreUpdatesResponse> storeUpdates(@Body StoreUpdatesRequest request);

    /**
     * A leading slash makes the path root-relative and drops any path in the base URL. With a base
     * URL ending in /api/, this call still goes to /admin/offline_logins.
     */
    @POST("/admin/offline_logins")
    Call<OfflineLoginsResponse> getOfflineLogins(@Body OfflineLoginsRequest request);

    @POST("/admin/users_update_ids")
    Call<GetUsersUpdateIdsResponse> getUsersUpdateIds(@Body GetUsersUpdateIdsRequest request);

    @POST("/messages/retrieve")
    Call<MessagesResponse> retrieveMessages(@Body AuthorizedRequest request);

    /**
     * Void discards the response body, so only the HTTP status decides the outcome.
     */
    @POST("/upload/file")
    Call<Void> uploadFile(@Body UploadFileRequest request);

    /**
     * Retrofit sends a prebuilt RequestBody as it is, without passing it through the JSON
     * converter.
     */
    @POST("/tracking/store")
    Call<Void> sendTrackingEvents(@Body RequestBody jsonTracking);

    /**
     * A GET has no body, so nothing is sent beyond the URL and headers.
     */
    @GET("author/read_order")
    Call<ReadOrderResponse> readOrder();

    @POST("author/store_order")
    Call<Void> storeOrder(@Body StoreOrderRequest request);
}
