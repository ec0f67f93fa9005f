/*
 * Reply that carries only a message text, which is null when the server leaves it out.
 */
package selsano.view.data.model.response

data class MessageResponse(val message: String?)
