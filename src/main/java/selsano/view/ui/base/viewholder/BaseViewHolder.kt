/*
 * Inflates layoutRes with the parent's context and layout params but leaves it unattached, since
 * RecyclerView attaches item views itself.
 */
package selsano.view.ui.base.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))
