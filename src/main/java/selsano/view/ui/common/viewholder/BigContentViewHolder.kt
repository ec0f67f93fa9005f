/*
 * Binds one Content item to a list row showing its image, title, optional label, day and time, and
 * a follow button, and reports row clicks and follow clicks by adapter position. The click
 * listeners are attached once in init, while bind is called again for each item shown, so the
 * follow button is flipped locally on tap and then reset from content.isFollowed the next time the
 * row is bound.
 */
package selsano.view.ui.common.viewholder

import android.view.View
import android.view.ViewGroup
import selsano.view.R
import selsano.view.data.model.internal.common.Content
import selsano.view.ui.base.viewholder.BaseViewHolder
import selsano.view.util.helper.GlideApp
import kotlinx.android.synthetic.main.item_big_content.view.*

class BigContentViewHolder(
    parent: ViewGroup,
    private val imageIndex: Int,
    itemClickPositionCallback: ((position: Int) -> Unit),
    contentFollowClickCallback: ((position: Int) -> Unit)
) : BaseViewHolder(parent, R.layout.item_big_content) {

    init {
        itemView.setOnClickListener {
            itemClickPositionCallback.invoke(adapterPosition)
        }
        itemView.imgBtnFollow.setOnClickListener {
            // The button is toggled before the callback runs, so it gives feedback even if the
            // callback does not rebind the row.
            itemView.imgBtnFollow.isActivated = !itemView.imgBtnFollow.isActivated
            contentFollowClickCallback.invoke(adapterPosition)
        }
    }

    fun bind(content: Content) {
        val imageUrl = content.images?.let {
            // Example: with imageIndex 2, a list of three images gives index 2, and a list of two
            // falls back to index 0. An empty list gives null through getOrNull, and so does a
            // null images list.
            it.getOrNull(if (it.size > imageIndex) imageIndex else 0)
        }
        GlideApp.with(itemView).load(imageUrl).into(itemView.imgContent)
        itemView.tvTitle.text = content.title
        if (content.label.isNullOrEmpty()) {
            itemView.tvLabel.visibility = View.GONE
        } else {
            itemView.tvLabel.visibility = View.VISIBLE
            itemView.tvLabel.text = content.label
        }
        // A missing day or time becomes an empty string, so when both are null the text is a
        // single space.
        itemView.tvDate.text = "${content.day ?: ""} ${content.time ?: ""}"
        content.isFollowed?.let {
            itemView.imgBtnFollow.isActivated = it
            itemView.imgBtnFollow.isEnabled = true
        } ?: run {
            itemView.imgBtnFollow.isActivated = false
            itemView.imgBtnFollow.isEnabled = false
        }
    }
}
