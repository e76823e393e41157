/*
 * Stand-in for the stickyheaders library (com.brandongogetap.stickyheaders), which is not served,
 * with only the members the project calls: a vertical LinearLayoutManager that keeps the header of
 * the first visible row drawn on top of the list, pushed up by the next header as it arrives.
 * Headers are the items of headerHandler.getAdapterData() that are StickyHeader.
 */
package com.brandongogetap.stickyheaders

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

open class StickyLayoutManager(context: Context?, private val headerHandler: StickyHeaderHandler) :
    LinearLayoutManager(context) {

    private val headerDecoration = HeaderDecoration()

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.addItemDecoration(headerDecoration)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeItemDecoration(headerDecoration)
        super.onDetachedFromWindow(view, recycler)
    }

    private fun isHeader(position: Int): Boolean = headerHandler.getAdapterData().getOrNull(position) is StickyHeader

    private inner class HeaderDecoration : RecyclerView.ItemDecoration() {
        private val holders = mutableMapOf<Int, RecyclerView.ViewHolder>()

        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            @Suppress("UNCHECKED_CAST")
            val adapter = parent.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return
            val first = parent.getChildAt(0) ?: return
            val firstPosition = parent.getChildAdapterPosition(first)
            if (firstPosition == RecyclerView.NO_POSITION) return
            val headerPosition = (firstPosition downTo 0).firstOrNull { isHeader(it) } ?: return

            val type = adapter.getItemViewType(headerPosition)
            val holder = holders.getOrPut(type) { adapter.createViewHolder(parent, type) }
            // Bound on every draw: the item at a position changes when the list's data does.
            adapter.onBindViewHolder(holder, headerPosition)
            val header = holder.itemView
            val width = parent.width - parent.paddingLeft - parent.paddingRight
            header.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            header.layout(0, 0, header.measuredWidth, header.measuredHeight)

            // The next header, once it reaches the bottom of this one, pushes it up and out.
            var offset = 0
            for (i in 1 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position > headerPosition && isHeader(position)) {
                    offset = minOf(0, child.top - header.measuredHeight)
                    break
                }
            }
            canvas.save()
            canvas.translate(parent.paddingLeft.toFloat(), (parent.paddingTop + offset).toFloat())
            header.draw(canvas)
            canvas.restore()
        }
    }
}
