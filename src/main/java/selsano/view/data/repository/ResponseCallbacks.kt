/*
 * Bridges Retrofit replies of the user endpoints to caller lambdas and to the locally stored
 * account state. BaseResponseCallback decides between failure, HTTP error and body, and each
 * subclass only implements onBody. Several subclasses write the stored user, followed contents or
 * saved videos through repository.sharedPreferencesManager before calling back. As a result, the
 * stored state changes only after the server answers 2xx with a parsed body.
 */
package selsano.view.data.repository

import selsano.view.data.model.internal.common.Content
import selsano.view.data.model.internal.common.Video
import selsano.view.data.model.internal.profile.Notification
import selsano.view.data.model.internal.user.User
import selsano.view.data.model.request.user.EditProfileRequest
import selsano.view.data.model.request.user.UserWithContentIdRequest
import selsano.view.data.model.response.BaseResponse
import selsano.view.data.model.response.MessageResponse
import selsano.view.data.model.response.common.DataResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The callbacks UserRepository enqueues. A failed call goes to onFailure with the throwable's
 * message, a non-2xx response to onResponseError with the HTTP reason phrase; either message is
 * also posted to the repository's errorMessage when there is one. A 2xx body goes to onBody.
 */
abstract class BaseResponseCallback<T>(
    private val onFailure: (message: String) -> Unit,
    private val repository: UserRepository?,
    private val onResponseError: (message: String) -> Unit = onFailure
) : Callback<T> {
    
    /**
     * localizedMessage can be null, as it is for a bare IOException, so toString then supplies at
     * least the class name and the lambda always gets text.
     */
    override fun onFailure(call: Call<T>, t: Throwable) = error(onFailure, t.localizedMessage ?: t.toString())
    
    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        // A 2xx reply with no parsed body also goes to onResponseError. Its reason phrase may be
        // empty, for instance over HTTP/2, which carries none.
        if (response.isSuccessful && body != null) onBody(body) else error(onResponseError, response.message())
    }
    
    private fun error(onError: (message: String) -> Unit, message: String) {
        // The message is posted before the lambda runs, but observers receive it only on a later
        // main-thread pass; postValue works from any thread.
        repository?.errorMessage?.postValue(message)
        onError(message)
    }
    
    /**
     * Called only with the non-null body of a 2xx reply.
     */
    abstract fun onBody(body: T)
}

class RegisterResponseCallback(
    onFailure: (message: String) -> Unit, repository: UserRepository, private val onSuccess: () -> Unit,
    onResponseError: (message: String) -> Unit, private val userRepository: UserRepository
) : BaseResponseCallback<BaseResponse<User>>(onFailure, repository, onResponseError) {
    override fun onBody(body: BaseResponse<User>) {
        // A null result stores nothing, yet onSuccess still runs, unlike in the login callbacks
        // below.
        body.result?.let { userRepository.sharedPreferencesManager.putLoggedInUser(it) }
        onSuccess()
    }
}

class LoginResponseCallback(
    onFailure: (message: String) -> Unit, repository: UserRepository, private val userRepository: UserRepository,
    onResponseError: (message: String) -> Unit, private val onSuccess: (user: User) -> Unit
) : BaseResponseCallback<BaseResponse<User>>(onFailure, repository, onResponseError) {
    override fun onBody(body: BaseResponse<User>) {
        // With a null result neither onSuccess nor any error lambda runs, so the caller hears
        // nothing at all.
        body.result?.let {
            userRepository.sharedPreferencesManager.putLoggedInUser(it)
            onSuccess(it)
        }
    }
}

class FacebookLoginResponseCallback(
    onFailure: (message: String) -> Unit, private val repository: UserRepository,
    onResponseError: (message: String) -> Unit, private val onSuccess: (user: User) -> Unit
) : BaseResponseCallback<BaseResponse<User>>(onFailure, repository, onResponseError) {
    override fun onBody(body: BaseResponse<User>) {
        // Same flow as login: the user is stored before onSuccess, so the lambda can already read
        // it back.
        body.result?.let {
            repository.sharedPreferencesManager.putLoggedInUser(it)
            onSuccess(it)
        }
    }
}

class ForgotPasswordResponseCallback(
    onFailure: (message: String) -> Unit, private val onSuccess: () -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<MessageResponse>(onFailure, null, onResponseError) {
    /**
     * The message text is ignored; any 2xx reply with a parsed body counts as success.
     */
    override fun onBody(body: MessageResponse) = onSuccess()
}

/**
 * Handed no repository, so the stored user stays until the caller logs out.
 */
class DeleteAccountResponseCallback(
    onFailure: (message: String) -> Unit, private val onSuccess: () -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<MessageResponse>(onFailure, null, onResponseError) {
    override fun onBody(body: MessageResponse) = onSuccess()
}

/**
 * Keeps the sent profile and contactPermission in the stored user.
 */
class EditProfileResponseCallback(
    onFailure: (message: String) -> Unit, private val repository: UserRepository, private val contactPermission: Boolean,
    private val editProfileRequest: EditProfileRequest, private val onSuccess: (isSuccessful: Boolean) -> Unit,
    onResponseError: (message: String) -> Unit
) : BaseResponseCallback<MessageResponse>(onFailure, repository, onResponseError) {
    override fun onBody(body: MessageResponse) {
        // Without a stored user nothing is written, though onSuccess(true) still follows. copy
        // keeps every other field of the stored user, such as the tokens.
        repository.sharedPreferencesManager.getLoggedInUser()?.let {
            repository.sharedPreferencesManager.putLoggedInUser(
                it.copy(name = editProfileRequest.name, contactPermission = contactPermission))
        }
        onSuccess(true)
    }
}

/**
 * Puts the new token pair into loggedInUser (the user the request was made for) and stores it.
 */
class NewTokenResponseCallback(
    onFailure: (message: String) -> Unit, private val loggedInUser: User?,
    private val onSuccess: (isSuccessful: Boolean) -> Unit, private val repository: UserRepository
) : BaseResponseCallback<BaseResponse<User>>(onFailure, repository) {
    override fun onBody(body: BaseResponse<User>) {
        val tokens = body.result
        // loggedInUser is the user captured when the call was made, so it replaces any user stored
        // in the meantime. Of the reply, only the two tokens are used. No onResponseError is
        // passed, so HTTP errors reach onFailure through the default.
        if (loggedInUser != null && tokens != null) repository.sharedPreferencesManager.putLoggedInUser(
            loggedInUser.copy(providerToken = tokens.providerToken, providerRefreshToken = tokens.providerRefreshToken))
        // false when the reply had no result; true even when loggedInUser was null and nothing was
        // stored.
        onSuccess(tokens != null)
    }
}

class ContractsResponseCallback(
    onFailure: (message: String) -> Unit, private val onSuccess: (response: DataResponse<String>) -> Unit
) : BaseResponseCallback<DataResponse<String>>(onFailure, null) {
    /**
     * data inside the reply may still be null; onSuccess has to check it.
     */
    override fun onBody(body: DataResponse<String>) = onSuccess(body)
}

class FollowResponseCallback(
    onFailure: (message: String) -> Unit, private val repository: UserRepository, private val toFollow: Boolean,
    private val content: Content, private val userWithContentIdRequest: UserWithContentIdRequest,
    private val onSuccess: (isSuccessful: Boolean) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<MessageResponse>(onFailure, repository, onResponseError) {
    override fun onBody(body: MessageResponse) {
        // Any stored entry with the requested id is dropped first, so repeats leave one copy. For
        // example, with [a, b] stored, follow b gives [a, b], follow c gives [a, b, c] and
        // unfollow a gives [b]. No stored list counts as an empty one.
        val others = repository.getFollowedContents()?.filter { it.id != userWithContentIdRequest.contentId } ?: emptyList()
        repository.sharedPreferencesManager.putFollowedContents(if (toFollow) others + content else others)
        onSuccess(true)
    }
}

class FollowedContentsResponseCallback(
    onFailure: (message: String) -> Unit, private val repository: UserRepository,
    private val onSuccess: (followedContents: List<Content>) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<BaseResponse<List<Content>>>(onFailure, repository, onResponseError) {
    override fun onBody(body: BaseResponse<List<Content>>) {
        // A null result stores an empty list, which replaces whatever was cached.
        val contents = body.result ?: emptyList()
        repository.sharedPreferencesManager.putFollowedContents(contents)
        onSuccess(contents)
    }
}

class SaveVideoResponseCallback(
    onFailure: (message: String) -> Unit, private val repository: UserRepository, private val toSave: Boolean,
    private val video: Video, private val userWithContentIdRequest: UserWithContentIdRequest,
    private val onSuccess: (isSuccessful: Boolean) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<MessageResponse>(onFailure, repository, onResponseError) {
    override fun onBody(body: MessageResponse) {
        // Same rebuild as following: the id is removed, and video is appended when saving.
        val others = repository.getSavedVideos()?.filter { it.id != userWithContentIdRequest.contentId } ?: emptyList()
        repository.sharedPreferencesManager.putSavedVideos(if (toSave) others + video else others)
        onSuccess(true)
    }
}

class SavedVideosResponseCallback(
    onFailure: (message: String) -> Unit, private val repository: UserRepository,
    private val onSuccess: (savedVideos: List<Video>) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<BaseResponse<List<Video>>>(onFailure, repository, onResponseError) {
    override fun onBody(body: BaseResponse<List<Video>>) {
        // As with followed contents, the server's list replaces the stored one as a whole.
        val videos = body.result ?: emptyList()
        repository.sharedPreferencesManager.putSavedVideos(videos)
        onSuccess(videos)
    }
}

class NotificationsResponseCallback(
    onFailure: (message: String) -> Unit, repository: UserRepository,
    private val onSuccess: (notifications: List<Notification>) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<BaseResponse<List<Notification>>>(onFailure, repository, onResponseError) {
    /**
     * Passed on without caching; a null result arrives as an empty list.
     */
    override fun onBody(body: BaseResponse<List<Notification>>) = onSuccess(body.result ?: emptyList())
}

class NotificationReadResponseCallback(
    onFailure: (message: String) -> Unit, repository: UserRepository,
    private val onSuccess: (isSuccessful: Boolean) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<MessageResponse>(onFailure, repository, onResponseError) {
    /**
     * Any 2xx reply with a parsed body reports true; there is no false path here.
     */
    override fun onBody(body: MessageResponse) = onSuccess(true)
}

class UserRemainingResponseCallback(
    onFailure: (message: String) -> Unit, repository: UserRepository,
    private val onSuccess: (userRemainingTime: String) -> Unit, onResponseError: (message: String) -> Unit
) : BaseResponseCallback<BaseResponse<String>>(onFailure, repository, onResponseError) {
    /**
     * A null result is passed on as an empty string.
     */
    override fun onBody(body: BaseResponse<String>) = onSuccess(body.result ?: "")
}
