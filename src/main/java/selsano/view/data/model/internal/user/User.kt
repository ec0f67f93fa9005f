package selsano.view.data.model.internal.user

/**
 * The signed-in user as the API returns it. profileImagePath and contactPermission are kept on the
 * device only.
 */
data class User(
    val email: String,
    val name: String?,
    val providerToken: String?,
    val providerRefreshToken: String?,
    var profileImagePath: String? = null,
    val contactPermission: Boolean? = null
)
