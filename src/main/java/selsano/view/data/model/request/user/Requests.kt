/*
 * Request models, one data class per call. Every one carries the user's email except
 * RefreshTokenRequest, which pairs a token with its refresh token. Equality and copy cover every
 * constructor field.
 */
package selsano.view.data.model.request.user

data class RegisterRequest(val email: String, val password: String, val name: String?)

data class LoginRequest(val email: String, val password: String)

/** token: the access token the Facebook sign-in gave for this email. */
data class FaceLoginRequest(val email: String, val token: String)

data class ForgotPasswordRequest(val email: String)

data class DeleteAccountRequest(val email: String, val password: String)

data class EditProfileRequest(val email: String, val name: String?)

data class RefreshTokenRequest(val token: String, val refreshToken: String)

data class UserWithContentIdRequest(val email: String, val contentId: String)

data class NotificationRequest(val email: String, val notificationId: String)

data class UserRemainingRemoveRequest(val email: String, val videoId: String)
