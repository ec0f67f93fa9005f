/*
 * Declares the backend's account, follow, save and notification endpoints as a Retrofit interface,
 * and hands out implementations of it. getRestApiService builds a Retrofit over the shared client
 * with a Gson converter and creates the interface from it. baseUrl must be assigned before the
 * first call, or the lateinit read throws. The interface methods only build Call objects, and
 * nothing is sent until one is enqueued or executed; the replies are typed for the callbacks of
 * ResponseCallbacks.kt.
 */
package selsano.view.data.remote.rest

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import selsano.view.data.model.internal.common.Content
import selsano.view.data.model.internal.common.Video
import selsano.view.data.model.internal.profile.Notification
import selsano.view.data.model.internal.user.User
import selsano.view.data.model.request.user.*
import selsano.view.data.model.response.BaseResponse
import selsano.view.data.model.response.MessageResponse
import selsano.view.data.model.response.common.DataResponse

/**
 * Relative paths such as register resolve against the path of baseUrl, so a base ending in api/
 * posts to api/register. Gson serializes the POST bodies as JSON, while the GET endpoints carry
 * their key in the path or the query.
 */
interface SelsaNoRestApiService {
    @POST("register") fun register(@Body request: RegisterRequest): Call<BaseResponse<User>>
    @POST("login") fun login(@Body request: LoginRequest): Call<BaseResponse<User>>
    @POST("facebook-login") fun facebookLogin(@Body request: FaceLoginRequest): Call<BaseResponse<User>>
    @POST("forgot-password") fun forgotPassword(@Body request: ForgotPasswordRequest): Call<MessageResponse>
    @POST("delete-account") fun deleteAccount(@Body request: DeleteAccountRequest): Call<MessageResponse>
    @POST("edit-profile") fun editProfile(@Body request: EditProfileRequest): Call<MessageResponse>
    @POST("refresh-token") fun getNewToken(@Body request: RefreshTokenRequest): Call<BaseResponse<User>>
    /**
     * Retrofit URL-encodes id into the path, so a slash in it becomes %2F rather than a new path
     * segment.
     */
    @GET("contracts/{id}") fun getContracts(@Path("id") id: String): Call<DataResponse<String>>
    @POST("follow") fun followContent(@Body request: UserWithContentIdRequest): Call<MessageResponse>
    @POST("unfollow") fun unfollowContent(@Body request: UserWithContentIdRequest): Call<MessageResponse>
    /**
     * The email travels URL-encoded in the query string, not in a body.
     */
    @GET("followed-contents") fun getFollowedContents(@Query("email") email: String): Call<BaseResponse<List<Content>>>
    @POST("save") fun saveContent(@Body request: UserWithContentIdRequest): Call<MessageResponse>
    @POST("unsave") fun unsaveContent(@Body request: UserWithContentIdRequest): Call<MessageResponse>
    @GET("saved-videos") fun getSavedVideos(@Query("email") email: String): Call<BaseResponse<List<Video>>>
    @GET("notifications") fun getNotifications(@Query("email") email: String): Call<BaseResponse<List<Notification>>>
    @POST("notification-read") fun sendNotificationReadInfo(@Body request: NotificationRequest): Call<MessageResponse>
    @POST("remaining-delete") fun deleteUserRemaining(@Body request: UserRemainingRemoveRequest): Call<BaseResponse<String>>
}

/**
 * baseUrl (ending in "/") is read each time a service is built.
 */
object SelsaNoRestApiManager {
    
    lateinit var baseUrl: String
    /**
     * VoltranApiManager uses this same client, so both services share one connection pool and one
     * set of threads.
     */
    internal val client = OkHttpClient()
    
    /**
     * Each Call from the returned service runs only once; a retry needs call.clone().
     */
    fun getRestApiService(): SelsaNoRestApiService = Retrofit.Builder().baseUrl(baseUrl).client(client)
        .addConverterFactory(GsonConverterFactory.create()).build().create(SelsaNoRestApiService::class.java)
}
