/*
 * Holds the one required Content argument for the content detail screen and converts it to and
 * from a Bundle or a SavedStateHandle, always using the key "content". The write path chooses
 * Parcelable storage if Content implements it, falls back to Serializable, and throws
 * UnsupportedOperationException for any other type. The read path throws IllegalArgumentException
 * if the key is absent or maps to null, and throws UnsupportedOperationException if Content
 * implements neither interface. Code that builds these arguments and code that reads them must
 * both use these methods for the key and storage form to match.
 */
package selsano.view.ui.contentdetail.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import selsano.view.data.model.internal.common.Content

data class ContentDetailFragmentArgs(
    val content: Content
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // If Content implements both interfaces, the Parcelable branch wins because it is checked
        // first.
        if (Parcelable::class.java.isAssignableFrom(Content::class.java)) {
            result.putParcelable("content", this.content as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Content::class.java)) {
            result.putSerializable("content", this.content as Serializable)
        } else {
            // Reached only when Content implements neither interface; the type test uses the
            // class, so the outcome is the same on every call.
            throw UnsupportedOperationException(Content::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    /**
     * Stores the value in a fresh SavedStateHandle under the same key and with the same type rule
     * as toBundle.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(Content::class.java)) {
            result.set("content", this.content as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Content::class.java)) {
            result.set("content", this.content as Serializable)
        } else {
            throw UnsupportedOperationException(Content::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ContentDetailFragmentArgs {
            // Setting the loader before get matters because a bundle received from another
            // component may not otherwise find the Content class when it rebuilds the stored
            // value.
            bundle.classLoader = ContentDetailFragmentArgs::class.java.classLoader
            val __content : Content?
            if (bundle.containsKey("content")) {
                if (Parcelable::class.java.isAssignableFrom(Content::class.java) ||
                    Serializable::class.java.isAssignableFrom(Content::class.java)) {
                    // A key that is present but holds null passes this nullable cast, and the
                    // check below then turns it into an IllegalArgumentException.
                    __content = bundle.get("content") as Content?
                    if (__content == null) {
                        throw IllegalArgumentException("Argument \"content\" is marked as non-null "
                                + "but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(Content::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // There is no fallback value, so a missing key fails here instead of building args
                // with a null Content.
                throw IllegalArgumentException("Required argument \"content\" is missing and does "
                        + "not have an android:defaultValue")
            }
            return ContentDetailFragmentArgs(__content)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ContentDetailFragmentArgs {
            val __content : Content?
            if (savedStateHandle.contains("content")) {
                if (Parcelable::class.java.isAssignableFrom(Content::class.java) ||
                        Serializable::class.java.isAssignableFrom(Content::class.java)) {
                    // The value's type comes from __content's declaration as Content?; no class
                    // loader step is done on this path.
                    __content = savedStateHandle.get("content")
                    if (__content == null) {
                        throw IllegalArgumentException("Argument \"content\" is marked as non-null "
                                + "but was passed a null value")
                    }
                } else {
                    throw UnsupportedOperationException(Content::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"content\" is missing and does "
                        + "not have an android:defaultValue")
            }
            // By this point __content has been checked for null, so it can be passed to the
            // non-null constructor parameter.
            return ContentDetailFragmentArgs(__content)
        }
    }
}
