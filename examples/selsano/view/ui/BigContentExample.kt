/*
 * Checks BigContentViewHolder binding and clicks inside a Robolectric RecyclerView, then
 * round-trips two navigation argument classes. The adapter builds holders with 1 as the second
 * argument and two click callbacks that print the position they receive, and it binds contents by
 * position. Measuring and laying out at a fixed size makes the RecyclerView create and bind the
 * holders, so each can be fetched by adapter position. For each item it prints the bound fields
 * and the image request, then clicks the item and, if enabled, the follow button. The argument
 * classes are sent through a parceled Bundle and through a SavedStateHandle.
 */
package selsano.view.ui

import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_big_content.view.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import selsano.view.data.model.internal.actor.Actor
import selsano.view.data.model.internal.common.Content
import selsano.view.ui.actor.fragment.ActorFragmentArgs
import selsano.view.ui.common.viewholder.BigContentViewHolder
import selsano.view.ui.contentdetail.fragment.ContentDetailFragmentArgs

/**
 * Binds two contents in a RecyclerView, clicks them, and round-trips the navigation arguments.
 */
@RunWith(RobolectricTestRunner::class)
class BigContentExample {

    @Test
    fun run() {
        // The second content passes null in the three nullable positions the first fills, so the
        // printout shows how bind treats missing values.
        val contents = listOf(
            Content("c1", listOf("file:///img/c1-0.jpg", "file:///img/c1-1.jpg"), "First", "NEW", "Mon", "20:00", true),
            Content("c2", listOf("file:///img/c2-0.jpg"), "Second", null, "Tue", null, null)
        )
        val recyclerView = RecyclerView(RuntimeEnvironment.getApplication())
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = object : RecyclerView.Adapter<BigContentViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BigContentViewHolder(parent, 1,
                { println("item clicked at $it") }, { println("follow clicked at $it") })
            override fun onBindViewHolder(holder: BigContentViewHolder, position: Int) = holder.bind(contents[position])
            override fun getItemCount() = contents.size
        }
        // Without measure and layout the RecyclerView binds no holders,
        // findViewHolderForAdapterPosition returns null, and the !! below throws.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1080, 4000)
        for (i in contents.indices) {
            // The !! requires that layout produced a holder for every position in contents.
            val view = recyclerView.findViewHolderForAdapterPosition(i)!!.itemView
            // Glide loads nothing here; its request on the image view names the chosen image.
            val request = view.imgContent.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
            println("[$i] title=${view.tvTitle.text} labelVisible=${view.tvLabel.visibility == View.VISIBLE} " +
                    "label=${view.tvLabel.text} date='${view.tvDate.text}' image=$request")
            // A click on the item view goes to the first callback passed to the holder.
            view.performClick()
            // A disabled button takes no taps.
            if (view.imgBtnFollow.isEnabled) view.imgBtnFollow.performClick()
            // Printed after the clicks, so any change the follow click made to enabled or
            // activated state shows.
            println("[$i] follow enabled=${view.imgBtnFollow.isEnabled} activated=${view.imgBtnFollow.isActivated}")
        }
        val contentArgs = ContentDetailFragmentArgs(contents[0])
        // The Bundle is parceled and read back before fromBundle, so the Content inside is rebuilt
        // through its Parcelable path and not handed over as the same object.
        println("bundle: " + ContentDetailFragmentArgs.fromBundle(parcelled(contentArgs.toBundle())))
        println("handle: " + ContentDetailFragmentArgs.fromSavedStateHandle(contentArgs.toSavedStateHandle()))
        val actorArgs = ActorFragmentArgs(Actor("a1"))
        println("bundle: " + ActorFragmentArgs.fromBundle(parcelled(actorArgs.toBundle())))
        println("handle: " + ActorFragmentArgs.fromSavedStateHandle(actorArgs.toSavedStateHandle()))
    }

    // Writes the bundle to a Parcel and reads it back, as Android does across process death.
    private fun parcelled(bundle: Bundle): Bundle {
        // setDataPosition(0) rewinds to the start of the written data so readBundle can read it;
        // the parcel is recycled only after the read.
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundle)
        parcel.setDataPosition(0)
        return parcel.readBundle()!!.also { parcel.recycle() }
    }
}
