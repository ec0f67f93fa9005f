package selsano.view.data.model.internal.common

import java.io.Serializable

/**
 * A content item of the catalogue. It is also the content detail screen's navigation argument,
 * so it is Serializable.
 */
data class Content(
    val id: String,
    val images: List<String>? = null,
    val title: String? = null,
    val label: String? = null,
    val day: String? = null,
    val time: String? = null,
    val isFollowed: Boolean? = null
) : Serializable
