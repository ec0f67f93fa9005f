/*
 * Robolectric tests that run UserRepository against a local SelsaNoApiStub server. Before each
 * test builds the repository, the server's two base URLs are written into SelsaNoRestApiManager
 * and VoltranApiManager. Every asynchronous job goes through call, which gives the job an error
 * callback and a success callback. Each callback pushes a tagged pair into a queue, and call waits
 * for the first pair, so a test asserts on ("ok", value), ("error", message) or null when nothing
 * answers. Most tests start with signUp so that a logged-in user is stored, then check both the
 * callback results and the lists the repository keeps locally.
 */
package selsano.view.data.repository

import android.os.Looper
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selsano.view.data.local.SharedPreferencesManager
import selsano.view.data.model.internal.common.Content
import selsano.view.data.model.internal.common.Video
import selsano.view.data.model.internal.user.User
import selsano.view.data.model.request.user.*
import selsano.view.data.model.response.common.DataResponse
import selsano.view.data.remote.rest.SelsaNoRestApiManager
import selsano.view.data.remote.rest.VoltranApiManager
import selsano.view.stub.SelsaNoApiStub
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    
    /**
     * Started when the instance is built. JUnit builds a new instance for each test, so every test
     * gets its own server, which tearDown shuts down.
     */
    private val stub = SelsaNoApiStub().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var repository: UserRepository
    private val email = "ada@example.com"
    
    @Before
    fun setUp() {
        // Both managers must point at the server before newInstance runs. One test later repoints
        // VoltranApiManager to show which server getUserInfo reaches.
        SelsaNoRestApiManager.baseUrl = stub.selsaNoUrl
        VoltranApiManager.baseUrl = stub.voltranUrl
        repository = UserRepository.newInstance(app)
    }
    
    @After
    fun tearDown() = stub.shutdown()
    
    /** Starts a job and waits for OkHttp's thread: "ok" to onSuccess's value or "error" to onError's message. */
    private fun call(seconds: Long = 10, start: (onError: (String) -> Unit, ok: (Any?) -> Unit) -> Unit): Pair<String, Any?>? {
        // The queue has room for two pairs, so add does not throw if a job calls both callbacks.
        // poll still returns only the first pair.
        val result = ArrayBlockingQueue<Pair<String, Any?>>(2)
        start({ result.add("error" to it) }, { result.add("ok" to it) })
        // Null after the timeout means no callback fired. Tests pass 1 second where they expect
        // none.
        return result.poll(seconds, TimeUnit.SECONDS)
    }
    
    /**
     * register's success callback carries no value, so it reports Unit. The registered user is
     * then stored as logged in, which accountJobs checks next.
     */
    private fun signUp() = assertEquals("ok" to Unit, call { e, ok -> repository.register(RegisterRequest(email, "pw", "Ada"), e) { ok(Unit) } })
    
    @Test
    fun accountJobs() {
        signUp()
        assertEquals(email, repository.getLoggedInUser()?.email)
        val user = call { e, ok -> repository.login(LoginRequest(email, "pw"), e, ok) }!!.second as User
        assertEquals(user, repository.getLoggedInUser())
        assertEquals("ok" to true, call { e, ok -> repository.editProfile(true, EditProfileRequest(email, "Ada L."), e, ok) })
        repository.saveProfileImage("/img/ada.jpg")
        assertEquals("ok" to true, call { e, ok -> repository.getNewToken(EditProfileRequest(email, null), e, ok) })
        // getNewToken must replace the stored token, so the stored user is compared with the
        // login's tokens copied back in. Every other field must show the edited name, the contact
        // permission and the image path.
        val stored = repository.getLoggedInUser()!!
        assertNotEquals(user.providerToken, stored.providerToken)
        assertEquals(user.copy(name = "Ada L.", contactPermission = true, profileImagePath = "/img/ada.jpg"),
            stored.copy(providerToken = user.providerToken, providerRefreshToken = user.providerRefreshToken))
        assertEquals("ok" to true, call { e, ok -> repository.getUserInfo(e, ok) })
        // Whatever is put in the server's contracts map is what getContracts must return, wrapped
        // in DataResponse.
        stub.contracts["terms"] = "Terms v3"
        assertEquals("ok" to DataResponse("Terms v3"), call { e, ok -> repository.getContracts("terms", e, ok) })
        assertEquals("ok" to Unit, call { e, ok -> repository.forgotPassword(ForgotPasswordRequest(email), e) { ok(Unit) } })
        assertEquals("ok" to Unit, call { e, ok -> repository.deleteAccount(DeleteAccountRequest(email, "pw"), e) { ok(Unit) } })
        // logOut and, further down, logoutUser each leave no stored user. facebookLogin in between
        // stores the user it returns.
        repository.logOut()
        assertNull(repository.getLoggedInUser())
        val bo = call { e, ok -> repository.facebookLogin(FaceLoginRequest("bo@example.com", "fb-token"), e, ok) }!!.second
        assertEquals(bo, repository.getLoggedInUser())
        repository.logoutUser()
        assertNull(repository.getLoggedInUser())
    }
    
    @Test
    fun followKeepsStoredList() {
        signUp()
        val follow = { id: String, on: Boolean -> call { e, ok -> repository.follow(UserWithContentIdRequest(email, id), Content(id), on, e, ok) } }
        // c2 is followed twice, yet after c1 is unfollowed the stored list must hold c2 only once.
        listOf("c1", "c2", "c2").forEach { assertEquals("ok" to true, follow(it, true)) }
        assertEquals("ok" to true, follow("c1", false))
        assertEquals(listOf("c2"), repository.getFollowedContents()?.map { it.id })
        assertFalse(repository.isContentFollowed("c1"))
        assertTrue(repository.isContentFollowed("c2"))
        // The API list replaces the stored one, so the stored c2 now carries isFollowed = true.
        assertEquals("ok" to listOf(Content("c2", isFollowed = true)), call { e, ok -> repository.getFollowedContentsFromApi(email, e, ok) })
        assertEquals(listOf(Content("c2", isFollowed = true)), repository.getFollowedContents())
    }
    
    @Test
    fun saveKeepsStoredList() {
        signUp()
        val save = { id: String, on: Boolean -> call { e, ok -> repository.saveVideo(UserWithContentIdRequest(email, id), Video(id), on, e, ok) } }
        // As with follows, a duplicate save of v2 is stored once, and unsaving v1 removes it.
        listOf("v1", "v2", "v2").forEach { assertEquals("ok" to true, save(it, true)) }
        assertEquals("ok" to true, save("v1", false))
        assertEquals(listOf(Video("v2")), repository.getSavedVideos())
        assertFalse(repository.isVideoSaved("v1"))
        assertEquals("ok" to listOf(Video("v2")), call { e, ok -> repository.getSavedVideosFromApi(email, e, ok) })
        assertTrue(repository.isVideoSaved("v2"))
    }
    
    @Test
    fun notificationsAndReadState() {
        signUp()
        // The listing below shows these notifications numbered 1 and 2. Marking 2 read leaves 1
        // unread, and the unknown id 9 reaches onError with the server's message.
        stub.notify(email, "one")
        stub.notify(email, "two")
        val read = { id: String -> call { e, ok -> repository.sendNotificationReadStatus(NotificationRequest(email, id), e, ok) } }
        assertEquals("ok" to true, read("2"))
        assertEquals("error" to "No such notification", read("9"))
        val list = call { e, ok -> repository.getNotifications(email, e, ok) }!!.second as List<*>
        assertEquals("[Notification(id=1, text=one, isRead=false), Notification(id=2, text=two, isRead=true)]", list.toString())
    }
    
    @Test
    fun remainingVideoRemoval() {
        signUp()
        stub.watch(email, "v1", "00:05:00")
        val remove = { call { e, ok -> repository.removeUserRemainingVideo(UserRemainingRemoveRequest(email, "v1"), e, ok) } }
        // Removing returns the remaining time recorded by watch. A second removal of the same
        // video is an error.
        assertEquals("ok" to "00:05:00", remove())
        assertEquals("error" to "No such video", remove())
    }
    
    @Test
    fun visitedContents() {
        // c1, visited twice, is kept once, in first-visit order. After removal the getter gives
        // null, not an empty list.
        listOf("c1", "c2", "c1").forEach { repository.putVisitedContent(Content(it)) }
        assertEquals(listOf(Content("c1"), Content("c2")), repository.getVisitedContents())
        repository.removeVisitedContents()
        assertNull(repository.getVisitedContents())
    }
    
    @Test
    fun userInfoErrorsAndNoTokenNoRequest() {
        signUp()
        val old = repository.getLoggedInUser()!!
        // Logging in again is expected to make the server issue new tokens. Restoring the
        // signed-up user therefore leaves a stale token, which gets 401.
        call { e, ok -> repository.login(LoginRequest(email, "pw"), e, ok) }
        SharedPreferencesManager.newInstance(app).putLoggedInUser(old)
        assertEquals("error" to "401", call { e, ok -> repository.getUserInfo(e, ok) })
        // getUserInfo talks to the Voltran URL, so pointing that URL at the SelsaNo server gives
        // Not Found instead.
        VoltranApiManager.baseUrl = stub.selsaNoUrl
        assertEquals("error" to "Not Found", call { e, ok -> repository.getUserInfo(e, ok) })
        // The count is taken here to show that neither of the next two calls sends a request.
        val requests = stub.requestCount
        SharedPreferencesManager.newInstance(app).putLoggedInUser(User(email, null, null, null))
        // A user with only the email set has no token, so getUserInfo must neither call back nor
        // send a request. call(1) waits one second and gets null.
        assertNull(call(1) { e, ok -> repository.getUserInfo(e, ok) })
        repository.logOut()
        assertNull(call(1) { e, ok -> repository.getUserInfo(e, ok) })
        assertEquals(requests, stub.requestCount)
    }
    
    @Test
    fun failuresReachOnErrorAndErrorMessage() {
        signUp()
        // The main looper is idled before reading, so a value posted from the OkHttp thread has
        // been delivered.
        val errorMessage = { shadowOf(Looper.getMainLooper()).idle(); repository.errorMessage.value }
        assertEquals("error" to "Wrong email or password", call { e, ok -> repository.login(LoginRequest(email, "no"), e, ok) })
        assertEquals("Wrong email or password", errorMessage())
        // With the server down, follow fails on the network. The same message must reach onError
        // and errorMessage, and c1 must not be stored as followed.
        stub.shutdown()
        val failure = call { e, ok -> repository.follow(UserWithContentIdRequest(email, "c1"), Content("c1"), true, e, ok) }!!
        assertEquals("error", failure.first)
        assertEquals(failure.second, errorMessage())
        assertNull(repository.getFollowedContents())
    }
}
