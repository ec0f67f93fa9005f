/*
 * Drives UserRepository through one user session against a local API stub and prints each outcome.
 * The stub starts first, and both REST managers' base URLs point at it before the repository is
 * created. Each network job goes through call, which passes one printing callback as both the
 * success and the error handler and blocks until it fires. Between jobs the stub is seeded with
 * contracts, a notification and a watch entry, so the read that follows has data. Local lookups
 * and the stored user are printed right after the calls that change them.
 */
package selsano.view

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import selsano.view.data.model.internal.common.Content
import selsano.view.data.model.internal.common.Video
import selsano.view.data.model.request.user.*
import selsano.view.data.remote.rest.SelsaNoRestApiManager
import selsano.view.data.remote.rest.VoltranApiManager
import selsano.view.data.repository.UserRepository
import selsano.view.stub.SelsaNoApiStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs each UserRepository job once against the SelsaNo/Voltran stand-in and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class UserRepositoryExample {
    
    // Retrofit calls back on OkHttp's thread: wait for onError or onSuccess.
    private fun call(job: String, start: (done: (Any?) -> Unit) -> Unit) {
        // A count of one means the first callback, success or error, releases the wait; if neither
        // fires within 10 seconds the await returns and the next job starts with nothing printed
        // for this one.
        val latch = CountDownLatch(1)
        start { println("$job -> $it"); latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
    }
    
    @Test
    fun run() {
        val stub = SelsaNoApiStub().start()
        SelsaNoRestApiManager.baseUrl = stub.selsaNoUrl
        VoltranApiManager.baseUrl = stub.voltranUrl
        val repository = UserRepository.newInstance(RuntimeEnvironment.getApplication())
        val email = "ada@example.com"
        val content = Content("c1", title = "Evening News")
        
        // Register's success callback is given a lambda that calls done with a fixed text, so the
        // latch still opens.
        call("register") { repository.register(RegisterRequest(email, "secret", "Ada"), it) { it("registered") } }
        // The same done lambda is passed as both the error and the success handler, so either one
        // prints and opens the latch.
        call("login") { repository.login(LoginRequest(email, "secret"), it, it) }
        // The contract is seeded before the read so that getContracts has a "terms" entry to
        // return.
        stub.contracts["terms"] = "Terms of use, version 3"
        call("contracts") { repository.getContracts("terms", it, it) }
        call("follow") { repository.follow(UserWithContentIdRequest(email, content.id), content, true, it, it) }
        call("followed contents") { repository.getFollowedContentsFromApi(email, it, it) }
        // Printed right after the follow and followed-contents calls, so it shows the repository's
        // view once both have finished.
        println("isContentFollowed(c1) -> ${repository.isContentFollowed("c1")}")
        call("save") { repository.saveVideo(UserWithContentIdRequest(email, "v7"), Video("v7"), true, it, it) }
        call("saved videos") { repository.getSavedVideosFromApi(email, it, it) }
        println("isVideoSaved(v7) -> ${repository.isVideoSaved("v7")}")
        stub.notify(email, "New episode of Evening News")
        call("notifications") { repository.getNotifications(email, it, it) }
        call("notification read") { repository.sendNotificationReadStatus(NotificationRequest(email, "1"), it, it) }
        // Notifications are fetched before and after the read-status call, so the two prints can
        // be compared.
        call("notifications") { repository.getNotifications(email, it, it) }
        stub.watch(email, "v7", "00:12:30")
        call("remaining removed") { repository.removeUserRemainingVideo(UserRemainingRemoveRequest(email, "v7"), it, it) }
        repository.putVisitedContent(content)
        repository.putVisitedContent(Content("c2", title = "Morning Show"))
        // Both visited contents are printed before removeVisitedContents clears them.
        println("visited contents -> ${repository.getVisitedContents()}")
        repository.removeVisitedContents()
        val profile = EditProfileRequest(email, "Ada L.")
        call("edit profile") { repository.editProfile(true, profile, it, it) }
        println("stored user -> ${repository.getLoggedInUser()}")
        call("new token") { repository.getNewToken(profile, it, it) }
        // The stored user is printed before and after getNewToken, so the effect of the token call
        // shows.
        println("stored user -> ${repository.getLoggedInUser()}")
        call("user info") { repository.getUserInfo(it, it) }
        repository.logOut()
        // Printed after logOut to show what the repository keeps for the user once logged out.
        println("after logout -> ${repository.getLoggedInUser()}")
        stub.shutdown()
    }
}
