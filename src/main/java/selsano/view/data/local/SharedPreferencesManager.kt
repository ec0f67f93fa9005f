/*
 * Stores the signed-in user and the followed, saved and visited content lists under fixed keys.
 * Each getter returns null while its key is absent, for example after a remove call. Writes use
 * apply, so they are visible in memory at once and are written to disk later.
 */
package selsano.view.data.local

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import selsano.view.data.model.internal.common.Content
import selsano.view.data.model.internal.common.Video
import selsano.view.data.model.internal.user.User
import java.lang.reflect.Type

/**
 * Keeps each value as Gson JSON under its own key of one SharedPreferences file.
 */
class SharedPreferencesManager private constructor(application: Application) {
    
    private val preferences = application.getSharedPreferences("selsano_view", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    fun getLoggedInUser(): User? = get(LOGGED_IN_USER, User::class.java)
    
    fun putLoggedInUser(user: User) = put(LOGGED_IN_USER, user)
    
    fun removeLoggedInUser() = preferences.edit().remove(LOGGED_IN_USER).apply()
    
    /**
     * The anonymous TypeToken keeps the List element type that erasure would otherwise lose, so
     * Gson builds Content objects instead of maps.
     */
    fun getFollowedContents(): List<Content>? = get(FOLLOWED_CONTENTS, object : TypeToken<List<Content>>() {}.type)
    
    fun putFollowedContents(contents: List<Content>) = put(FOLLOWED_CONTENTS, contents)
    
    fun getSavedVideos(): List<Video>? = get(SAVED_VIDEOS, object : TypeToken<List<Video>>() {}.type)
    
    fun putSavedVideos(videos: List<Video>) = put(SAVED_VIDEOS, videos)
    
    fun getVisitedContents(): List<Content>? = get(VISITED_CONTENTS, object : TypeToken<List<Content>>() {}.type)
    
    /**
     * The latest visit comes first; a content visited again moves to the front.
     */
    fun putVisitedContent(content: Content) =
        put(VISITED_CONTENTS, listOf(content) + (getVisitedContents() ?: emptyList()).filter { it.id != content.id })
    
    fun removeVisitedContents() = preferences.edit().remove(VISITED_CONTENTS).apply()
    
    private fun <T> get(key: String, type: Type): T? = preferences.getString(key, null)?.let { gson.fromJson<T>(it, type) }
    
    private fun put(key: String, value: Any) = preferences.edit().putString(key, gson.toJson(value)).apply()
    
    companion object {
        private const val LOGGED_IN_USER = "logged_in_user"
        private const val FOLLOWED_CONTENTS = "followed_contents"
        private const val SAVED_VIDEOS = "saved_videos"
        private const val VISITED_CONTENTS = "visited_contents"
        
        // Each call makes a new manager, but every manager reads and writes the same named
        // preferences file.
        fun newInstance(application: Application) = SharedPreferencesManager(application)
    }
}
