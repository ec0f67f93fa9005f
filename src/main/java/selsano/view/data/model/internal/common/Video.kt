/*
 * Data class keyed by id; SharedPreferencesManager stores lists of it as JSON.
 */
package selsano.view.data.model.internal.common

data class Video(val id: String)
