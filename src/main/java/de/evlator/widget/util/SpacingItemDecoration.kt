/*
 * Item decoration that adds spacing between RecyclerView items for linear and grid layout managers
 * in either orientation. getItemOffsets resolves the item's position and the spacing in pixels,
 * then hands off to a helper chosen by layout manager type and orientation. Each helper writes
 * only the edges it sets, so the first item or column keeps no leading gap. In grids, the spacing
 * across spans is divided among an item's sides using its span index and span end. Other layout
 * managers get no offsets.
 */
package de.evlator.widget.util

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.Dimension
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.evlator.widgets.R
import java.util.Locale

open class SpacingItemDecoration : RecyclerView.ItemDecoration {

    /**
     * A non-zero resource id wins over the matching pixel field. It is resolved through each
     * child's resources on every call, so it follows the current configuration.
     */
    private var mHorizontalRes: Int = 0
    private var mVerticalRes: Int = 0
    /**
     * Raw pixel spacing, used only when the matching resource id is 0; with both at 0 that axis
     * gets no gap.
     */
    private var mHorizontal: Int = 0
    private var mVertical: Int = 0

    protected constructor()

    /**
     * All arguments default to 0, so callers can name just the resource id or the pixel value per
     * axis.
     */
    constructor(horizontalRes: Int = 0, verticalRes: Int = 0, horizontal: Int = 0, vertical: Int = 0) : this() {
        mHorizontalRes = horizontalRes
        mVerticalRes = verticalRes
        mHorizontal = horizontal
        mVertical = vertical
    }

    /**
     * Only attributes present in attrs are visited, so a missing spacing attribute leaves its
     * field at 0. The styled array is recycled after reading.
     */
    private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : this() {
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.PitSpacing, defStyleAttr, defStyleRes)
        val indexCount = array.indexCount
        for (i in 0 until indexCount) {
            val index = array.getIndex(i)
            if (index == R.styleable.PitSpacing_android_horizontalSpacing) {
                mHorizontal = array.getDimensionPixelOffset(index, 0)
            } else if (index == R.styleable.PitSpacing_android_verticalSpacing) {
                mVertical = array.getDimensionPixelOffset(index, 0)
            }
        }
        array.recycle()
    }

    @Dimension
    private fun resolveHorizontal(child: View): Int {
        return if (mHorizontalRes != 0) child.resources.getDimensionPixelOffset(mHorizontalRes) else mHorizontal
    }

    @Dimension
    private fun resolveVertical(child: View): Int {
        return if (mVerticalRes != 0) child.resources.getDimensionPixelOffset(mVerticalRes) else mVertical
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (view.visibility == View.GONE) return
        val layoutManager = parent.layoutManager ?: return
        // When the adapter position is unavailable, the layout manager's position is tried; with
        // neither, the item gets no offset.
        var position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.getPosition(view)
            if (position == RecyclerView.NO_POSITION) return
        }

        // GridLayoutManager extends LinearLayoutManager, so it must be tested first or grids would
        // get plain list spacing. LinearLayout's orientation constants have the same values as the
        // layout managers' constants.
        if (layoutManager is GridLayoutManager) {
            when (layoutManager.orientation) {
                LinearLayout.HORIZONTAL -> {
                    setHorizontalGridOffsets(layoutManager, outRect, parent, position, resolveHorizontal(view), resolveVertical(view))
                    return
                }
                LinearLayout.VERTICAL -> {
                    setVerticalGridOffsets(layoutManager, outRect, parent, position, resolveHorizontal(view), resolveVertical(view))
                    return
                }
            }
        } else if (layoutManager is LinearLayoutManager) {
            when (layoutManager.orientation) {
                LinearLayout.HORIZONTAL -> {
                    setHorizontalOffsets(outRect, view, position, resolveHorizontal(view))
                    return
                }
                LinearLayout.VERTICAL -> {
                    setVerticalOffsets(outRect, position, resolveVertical(view))
                    return
                }
            }
        }
    }

    private companion object {
        /**
         * In a horizontal grid, spans are rows and items fill column by column. Every column after
         * the first gets the horizontal spacing on its leading side: left in LTR, right in RTL.
         * The vertical spacing is divided between rows.
         */
        private fun setHorizontalGridOffsets(layoutManager: GridLayoutManager, outRect: Rect, parent: RecyclerView, position: Int, horizontal: Int, vertical: Int) {
            val spanCount = layoutManager.spanCount

            // A single row is spaced like a horizontal list, using the parent's layout direction.
            if (spanCount == 1) {
                setHorizontalOffsets(outRect, parent, position, horizontal)
                return
            }

            if (spanCount > 1) {
                val spanSizeLookup = layoutManager.spanSizeLookup

                val spanIndex: Int
                val spanEnd: Int
                // A custom lookup supplies the span index, span size and group (column) index.
                // With the default lookup each item takes one span, so its row is position %
                // spanCount and it lies past the first column once position >= spanCount.
                if (spanSizeLookup !is GridLayoutManager.DefaultSpanSizeLookup) {
                    spanIndex = spanSizeLookup.getSpanIndex(position, spanCount)
                    spanEnd = spanIndex + spanSizeLookup.getSpanSize(position)

                    if (spanSizeLookup.getSpanGroupIndex(position, spanCount) > 0) {
                        when (parent.layoutDirection) {
                            ViewCompat.LAYOUT_DIRECTION_LTR -> outRect.left = horizontal
                            ViewCompat.LAYOUT_DIRECTION_RTL -> outRect.right = horizontal
                        }
                    }
                } else {
                    spanIndex = position % spanCount
                    spanEnd = spanIndex + 1
                    if (position >= spanCount) {
                        when (parent.layoutDirection) {
                            ViewCompat.LAYOUT_DIRECTION_LTR -> outRect.left = horizontal
                            ViewCompat.LAYOUT_DIRECTION_RTL -> outRect.right = horizontal
                        }
                    }
                }

                // Example: vertical 10 and spanCount 3 give gap = 20 / 3 = 6.
                var gap = (vertical * (spanCount - 1)) / spanCount
                if ((vertical * (spanCount - 1)) - (gap * spanCount) > position) ++gap

                // The first row gets the whole gap below, the last row above, and middle rows
                // split it. With gap 6 that is bottom 6, then top 3 and bottom 3, then top 6. An
                // item covering every row gets no vertical offset.
                if (spanIndex != 0) {
                    if (spanEnd == spanCount) {
                        outRect.top = gap
                    } else {
                        outRect.top = gap / 2
                        outRect.bottom = gap - outRect.top
                    }
                } else {
                    if (spanEnd < spanCount) {
                        outRect.bottom = gap
                    }
                }
            } else {
                if (position > 0) {
                    when (parent.layoutDirection) {
                        ViewCompat.LAYOUT_DIRECTION_LTR -> outRect.left = horizontal
                        ViewCompat.LAYOUT_DIRECTION_RTL -> outRect.right = horizontal
                    }
                }
            }
        }

        /**
         * In a vertical grid, spans are columns. Rows after the first get the vertical spacing on
         * top, and the horizontal spacing is divided across columns.
         */
        private fun setVerticalGridOffsets(layoutManager: GridLayoutManager, outRect: Rect, parent: RecyclerView, position: Int, horizontal: Int, vertical: Int) {
            val spanCount = layoutManager.spanCount

            if (spanCount == 1) {
                setVerticalOffsets(outRect, position, vertical)
                return
            }

            if (spanCount > 1) {
                val spanSizeLookup = layoutManager.spanSizeLookup

                val spanIndex: Int
                val spanEnd: Int
                if (spanSizeLookup !is GridLayoutManager.DefaultSpanSizeLookup) {
                    spanIndex = spanSizeLookup.getSpanIndex(position, spanCount)
                    spanEnd = spanIndex + spanSizeLookup.getSpanSize(position)

                    if (spanSizeLookup.getSpanGroupIndex(position, spanCount) > 0) {
                        outRect.top = vertical
                    }
                } else {
                    // The default lookup gives every item one span, so its column is position %
                    // spanCount and a new row starts every spanCount positions.
                    spanIndex = position % spanCount
                    spanEnd = spanIndex + 1
                    if (position >= spanCount) {
                        outRect.top = vertical
                    }
                }

                // Left and right come from the item's span boundaries, so one column's right edge
                // plus the next column's left edge add up to horizontal. Example: horizontal 10
                // and spanCount 3 give (0,7), (3,4) and (6,0), so 7+3 and 4+6 both make 10 and the
                // outer edges stay 0.
                val gap = (horizontal * (spanCount - 1)) / spanCount
                val left = (spanIndex * horizontal) / spanCount
                var right = horizontal - (spanEnd * horizontal) / spanCount
                if ((horizontal * (spanCount - 1)) - (gap * spanCount) > position) ++right

                // While the parent's direction is unresolved, the default locale decides it. RTL
                // swaps the two values.
                val ltr = if (parent.isLayoutDirectionResolved)
                    parent.layoutDirection
                else
                    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                when (ltr) {
                    ViewCompat.LAYOUT_DIRECTION_LTR -> {
                        outRect.left = left
                        outRect.right = right
                    }
                    ViewCompat.LAYOUT_DIRECTION_RTL -> {
                        outRect.left = right
                        outRect.right = left
                    }
                }
            } else {
                if (position > 0) {
                    outRect.top = vertical
                }
            }
        }

        /**
         * Every item except the first gets spacing on its leading side, based on the view's own
         * direction. Other direction values leave outRect unchanged.
         */
        private fun setHorizontalOffsets(outRect: Rect, view: View, position: Int, horizontal: Int) {
            if (position > 0) {
                when (view.layoutDirection) {
                    ViewCompat.LAYOUT_DIRECTION_LTR -> outRect.left = horizontal
                    ViewCompat.LAYOUT_DIRECTION_RTL -> outRect.right = horizontal
                }
            }
        }

        /**
         * Every item except the first gets the spacing above it.
         */
        private fun setVerticalOffsets(outRect: Rect, position: Int, vertical: Int) {
            if (position > 0) {
                outRect.top = vertical
            }
        }
    }
}
