package selsano.view.data.model.internal.actor

import java.io.Serializable

/**
 * An actor; the actor screen's navigation argument, so it is Serializable.
 */
data class Actor(val id: String) : Serializable
