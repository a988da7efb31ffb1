/*
 * Builds the rows of a detail list. Each row class reports a type code, creates a bare view in
 * createView, and fills a view in bindView by casting it to the class its createView made. Image
 * rows load an asset bitmap. Pair rows show label/value texts in equal-width columns. Wiki rows
 * show an excerpt and open fragment.link when tapped.
 */
package com.vallaza.ARYamaNavi

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of the detail list. getType() is the row's DetailItemType ordinal and doubles as its view
 * type; createView builds the row, bindView fills it.
 */
abstract class DetailItem {
    /**
     * The ordinals are the type codes, so reordering these constants changes every row's view
     * type.
     */
    enum class DetailItemType { Space, Image, SinglePair, TwoPair, Wiki, YamaControl }

    abstract fun getType(): Int
    fun getViewType() = getType()
    abstract fun createView(inflater: LayoutInflater, parent: ViewGroup): View
    /**
     * view is whatever createView returned for the same type, and each bindView relies on that
     * when it casts.
     */
    abstract fun bindView(view: View?)
}

/** Blank spacer, 16 dp high. */
class SpaceItem : DetailItem() {
    override fun getType() = DetailItemType.Space.ordinal
    override fun createView(inflater: LayoutInflater, parent: ViewGroup) = View(parent.context).apply {
        // Converts 16 dp to pixels with the display density; for example, 16 × 2.0 gives 32 px on
        // a density-2 screen.
        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (16 * resources.displayMetrics.density).toInt())
    }
    override fun bindView(view: View?) {}
}

/** Picture from the assets, the @2x version first (as in the list). */
class ImageItem(private val image: String) : DetailItem() {
    override fun getType() = DetailItemType.Image.ordinal
    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View = ImageView(parent.context).apply { adjustViewBounds = true }
    override fun bindView(view: View?) {
        val assets = (view as ImageView).context.assets
        // Tries the @2x file first and falls back to the plain name. An open or decode failure
        // gives null for that name, and when both fail the image is set to null.
        view.setImageBitmap(listOf("$image@2x.png", "$image.png").firstNotNullOfOrNull {
            runCatching { assets.open(it).use(BitmapFactory::decodeStream) }.getOrNull()
        })
    }
}

/** Label/value pairs side by side in one row. */
open class PairItem(private val type: DetailItemType, pairs: Int) : DetailItem() {
    /**
     * Stores the pairs flat: pair k sits at indices 2k (title) and 2k+1 (value), so pairs = 2
     * gives four slots and four columns.
     */
    protected val texts = arrayOfNulls<String>(pairs * 2)
    override fun getType() = type.ordinal
    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View = LinearLayout(parent.context).apply {
        setPadding(32, 24, 32, 24)
        // A zero width with weight 1 splits the row evenly among the text views. The padding is in
        // raw pixels, not dp.
        repeat(texts.size) { addView(TextView(context), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    }
    override fun bindView(view: View?) {
        // Child i shows texts[i]. A slot never set is null and leaves that text view empty.
        texts.forEachIndexed { i, text -> ((view as ViewGroup).getChildAt(i) as TextView).text = text }
    }
}

class SinglePairItem : PairItem(DetailItemType.SinglePair, 1) {
    fun setPair(title: String, value: String) { texts[0] = title; texts[1] = value }
}

class TwoPairItem : PairItem(DetailItemType.TwoPair, 2) {
    fun setFirstPair(title: String, value: String) { texts[0] = title; texts[1] = value }
    fun setSecondPair(title: String, value: String) { texts[2] = title; texts[3] = value }
}

/**
 * Wikipedia excerpt (null: none found). A tap opens the article found (fragment.link), if any.
 */
class WikiItem(private val fragment: DetailFragment) : DetailItem() {
    private var text: String? = null

    fun setContent(text: String?, href: String) {
        this.text = text
    }

    override fun getType() = DetailItemType.Wiki.ordinal
    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View = TextView(parent.context).apply { setPadding(32, 24, 32, 24) }
    override fun bindView(view: View?) {
        (view as TextView).text = listOfNotNull(text, "Wikipedia").joinToString("\n\n")
        view.setOnClickListener {
            // The link is read at tap time rather than bind time, so a link set after binding
            // still opens. A null link makes the tap do nothing.
            fragment.link?.let { fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
    }
}
