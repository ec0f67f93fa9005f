/*
 * Carries the one required Actor argument for the actor screen and moves it into and out of a
 * Bundle or a SavedStateHandle under the key "actor". Both writers store the value as Parcelable
 * if Actor implements it, otherwise as Serializable, and throw if it implements neither. Both
 * readers check, in order, that the key is present, that Actor is one of those two types, and that
 * the stored value is non-null. A writer and a reader only work together because they share the
 * same literal key.
 */
package selsano.view.ui.actor.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import selsano.view.data.model.internal.actor.Actor

data class ActorFragmentArgs(
    val actor: Actor
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested before Serializable, so an Actor that implements both is always
        // written with putParcelable.
        if (Parcelable::class.java.isAssignableFrom(Actor::class.java)) {
            result.putParcelable("actor", this.actor as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Actor::class.java)) {
            result.putSerializable("actor", this.actor as Serializable)
        } else {
            // The test looks at the class, not the instance, so for a given Actor type every call
            // takes the same branch; this one is reached only if Actor implements neither
            // interface.
            throw UnsupportedOperationException(Actor::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    /**
     * Uses the same type tests and key as toBundle, so fromSavedStateHandle can read the result
     * back.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(Actor::class.java)) {
            result.set("actor", this.actor as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Actor::class.java)) {
            result.set("actor", this.actor as Serializable)
        } else {
            throw UnsupportedOperationException(Actor::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ActorFragmentArgs {
            // The bundle needs this class's loader so that get can rebuild an Actor that was
            // stored as Parcelable or Serializable.
            bundle.classLoader = ActorFragmentArgs::class.java.classLoader
            val __actor : Actor?
            if (bundle.containsKey("actor")) {
                if (Parcelable::class.java.isAssignableFrom(Actor::class.java) ||
                    Serializable::class.java.isAssignableFrom(Actor::class.java)) {
                    // The cast is to a nullable type, so a key stored with a null value gets
                    // through the cast and is rejected by the null check below.
                    __actor = bundle.get("actor") as Actor?
                    if (__actor == null) {
                        throw IllegalArgumentException("Argument \"actor\" is marked as non-null " +
                                "but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(Actor::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // An absent key is an error rather than a default, because the constructor
                // requires a non-null Actor.
                throw IllegalArgumentException("Required argument \"actor\" is missing and does " +
                        "not have an android:defaultValue")
            }
            return ActorFragmentArgs(__actor)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ActorFragmentArgs {
            val __actor : Actor?
            if (savedStateHandle.contains("actor")) {
                if (Parcelable::class.java.isAssignableFrom(Actor::class.java) ||
                        Serializable::class.java.isAssignableFrom(Actor::class.java)) {
                    // The type argument is inferred from __actor's declared type Actor?; unlike
                    // fromBundle, no class loader is set first.
                    __actor = savedStateHandle.get("actor")
                    if (__actor == null) {
                        throw IllegalArgumentException("Argument \"actor\" is marked as non-null " +
                                "but was passed a null value")
                    }
                } else {
                    throw UnsupportedOperationException(Actor::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"actor\" is missing and does " +
                        "not have an android:defaultValue")
            }
            return ActorFragmentArgs(__actor)
        }
    }
}
