/*
 * Robolectric tests that ActorFragmentArgs and ContentDetailFragmentArgs come back equal after a
 * trip through a parcelled Bundle and through a SavedStateHandle. They also check that the
 * factories throw IllegalArgumentException for a missing key or for a key holding null.
 */
package selsano.view.ui

import android.os.Bundle
import android.os.Parcel
import androidx.lifecycle.SavedStateHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import selsano.view.data.model.internal.actor.Actor
import selsano.view.data.model.internal.common.Content
import selsano.view.ui.actor.fragment.ActorFragmentArgs
import selsano.view.ui.contentdetail.fragment.ContentDetailFragmentArgs

@RunWith(RobolectricTestRunner::class)
class NavArgsTest {
    /**
     * Writes the bundle into a Parcel and reads it back from position 0, so the arguments are
     * really serialized instead of the same objects being returned. The parcel is recycled once
     * read.
     */
    private fun parcelled(bundle: Bundle): Bundle {
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        parcel.setDataPosition(0)
        return parcel.readBundle()!!.also { parcel.recycle() }
    }

    @Test
    fun argsRoundTripThroughBundleAndHandle() {
        // Every Content field is set, so a field lost in either trip fails the equality check.
        val content = ContentDetailFragmentArgs(Content("c", listOf("x"), "T", "L", "Mon", "20:00", true))
        assertEquals(content, ContentDetailFragmentArgs.fromBundle(parcelled(content.toBundle())))
        assertEquals(content, ContentDetailFragmentArgs.fromSavedStateHandle(content.toSavedStateHandle()))
        val actor = ActorFragmentArgs(Actor("a"))
        assertEquals(actor, ActorFragmentArgs.fromBundle(parcelled(actor.toBundle())))
        assertEquals(actor, ActorFragmentArgs.fromSavedStateHandle(actor.toSavedStateHandle()))
    }

    @Test
    fun missingKeyAndNullValueAreRejected() {
        // Passes only if block throws IllegalArgumentException with a message that contains word.
        fun fails(word: String, block: () -> Any) = assertTrue(
            assertThrows(IllegalArgumentException::class.java) { block() }.message!!.contains(word))
        fails("missing") { ActorFragmentArgs.fromBundle(Bundle()) }
        // A key present with a null value must fail differently from an absent key, with a message
        // naming a null value.
        fails("null value") { ActorFragmentArgs.fromBundle(Bundle().apply { putSerializable("actor", null) }) }
        fails("missing") { ActorFragmentArgs.fromSavedStateHandle(SavedStateHandle()) }
        fails("null value") { ActorFragmentArgs.fromSavedStateHandle(SavedStateHandle(mapOf("actor" to null))) }
        fails("missing") { ContentDetailFragmentArgs.fromBundle(Bundle()) }
        fails("null value") { ContentDetailFragmentArgs.fromBundle(Bundle().apply { putSerializable("content", null) }) }
        fails("missing") { ContentDetailFragmentArgs.fromSavedStateHandle(SavedStateHandle()) }
        fails("null value") {
            ContentDetailFragmentArgs.fromSavedStateHandle(SavedStateHandle(mapOf("content" to null)))
        }
    }
}
