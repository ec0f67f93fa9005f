/*
 * Notification with an id, optional text and a read flag; equality compares all three.
 */
package selsano.view.data.model.internal.profile

data class Notification(val id: String, val text: String?, val isRead: Boolean)
