/*
 * Shows a popup detail list for a selected object, with a toolbar title and a menu action. The
 * add*Table methods append rows to DetailAdapter, while addWikiCell fetches Wikipedia text on a
 * coroutine and later inserts a WikiItem at the row count taken when the request began.
 * getWikipediaSummary runs on the IO dispatcher and accepts an article only if its coordinates lie
 * within 1000 m of latitude/longitude. It then asks getWikipediaDetail for paragraphs and falls
 * back to the summary extract. title, coord and data survive recreation through the instance state
 * bundle and are the values handed to the native calls.
 */
package com.vallaza.ARYamaNavi

import org.jsoup.Jsoup
import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject

class DetailFragment : PopupFragment {
    private lateinit var adapter: DetailAdapter
    private var job: Job? = null
    var title: String? = ""
    /**
     * coord and data are never interpreted here: they are only stored, logged, saved and passed to
     * the native functions.
     */
    var coord: Long = 0
    var data: Long = 0
    var popupMenu: Boolean = false
    /**
     * Reference point for the distance check; unless setCoordinate runs first, distances are
     * measured from 0,0.
     */
    var latitude = 0.0
    var longitude = 0.0
    /**
     * Holds the mobile page URL of the last summary that passed the distance check; it stays null
     * until one does.
     */
    var link: String? = null
    init {
        DebugLog.logWarning("init")
    }

    /**
     * The framework recreates fragments through the no-argument constructor; title, coord and data
     * then come back in onCreate, and the other fields keep their defaults.
     */
    constructor() : super() {
        DebugLog.logWarning("const")
    }

    constructor(title: String?, coord: Long, data: Long, popupMenu: Boolean) : super() {
        this.title = title
        this.coord = coord
        this.data = data
        this.popupMenu = popupMenu

        DebugLog.logWarning("DetailFragment:$title")
        FirebaseCrashlytics.getInstance().log("DetailFragment:$title")
    }

    /**
     * requireActivity throws if the fragment is not attached, so the first read must happen while
     * attached; the value is package name, slash and versionName, plus a contact suffix.
     */
    val userAgent: String by lazy {
        val packageName = requireActivity().packageName
        "$packageName/${requireActivity().packageManager.getPackageInfo(packageName, 0).versionName} (https://app.example/; info@app.example)"
    }

    /**
     * Haversine great-circle distance in metres from degree inputs; for example, two points one
     * degree of latitude apart on one meridian give c ≈ 0.017453 and about 111195 m.
     */
    private fun calculateDistance(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double
    ): Double {
        val radius = 6371000.0 // メートル（平均的な地球半径）
        val lat1 = lat1 * Math.PI / 180
        val lat2 = lat2 * Math.PI / 180
        val lng1 = lng1 * Math.PI / 180
        val lng2 = lng2 * Math.PI / 180
        val a = sin((lat2 - lat1) / 2) * sin((lat2 - lat1) / 2) +
                cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2) * sin((lng2 - lng1) / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return radius * c
    }

    /**
     * Blocking call that runs on the caller's thread, which is the IO dispatcher in
     * getWikipediaSummary; the network read sits outside the try, so its exceptions reach the
     * caller's catch.
     */
    private fun getWikipediaDetail(title: String, callback: (String?) -> Unit) {
        val url = "https://${Locale.getDefault().language}.m.wikipedia.org/w/api.php?action=parse&prop=text&format=json&page=${URLEncoder.encode(title, "UTF-8")}"
        val httpUrlConnection = URL(url).openConnection() as HttpURLConnection
        httpUrlConnection.setRequestProperty("User-Agent",userAgent)
        val jsonString = httpUrlConnection.inputStream.bufferedReader().readText()
        httpUrlConnection.disconnect()

        try {
            val json = Json.parseToJsonElement(jsonString)
            val parse = json.jsonObject["parse"]?.jsonObject ?: run {
                callback(null)
                return
            }
            val text = parse["text"]?.jsonObject ?: run {
                callback(null)
                return
            }
            // A missing "*" field makes the html!! below throw, which the catch turns into
            // callback(null).
            val html = (text["*"] as? JsonPrimitive)?.content
            val section = Jsoup.parse(html!!).select("section > p")  // section直下のpを取得
            var excerpt = ""
            // Paragraphs are joined with blank lines and the loop stops once the total passes 200
            // characters, keeping that paragraph whole; with 150- and 120-character paragraphs the
            // result has 272 characters.
            for (elmt in section) {
                val text = elmt.text()
                if (text == "") {
                    continue
                }
                excerpt += text
                if (excerpt.length > 200) {
                    break
                }
                excerpt += "\n\n"
            }
            // Removes bracketed spans that end in digits, such as "[12]" or "[note 3]", while
            // "[a]" stays.
            val fixedExcerpt = excerpt.replace(Regex(pattern = "\\[[^\\]]*\\d+\\]"),
                replacement = ""
            )
            // No paragraph gives null, so the caller falls back to the summary.
            callback(fixedExcerpt.ifEmpty { null })
        } catch (e: Exception) {
            callback(null)
        }
    }

    /**
     * The title goes into the URL path unencoded, and the callback is invoked on the IO thread,
     * not the main thread.
     */
    private suspend fun getWikipediaSummary(title: String, callback: (String?) -> Unit) {
        val url = "https://${Locale.getDefault().language}.m.wikipedia.org/api/rest_v1/page/summary/$title"
        withContext(Dispatchers.IO) {
            try {
                val httpUrlConnection = URL(url).openConnection() as HttpURLConnection
                httpUrlConnection.setRequestProperty("User-Agent",userAgent)
                val jsonString =  httpUrlConnection.inputStream.bufferedReader().readText()
                httpUrlConnection.disconnect()

                val json = Json.parseToJsonElement(jsonString).jsonObject
                val resultTitle = (json["title"] as? JsonPrimitive)?.content
                val type = (json["description"] as? JsonPrimitive)?.content
                // A description matching the wikipediaSamePage pattern counts as no result, so
                // callback(null) is reached.
                val samePageRegex = resources.getString(R.string.wikipediaSamePage).toRegex()
                if (type != null && samePageRegex.matches(type)) {
                    DebugLog.logWarning("Same term:$type")
                } else if (resultTitle != null) {
                    // A title of "Not found." counts as no result and reaches callback(null).
                    if (resultTitle == "Not found.") {
                        DebugLog.logWarning("Not found")
                    } else {
                        val coordinate = json["coordinates"]?.jsonObject
                        val lat = (coordinate?.get("lat") as? JsonPrimitive)?.double
                        val lon = (coordinate?.get("lon") as? JsonPrimitive)?.double
                        // An article without both coordinates gets distance 0.0, so it always
                        // passes the 1000 m check.
                        val distance = if (lat != null && lon != null) calculateDistance(
                            lat,
                            lon,
                            latitude,
                            longitude
                        ) else 0.0
                        // For example, an article 1500 m from latitude/longitude is rejected and
                        // the callback receives null.
                        if (distance < 1000.0) {
                            val mobileLink = (json["content_urls"]?.jsonObject?.get("mobile")?.jsonObject
                                ?.get("page") as? JsonPrimitive)?.content
                            link = mobileLink
                            DebugLog.logWarning("wikidetail:$resultTitle")
                            getWikipediaDetail(resultTitle, fun(excerpt: String?) {
                                DebugLog.logWarning("wikidetail2:$title:$excerpt")
                                if (excerpt != null) {
                                    callback(excerpt)
                                } else {
                                    // The extract may also be missing, in which case the callback
                                    // receives null.
                                    val summary = (json["extract"] as? JsonPrimitive)?.content
                                    callback(summary)
                                }
                            })
                            // Returning skips the callback(null) below, so callback runs once on this path.
                            return@withContext
                        }
                    }
                }
            } catch (e: Throwable) {
                // IOExceptions are not reported; any other throwable is recorded, and callback(null)
                // still runs.
                if (e !is IOException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            callback(null)
        }
    }

    fun addControlTable() {
        // A null title is passed as an empty string; a spacer row always follows the control row.
        adapter.add(DetailItemYamaControl(this, title ?: "", latitude, longitude, popupMenu))
        adapter.add(SpaceItem())
    }

    fun addImageTable(image: String) {
        adapter.add(ImageItem(image))
    }

    fun addSingleTable(title: String, value: String) {
        adapter.add(SinglePairItem().apply { setPair(title, value) })
    }

    fun addSpaceTable() {
        adapter.add(SpaceItem())
    }

    /**
     * Each title is tried as a string resource name; when no resource has that name, getIdentifier
     * returns 0 and the raw title is shown instead.
     */
    fun addSplitTable(title1: String, value1: String, title2: String, value2: String) {
        val firstId =
            resources.getIdentifier(title1, "string", requireContext().packageName)
        val secondId =
            resources.getIdentifier(title2, "string", requireContext().packageName)
        val firstString = if (firstId != 0) getString(firstId) else {
            title1
        }
        val secondString = if (secondId != 0) getString(secondId) else {
            title2
        }
        adapter.add(TwoPairItem().apply {
            setFirstPair(firstString, value1)
            setSecondPair(secondString, value2)
        })
    }

    fun addWikiCell(wikiarray: Array<String>) {
        // The position is captured before launching, so the wiki row lands where the list ended at
        // call time even if more rows are appended while the request runs.
        val insertPosition = adapter.count
        lifecycleScope.launch {
            // The last array element is used as href for every attempt.
            addWikiCell(wikiarray, wikiarray.last(), insertPosition)
        }

    }

    /**
     * Each attempt looks up the first element. A null result retries with the first element dropped
     * until one element remains, so n entries allow at most n attempts. href stays the original
     * last element throughout.
     */
    private suspend fun addWikiCell(wikiArray: Array<String>, href: String,  insertPosition: Int) {
        DebugLog.logWarning("wikiurl:=============")
        for (url in wikiArray) {
            DebugLog.logWarning("wikiurl:$url")
        }
        var wikiUrl = wikiArray
        // Leading duplicates are collapsed, so ["A", "A", "B"] becomes ["A", "B"] and "A" is not
        // tried twice.
        while (wikiUrl.size > 1 && wikiUrl[0] == wikiUrl[1]) {
            wikiUrl = wikiUrl.drop(1).toTypedArray()
        }
        // Cuts everything from the first fullwidth slash, pipe, backslash or fullwidth opening
        // parenthesis, so "X（Y）" becomes "X".
        val removeLastKakko = wikiUrl.first().replace("[／|\\\\（].*".toRegex(),
            ""
        )
        // Spaces become underscores to form the page name for the REST path.
        val wiki = removeLastKakko.replace(" ".toRegex(), "_")
        getWikipediaSummary(wiki) { result ->
            if (result != null || wikiUrl.size <= 1) {
                DebugLog.logWarning("getWikipediaSummary:$result")
                // callback may run off the main thread, and ArrayAdapter changes must happen on it, hence
                // the post.
                Handler(Looper.getMainLooper()).post {
                    val item = WikiItem(this@DetailFragment).apply { setContent(result, href) }
                    adapter.insert(item, insertPosition)
                    adapter.notifyDataSetChanged()
                }
            } else {
                DebugLog.logWarning("wikiurl:=== retry ===")
                // Each retry is a new coroutine in lifecycleScope, so pending retries are
                // cancelled with the fragment's lifecycle.
                lifecycleScope.launch {
                    addWikiCell(wikiUrl.drop(1).toTypedArray(), href, insertPosition)
                }
            }
        }
    }

    fun setCoordinate(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved values override the constructor values only when the fragment is being recreated.
        savedInstanceState?.let {
            title = it.getString("title")
            coord = it.getLong("coord")
            data = it.getLong("data")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        Bundle().also { bundle ->
            bundle.putString("title", title)
            bundle.putLong("coord", coord)
            bundle.putLong("data", data)
            FirebaseAnalytics.getInstance(requireContext()).logEvent("DetailFragment",bundle)
        }
        // adapter is lateinit and created here, so the add*Table methods and addWikiCell must not
        // run before onCreateView.
        adapter = DetailAdapter(requireContext())

        // The native detail setup is skipped when isNewProcessCpp returns true.
        if (!isNewProcessCpp()) {
            setStarDetailCpp(coord, data)
        }

        val window = requireActivity().window
        // container must be non-null here, or the !! throws.
        WindowInsetsControllerCompat(window, container!!).show(WindowInsetsCompat.Type.systemBars())


        val root = inflater.inflate(R.layout.toolbar, container, false)
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar).apply {
            elevation = 4f
        }

        toolbar.apply {
            // The host activity must be an ARYamaNaviActivity, or this cast throws.
            val activity = requireActivity() as ARYamaNaviActivity
            activity.setSupportActionBar(this)
            activity.supportActionBar?.setDisplayShowTitleEnabled(false)
            val linearLayout = LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
            }
            TextView(activity).apply {
                text = this@DetailFragment.title
                textSize = 17.0f
                // The title colour is taken from the theme's textColor attribute.
                val typedValue = TypedValue()
                val theme = context.theme
                theme.resolveAttribute(
                    android.R.attr.textColor,
                    typedValue,
                    true
                )
                val textColor = typedValue.data
                setTextColor(textColor)
            }.also { tv ->
                linearLayout.addView(tv)
            }
            addView(linearLayout)
            setContentInsetsAbsolute(0, contentInsetStartWithNavigation)

            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                // Item id 1 is the only custom action; onMenuItemSelected below matches it by that
                // number.
                menu.add(Menu.NONE, 1,Menu.NONE,resources.getString(R.string.changeMongai)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    // Home pops one back-stack entry, while item 1 selects the object natively and
                    // then clears the whole back stack.
                    android.R.id.home -> parentFragmentManager.popBackStack()
                    1 -> {
                        selectObjectCpp(coord, data)
                        parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }

                    else -> {
                        return false
                    }
                }
                return true
            }

        }

        // The provider is tied to the view lifecycle and only active while the fragment is
        // resumed.
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED)


        toolbar.setOnTouchListener { view, event ->
            popupTouchListener(view, event)
        }

        return root

    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()  // coroutine中断
    }

    /**
     * These keys must match the ones read in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.let {
            it.putString("title", title)
            it.putLong("coord", coord)
            it.putLong("data", data)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.mongaiBackground))
        val listView = (view.findViewById<ListView>(R.id.detailList))
        listView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.mongaiListBackground))
        listView.divider = ColorDrawable(Color.GRAY)
        listView.dividerHeight = 1

        // Rows are added after this binding, so each later adapter change refreshes the visible
        // list.
        listView.adapter = adapter
        listView.setOnTouchListener { v, event ->
            popupTouchListener(v, event)
        }
        listView.setOnItemClickListener { parent, view, position, id ->
        }

        val skipButton = view.findViewById<Button>(R.id.skipButton)

        // ScrollButtonListener hides the button or sets its rotation, which the click handler
        // below reads as the scroll direction.
        listView.setOnScrollListener(ScrollButtonListener(listView, skipButton))
        skipButton.setOnClickListener {
            DebugLog.logDebug("skipButton pressed!")

            listView.post {
                // Rotation 180 means jump to the top; jumping to row 20 first leaves the smooth
                // scroll only about 20 rows to animate.
                if (skipButton.rotation == 180.0F) {
                    if (listView.firstVisiblePosition  > 20) {
                        listView.setSelection(20)
                    }
                    listView.smoothScrollToPosition(0)
                } else {
                    // With 100 rows and last visible row 10, the list jumps to row 80 and then
                    // scrolls smoothly to 99.
                    if (listView.lastVisiblePosition  < listView.count - 20) {
                        listView.setSelection(listView.count - 20)
                    }
                    listView.smoothScrollToPosition(listView.count - 1)
                }
            }
        }

    }

    private external fun setStarDetailCpp(coord: Long, data: Long)
    private external fun isNewProcessCpp(): Boolean
    external fun selectObjectCpp(coord: Long, data: Long)
    external fun isPhotoMode(): Boolean

    /**
     * Each DetailItem creates and binds its own view; view types come from the item, and their
     * count is the number of DetailItemType values, so ListView recycles a view only for an item
     * of the same type.
     */
    class DetailAdapter(context: Context) :
        ArrayAdapter<DetailItem?>(context, 0) {
        private val inflater = LayoutInflater.from(context)

        override fun getItem(position: Int): DetailItem? {
            return super.getItem(position)
        }

        override fun getItemViewType(position: Int): Int {
            // A null item is reported as type 0.
            return (getItem(position))?.getViewType() ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            // A recycled convertView is reused as is, which relies on getItemViewType matching the
            // item that created it.
            val view = convertView ?: item.createView(inflater, parent)
            item.bindView(view)
            return view
        }

        override fun getViewTypeCount(): Int {
            return DetailItem.DetailItemType.values().size
        }
    }
}
