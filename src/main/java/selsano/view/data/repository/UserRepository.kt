/*
 * Wraps the app's user-related network calls and the user state stored on the device. Each network
 * method builds a Retrofit call from one of the two REST API managers and enqueues it with a
 * callback object, so the method returns at once and the outcome later arrives through the onError
 * or onSuccess lambda. Many callbacks are also handed this repository, which gives them access to
 * the preferences manager it owns. Local queries such as the logged-in user, followed contents,
 * saved videos and visited contents read straight from that one SharedPreferencesManager instance
 * and make no network call.
 */
package selsano.view.data.repository

import android.app.Application

import selsano.view.data.local.SharedPreferencesManager
import selsano.view.data.model.internal.common.Content
import selsano.view.data.model.internal.common.Video
import selsano.view.data.model.internal.profile.Notification
import selsano.view.data.model.internal.user.User
import selsano.view.data.model.request.user.DeleteAccountRequest
import selsano.view.data.model.request.user.EditProfileRequest
import selsano.view.data.model.request.user.FaceLoginRequest
import selsano.view.data.model.request.user.ForgotPasswordRequest
import selsano.view.data.model.request.user.LoginRequest
import selsano.view.data.model.request.user.NotificationRequest
import selsano.view.data.model.request.user.RefreshTokenRequest
import selsano.view.data.model.request.user.RegisterRequest
import selsano.view.data.model.request.user.UserRemainingRemoveRequest
import selsano.view.data.model.request.user.UserWithContentIdRequest
import selsano.view.data.model.response.BaseResponse
import selsano.view.data.model.response.MessageResponse
import selsano.view.data.model.response.common.DataResponse
import selsano.view.data.remote.rest.SelsaNoRestApiManager
import selsano.view.data.remote.rest.VoltranApiManager
import selsano.view.util.SingleLiveEvent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor is private, so instances come only from newInstance, and each call there builds
 * a separate repository with its own preferences manager.
 */
class UserRepository private constructor(val application: Application) : BaseRepository() {
    
    /**
     * Visibility is internal so that objects given this repository, such as the callbacks below,
     * can reach the stored user and lists within the same module.
     */
    internal val sharedPreferencesManager = SharedPreferencesManager.newInstance(application)
    val errorMessage = SingleLiveEvent<String>()
    
    fun register(
        registerRequest: RegisterRequest,
        onError: (message: String) -> Unit,
        onSuccess: () -> Unit
        
    ) {
        // The call is asynchronous: enqueue returns immediately, and only the callback decides
        // whether onSuccess or onError runs.
        SelsaNoRestApiManager.getRestApiService().register(registerRequest)
            .enqueue(RegisterResponseCallback(onError, this, onSuccess, onError, this))
    }
    
    fun login(
        loginRequest: LoginRequest,
        onError: (message: String) -> Unit,
        onSuccess: (user: User) -> Unit
    ) {
        SelsaNoRestApiManager.getRestApiService().login(loginRequest)
            .enqueue(LoginResponseCallback(onError, this, this, onError, onSuccess))
    }
    
    fun facebookLogin(
        loginRequest: FaceLoginRequest,
        onError: (message: String) -> Unit,
        onSuccess: (user: User) -> Unit
    ) {
        SelsaNoRestApiManager.getRestApiService().facebookLogin(loginRequest)
            .enqueue(FacebookLoginResponseCallback(onError, this, onError, onSuccess))
    }
    
    fun forgotPassword(
        forgotPasswordRequest: ForgotPasswordRequest,
        onError: (message: String) -> Unit,
        onSuccess: () -> Unit
    ) {
        SelsaNoRestApiManager.getRestApiService().forgotPassword(forgotPasswordRequest)
            .enqueue(ForgotPasswordResponseCallback(onError, onSuccess, onError))
    }
    
    fun deleteAccount(
        deleteAccountRequest: DeleteAccountRequest,
        onError: (message: String) -> Unit,
        onSuccess: () -> Unit
    ){
        SelsaNoRestApiManager.getRestApiService().deleteAccount(deleteAccountRequest)
            .enqueue(DeleteAccountResponseCallback(onError, onSuccess, onError))
    }

    /**
     * The result is nullable, as the ?. uses in this class show, so callers must handle the case
     * where no user is logged in.
     */
    fun getLoggedInUser() = sharedPreferencesManager.getLoggedInUser()
    
    /**
     * Has the same effect as logoutUser: it clears only the stored user, and no request is sent to
     * the server.
     */
    fun logOut() {
        sharedPreferencesManager.removeLoggedInUser()
    }
    
    fun saveProfileImage(profileImagePath: String) {
        // This is a read-modify-write: the stored user is changed and then written back, because
        // only putLoggedInUser persists the new path. When no user is stored, nothing happens.
        sharedPreferencesManager.getLoggedInUser()?.let {
            it.profileImagePath = profileImagePath
            sharedPreferencesManager.putLoggedInUser(it)
        }
    }
    
    fun editProfile(
        contactPermission: Boolean,
        editProfileRequest: EditProfileRequest,
        onError: (message: String) -> Unit,
        onSuccess: (isSuccessful: Boolean) -> Unit
    ) {
        // contactPermission is not sent in the request and goes only to the callback, together
        // with the request itself.
        SelsaNoRestApiManager.getRestApiService().editProfile(editProfileRequest)
            .enqueue(EditProfileResponseCallback(onError, this, contactPermission, editProfileRequest, onSuccess, onError))
    }
    
    fun getUserInfo(
        onError: (message: String) -> Unit,
        onSuccess: (isSuccessful: Boolean) -> Unit
    ) {
        // When no user is logged in or the providerToken is null, no request is made and neither
        // onError nor onSuccess is ever invoked.
        getLoggedInUser()?.let { currentUser ->
            val token = currentUser.providerToken
            if (token != null) {
                // The token is sent as a standard Bearer credential in the form "Bearer <token>".
                // The two fixed string arguments are passed exactly as written.
                VoltranApiManager.getVoltranApiService()
                    .getUserInfo("1", "selsano", "Bearer $token")
                    .enqueue(object : Callback<DataResponse<BaseResponse<MessageResponse>>> {
                        override fun onFailure(
                            call: Call<DataResponse<BaseResponse<MessageResponse>>>,
                            t: Throwable
                        ) {
                            onError(t.localizedMessage)
                            t.printStackTrace()
                        }
                        
                        override fun onResponse(
                            call: Call<DataResponse<BaseResponse<MessageResponse>>>,
                            response: Response<DataResponse<BaseResponse<MessageResponse>>>
                        ) {
                            if (response.isSuccessful) {
                                // Success is reported as a Boolean: a 2xx reply with a body gives
                                // true, and a 2xx reply with an empty body gives false.
                                onSuccess(response.body() != null)
                            } else {
                                val message: String
                                // For an HTTP 401 the caller receives the text "401" rather than
                                // the reason phrase. Any other error status passes
                                // response.message() instead, for example a 500 yields whatever
                                // message the server returned.
                                if (response.raw().code() == 401) {
                                    message = response.raw().code().toString()
                                } else {
                                    message = response.message()
                                }
                                
                                onError(message)
                            }
                        }
                    })
                
            }
        }
    }
    
    fun logoutUser(){
        sharedPreferencesManager.removeLoggedInUser()
    }
    
    fun getNewToken(editProfileRequest: EditProfileRequest,
                    onError: (message: String) -> Unit, onSuccess: (isSuccessful: Boolean) -> Unit){
        
        // When no user is stored, loggedInUser is null and so are both tokens.
        val loggedInUser = sharedPreferencesManager.getLoggedInUser()
        val userToken = loggedInUser?.providerToken
        val refreshToken = loggedInUser?.providerRefreshToken
        // Calling toString on a null value yields the text "null", so a missing token or refresh
        // token is still sent, as the literal string "null".
        val request = RefreshTokenRequest(userToken.toString(), refreshToken.toString())

        SelsaNoRestApiManager.getRestApiService().getNewToken(request)
            .enqueue(NewTokenResponseCallback(onError, loggedInUser, onSuccess, this))
    }
    
    fun getContracts(id: String, onError: (message: String) -> Unit, onSuccess: (response: DataResponse<String>) -> Unit) {
        SelsaNoRestApiManager.getRestApiService().getContracts(id)
            .enqueue(ContractsResponseCallback(onError, onSuccess))
    }
    
    fun follow(
        userWithContentIdRequest: UserWithContentIdRequest,
        content: Content,
        toFollow: Boolean,
        onError: (message: String) -> Unit,
        onSuccess: (isSuccessful: Boolean) -> Unit
    ) {
        (if (toFollow) SelsaNoRestApiManager.getRestApiService().followContent(userWithContentIdRequest)
        else SelsaNoRestApiManager.getRestApiService().unfollowContent(userWithContentIdRequest))
            .enqueue(FollowResponseCallback(onError, this, toFollow, content, userWithContentIdRequest, onSuccess, onError))
    }
    
    fun isContentFollowed(contentId: String): Boolean {
        // The answer comes only from the list cached in preferences, with no server call. It is
        // false when no list is stored or when no entry has this id.
        return sharedPreferencesManager.getFollowedContents()?.any { it.id == contentId } ?: false
    }
    
    fun getFollowedContentsFromApi(
        userEmail: String?,
        onError: (message: String) -> Unit,
        onSuccess: (followedContents: List<Content>) -> Unit
    ) {
        // A null email becomes an empty string, so the request is still sent.
        SelsaNoRestApiManager.getRestApiService().getFollowedContents(userEmail ?: "")
            .enqueue(FollowedContentsResponseCallback(onError, this, onSuccess, onError))
    }
    
    fun getFollowedContents(): List<Content>? {
        return sharedPreferencesManager.getFollowedContents()
    }
    
    fun saveVideo(
        userWithContentIdRequest: UserWithContentIdRequest,
        video: Video,
        toSave: Boolean,
        onError: (message: String) -> Unit,
        onSuccess: (isSuccessful: Boolean) -> Unit
    ) {
        (if (toSave) SelsaNoRestApiManager.getRestApiService().saveContent(userWithContentIdRequest)
        else SelsaNoRestApiManager.getRestApiService().unsaveContent(userWithContentIdRequest))
            .enqueue(SaveVideoResponseCallback(onError, this, toSave, video, userWithContentIdRequest, onSuccess, onError))
    }
    
    fun isVideoSaved(videoId: String): Boolean {
        // The answer depends only on the cached saved-videos list and is false when that list is
        // absent.
        return sharedPreferencesManager.getSavedVideos()?.any { it.id == videoId } ?: false
    }
    
    fun getSavedVideosFromApi(
        userEmail: String?,
        onError: (message: String) -> Unit,
        onSuccess: (savedVideos: List<Video>) -> Unit
    ) {
        // As with followed contents, a null email is replaced by an empty string before the call
        // is made.
        SelsaNoRestApiManager.getRestApiService().getSavedVideos(userEmail ?: "")
            .enqueue(SavedVideosResponseCallback(onError, this, onSuccess, onError))
    }
    
    fun getSavedVideos(): List<Video>? {
        return sharedPreferencesManager.getSavedVideos()
    }
    
    fun getNotifications(userEmail: String, onError: (message: String) -> Unit, onSuccess: (notifications: List<Notification>) -> Unit) {
        // Unlike the two list fetches above, this one takes a non-null email and passes it through
        // unchanged.
        SelsaNoRestApiManager.getRestApiService().getNotifications(userEmail)
            .enqueue(NotificationsResponseCallback(onError, this, onSuccess, onError))
    }

    fun sendNotificationReadStatus(
        notificationRequest: NotificationRequest,
        onError: (message: String) -> Unit,
        onSuccess: (isSuccessful: Boolean) -> Unit
    ){
        SelsaNoRestApiManager.getRestApiService().sendNotificationReadInfo(notificationRequest)
            .enqueue(NotificationReadResponseCallback(onError, this, onSuccess, onError))
    }

    fun removeUserRemainingVideo(
        userRemainingRemoveRequest: UserRemainingRemoveRequest,
        onError: (message: String) -> Unit,
        onSuccess: (userRemainingTime: String) -> Unit
    ) {
        // On success the callback hands onSuccess the user's remaining time as a String, not as a
        // number.
        SelsaNoRestApiManager.getRestApiService().deleteUserRemaining(userRemainingRemoveRequest)
            .enqueue(UserRemainingResponseCallback(onError, this, onSuccess, onError))
    }

    fun putVisitedContent(visitedContent: Content) {
        // Visited contents are kept only in local preferences, and no network request is involved.
        sharedPreferencesManager.putVisitedContent(visitedContent)
    }

    fun getVisitedContents() = sharedPreferencesManager.getVisitedContents()

    /**
     * Clears only the local visited-contents list and leaves the logged-in user and other cached
     * lists as they are.
     */
    fun removeVisitedContents(){
        sharedPreferencesManager.removeVisitedContents()
    }

    companion object {
        
        /**
         * This is the only way to create a repository, since the constructor is private. Each call
         * returns a new instance that shares no object with earlier ones.
         */
        fun newInstance(application: Application): UserRepository {
            return UserRepository(application)
        }
    }
    
}
