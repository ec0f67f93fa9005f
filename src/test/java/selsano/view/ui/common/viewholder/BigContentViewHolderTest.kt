/*
 * Robolectric tests for BigContentViewHolder. One checks that it fills its views from a Content
 * and that a second bind resets the label, date, follow button and image. The other checks that a
 * click on the follow button flips its activated state before the follow callback runs.
 */
package selsano.view.ui.common.viewholder

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_big_content.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import selsano.view.data.model.internal.common.Content

@RunWith(RobolectricTestRunner::class)
class BigContentViewHolderTest {
    private val parent = RecyclerView(RuntimeEnvironment.getApplication()).apply {
        layoutManager = LinearLayoutManager(context)
    }

    // Glide loads nothing under Robolectric; the request it leaves on the view names its model.
    private fun View.model() =
        imgContent.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().substringAfter("[model=")

    @Test
    fun bindShowsContentAndRebindsClean() {
        // The index 1 selects the second image, so the first bind shows b.
        val holder = BigContentViewHolder(parent, 1, {}, {})
        holder.bind(Content("1", listOf("a", "b"), "T", "NEW", "Mon", "20:00", true))
        with(holder.itemView) {
            // Day and time are joined with a space: Mon and 20:00 give Mon 20:00, and a null time
            // further down gives Tue with a trailing space.
            assertEquals(listOf(View.VISIBLE, "NEW", "Mon 20:00", true, true), listOf(tvLabel.visibility,
                tvLabel.text.toString(), tvDate.text.toString(), imgBtnFollow.isEnabled, imgBtnFollow.isActivated))
            assertEquals('b', model()[0])
        }
        // No label, index past the one image (first image), isFollowed null (off and disabled).
        holder.bind(Content("2", listOf("c"), "U", null, "Tue", null, null))
        with(holder.itemView) {
            assertEquals(listOf(View.GONE, "Tue ", false, false), listOf(tvLabel.visibility,
                tvDate.text.toString(), imgBtnFollow.isEnabled, imgBtnFollow.isActivated))
            assertEquals('c', model()[0])
        }
    }

    @Test
    fun followClickTogglesBeforeCallback() {
        val seen = mutableListOf<Boolean>()
        lateinit var holder: BigContentViewHolder
        // lateinit lets the callback read the holder's own button. Two clicks on a content that is
        // not followed must report true, then false.
        holder = BigContentViewHolder(parent, 0, {}, { seen += holder.itemView.imgBtnFollow.isActivated })
        holder.bind(Content("1", isFollowed = false))
        holder.itemView.imgBtnFollow.performClick()
        holder.itemView.imgBtnFollow.performClick()
        assertEquals(listOf(true, false), seen)
    }
}
