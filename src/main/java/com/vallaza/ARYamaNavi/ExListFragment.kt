/*
 * Shows a popup list of groups and child rows whose contents all live on the native side:
 * getTableCpp loads a table for coords and data, createSortedTableCpp or createFilteredTableCpp
 * rebuild it, and ListAdapter asks the native methods for counts, titles, colors, icons and
 * details each time a row is drawn. The table has to be fetched in onCreateView and sorted again
 * in onViewCreated before the adapter is attached. Tapping a row pushes a DetailFragment or a
 * nested ExListFragment into frameLayout2 on the back stack. When the stack changes,
 * backStackChanged rebuilds the table and refreshes the rows. The sort type, filter text and saved
 * scroll and expansion state sit in the companion, so every instance shares them and they outlive
 * each view.
 */
package com.vallaza.ARYamaNavi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.InputStream
import java.util.Arrays
import kotlin.math.min

class ExListFragment: PopupFragment {
    /**
     * Companion values are shared by every list instance, so a nested list opened later uses the
     * same sort, filter and restore map.
     */
    companion object {
        /**
         * Passed unchanged to createSortedTableCpp each time the table is rebuilt.
         */
        var sortType: Int = -1
        /**
         * Holds the last search query. onViewCreated puts it back into the search view and leaves
         * the view collapsed only when it is empty.
         */
        private var filterText: String = ""
        /**
         * Keyed by list title, null included. Each value holds "position" (first visible flat
         * position, Int) and "expand" (one Boolean per group). Two lists with the same title share
         * one entry.
         */
        private var restoreDic: MutableMap<String?, MutableMap<String, Any>> = mutableMapOf()
    }

    /**
     * Snapshot of the group count taken right after the adapter is attached. onDestroyView walks
     * this many groups when it saves the expansion flags.
     */
    var groupCount = 0
    private lateinit var adapter: ListAdapter
    var selectedRows = mutableMapOf<Int, Int>()
    var title: String? = null
    /**
     * Null marks the top-level list. It hides the search view, picks the localized toolbar label
     * and allows the automatic reopening done in onCreateView.
     */
    var coords: LongArray? = null
    /**
     * When true, onViewCreated scrolls to the row that getSelectedItemCpp and getSelectedChildCpp
     * report, and centres it.
     */
    var expand = false
    /**
     * Non-zero switches the popup to the fixed portrait and landscape geometry below. On first
     * creation it also opens a DetailFragment for this value.
     */
    private var coord: Long = 0
    /**
     * Passed to getTableCpp together with coords, and to the DetailFragment opened for coord.
     */
    private var data: Long = 0
    /**
     * Makes the first backStackChanged call a no-op. It also allows the automatic reopening in
     * onCreateView only while it is still true.
     */
    private var firstSelect = true

    /**
     * Declaration order matters, because getItemType picks a constant by the index the native side
     * returns.
     */
    enum class ItemType() {
        Label,
        Object,
        List,
        Top,
        Value
    }

    /**
     * Maps the native type code 0..4 to a constant by array index. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private fun getItemType(i: Int): ItemType {
        val types: Array<ItemType> = arrayOf(
            ItemType.Label,
            ItemType.Object,
            ItemType.List,
            ItemType.Top,
            ItemType.Value,
        )
        return types[getItemTypeCpp(i)]
    }

    /**
     * The fragment manager uses this constructor when it recreates the fragment. onCreate then
     * brings back title and coords from the saved bundle, while coord, data and expand keep their
     * defaults.
     */
    constructor(): super() {
        DebugLog.logWarning("init");
        DebugLog.logWarning("const")
    }

    constructor(title: String? = null, coords: LongArray? = null, expand: Boolean = false): super() {
        DebugLog.logWarning("init")
        this.title = title
        this.coords = coords
        this.expand = expand
    }

    /**
     * Opens around a single coord. coords is null here, so the table is fetched from data alone,
     * and expand is forced on so the selected row is scrolled into view.
     */
    constructor(title: String?, coord: Long, data: Long) : super() {
        DebugLog.logWarning("init")
        this.title = title
        this.coords = null
        this.expand = true
        this.coord = coord
        this.data = data
    }

    /**
     * Click handlers disable the list before they post a transaction, and this re-enables it.
     * Later calls reload the table with the current sort so rows changed by the pushed fragment
     * show up.
     */
    fun backStackChanged()
    {
        view?.findViewById<ExpandableListView>(R.id.expandableListView)?.apply {
            isEnabled = true
        }

        if(firstSelect)
        {
            firstSelect = false
            return
        }

        // Fetch, then sort, then notify: the adapter reads native rows directly, so it has to be
        // notified only after the table is rebuilt.
        getTableCpp(coords, data)
        createSortedTableCpp(sortType)
        adapter.notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val expList = v.findViewById<ExpandableListView>(R.id.expandableListView)
        // The default indicator is removed because bindGroup draws and rotates its own icon for
        // expandable rows.
        expList?.setGroupIndicator(null)
        expList?.overScrollMode = View.OVER_SCROLL_ALWAYS

        val searchView = v.findViewById<SearchView>(R.id.searchView)

        // Restores a filter typed in an earlier view of any list, since filterText lives in the
        // companion.
        if (filterText.length == 0)
            searchView.setIconifiedByDefault(true)
        else {
            searchView.setQuery(filterText, false)
            searchView.setIconifiedByDefault(false)
        }
        v.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
        expList.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        val tabLayout = v.findViewById<TabLayout>(R.id.tabLayout)
        // Horizontal touch position relative to the list width, set on ACTION_UP
        var touchX = 0.0f

        // Gaining focus reapplies the stored filter. Every group is expanded while a filter is set
        // and collapsed when it is empty, so matching children are visible at once.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus)
            {
                createFilteredTableCpp(filterText)
                val count = adapter.groupCount
                for(i in 0 until count) {
                    if (filterText != "") {
                        expList?.expandGroup(i)
                    } else {
                        expList?.collapseGroup(i)
                    }
                }
                adapter.notifyDataSetChanged()

                expList.invalidateViews()
                expList.refreshDrawableState()
            }
        }
        // Filtering runs on every keystroke. The table is cleared and the adapter notified before
        // the filtered table is built, then notified again with the new rows.
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String?): Boolean {
                if(query != null)
                {
                    clearTableCpp()
                    adapter.notifyDataSetChanged()

                    filterText = query
                    createFilteredTableCpp(filterText)
                    val count = adapter.groupCount
                    for(i in 0 until count) {
                        if (filterText != "") {
                            expList?.expandGroup(i)
                        } else {
                            expList?.collapseGroup(i)
                        }
                    }
                    adapter.notifyDataSetChanged()

                    expList.invalidateViews()
                    expList.refreshDrawableState()
                }
                return true
            }

            // Submitting only drops focus, because filtering already ran in onQueryTextChange.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()
                return true
            }
        })
        // The top-level list has no search. Its view is shrunk to 1 px and made invisible but
        // stays in the layout.
        if (this@ExListFragment.coords == null)
        {
            searchView.layoutParams.height = 1
            searchView.setVisibility(View.INVISIBLE)
        }
        tabLayout.layoutParams.height = 1
        tabLayout.setVisibility(View.INVISIBLE)

        val toolbar = v.findViewById<Toolbar>(R.id.toolbar).apply{
            elevation = 4.0f
        }

        // Needs the host activity to be ARYamaNaviActivity; any other host throws
        // ClassCastException here.
        val activity = requireActivity() as ARYamaNaviActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)

        val linearLayout = LinearLayout(activity).apply {
            layoutParams =  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
        }

        // Top-level lists show a localized fixed label. Nested lists show the title they were
        // opened with.
        val toolbarText = TextView(activity).apply {
            if (coords == null)
                text = requireActivity().resources.getString(R.string.localized_accessible_list_button_main_label)
            else {
                text = this@ExListFragment.title
            }
            textSize = 16.0f
        }
        linearLayout.addView(toolbarText)
        toolbar.addView(linearLayout)

        toolbar.setContentInsetsAbsolute(0, toolbar.getContentInsetStartWithNavigation());
        activity.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        // The up arrow pops whatever fragment is on top of this manager's back stack.
        toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Sorting happens before the adapter is created, so groupCount and the restore loop below
        // see the sorted order.
        createSortedTableCpp(ExListFragment.sortType)
        adapter = ListAdapter(requireContext())
        setAdapter(adapter)
        groupCount = adapter.groupCount
        // Restore the scroll position and expanded groups saved in onDestroyView
        val saved = restoreDic[title]
        // Defaults to 0, so with nothing saved the loop below selects group 0.
        var pos: Int = 0
        if (saved != null) {
            pos = saved["position"] as? Int ?: 0
        }

        // Walks flat positions: each group uses one row, and an expanded group also uses one row
        // per child. Example: position 2 with group 0 expanded and 3 children gives pos 1 after
        // the group row, which is under 3, so child (0,1) is selected. Position 4 with the same
        // group gives pos 0 at group 1, so group 1 is selected.
        var num = 0
        for(element in (saved?.get("expand") as List<*>? ?: listOf(false)))
        {
            if(pos == 0)
                expList.setSelectedGroup(num)
            pos--
            if(element == true)
            {
                expList.expandGroup(num)
                val childNum = getChildNumCpp(num)
                if(pos >= 0 && pos < childNum) {
                    expList.expandGroup(num)
                    expList.setSelectedChild(num, pos, false)
                }
                pos -= childNum
            }
            num++
        }

        // A negative child means the group row itself is selected. Out-of-range indexes skip the
        // scroll entirely.
        if (this.expand)
        {
            val group = getSelectedItemCpp()
            val child = getSelectedChildCpp()
            if(group >= 0 && group < getItemNumCpp() && child < getChildNumCpp(group))
            {
                if(child >= 0)
                    expList.expandGroup(group)
                val pos = if (child < 0) {
                    expList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                } else {
                    expList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
                }
                expList.setSelection(pos)
                // The listener removes itself so it runs once. The post then waits for the rows
                // laid out at the new selection before measuring them.
                expList.viewTreeObserver?.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        expList.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                        // Center the selected row in the area above the navigation bar
                        expList.post {
                            // The index is clamped to the last laid-out child. Example: list
                            // height 1000, bottom inset 100, row centre 700 gives scrollListBy(700
                            // - 450) = 250, which puts the row centre at 450.
                            val visiblePos = pos - expList.firstVisiblePosition
                            val row = expList.getChildAt(min(visiblePos, expList.childCount - 1))
                            val y = row.top + (row.height / 2)
                            expList.scrollListBy(y - (expList.height - this@ExListFragment.navigationBarInsets.bottom) / 2)
                        }
                    }
                })
            }
        }

        // onTouch passes on popupTouchListener's result. onTouchConsume always returns true, so
        // the root view consumes every touch it receives.
        val onTouch = { view: View?, motionEvent: MotionEvent? ->
            popupTouchListener(view!!, motionEvent!!)
        }
        val onTouchConsume = { view: View?, motionEvent: MotionEvent? ->
            popupTouchListener(view!!, motionEvent!!)
            true
        }

        toolbar.setOnTouchListener(onTouch)
        v.setOnTouchListener(onTouchConsume)
        // Touches on the list also reach popupTouchListener, whose result decides whether the list
        // handles them.
        expList.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN)
            {
                searchView.clearFocus()
            }
            if (motionEvent.action == MotionEvent.ACTION_UP)
            {
                DebugLog.logWarning("Touch:" + motionEvent.x + "," + motionEvent.y + " " + view.width)
                // Stored as a fraction of the width, 0 at the left edge. The group click that
                // follows this ACTION_UP reads it. Example: x 80 on a 1000 px list gives 0.08.
                touchX = motionEvent.x / view.width
                var pos = expList.pointToPosition(motionEvent.x.toInt(), motionEvent.y.toInt())
                if(pos != AdapterView.INVALID_POSITION)
                {
                    // Clears the selected and pressed state on the row that was lifted from, for
                    // both group and child rows.
                    val type = ExpandableListView.getPackedPositionType(expList.getExpandableListPosition(pos))
                    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP ||
                        type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        val row = expList.getChildAt(pos - expList.firstVisiblePosition)
                        row.setSelected(false)
                        row.setPressed(false)
                    }
                }
            }
            popupTouchListener(view!!, motionEvent!!)
        }

        // Returning true means the click is handled, so ExpandableListView does not toggle the
        // group. Only List rows without a delegate, or tapped in the left 10% (touchX < 0.1),
        // return false and expand or collapse.
        expList.setOnGroupClickListener { parent, view, groupPosition, id ->
            var invokeOverride = true
            val title = getItemTitleCpp(groupPosition)
            val delegate = getItemDelegateCpp(groupPosition)
            val data = getItemDataCpp(groupPosition)
            val child = getChildArrayCpp(groupPosition)
            val itemType = getItemType(groupPosition)
            when (itemType) {
                ItemType.Object -> {
                    DebugLog.logWarning("ListClick:" + title)
                    FirebaseCrashlytics.getInstance().log("ListClick:" + title)
                    // A zero delegate means the row opens nothing. Otherwise the list is disabled
                    // until backStackChanged re-enables it.
                    if (delegate != 0L) {
                        expList.isEnabled = false

                        Handler(Looper.getMainLooper()).post {
                            parentFragmentManager.beginTransaction().apply {
                                addToBackStack("ListMenu")
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                setCustomAnimations(
                                    R.anim.list_enter,
                                    R.anim.popup_exit,
                                    R.anim.popup_exit,
                                    R.anim.list_pop_exit,
                                )
                                add(R.id.frameLayout2, DetailFragment(title, delegate, data, false), "DETAIL")
                                commit()
                            }
                        }
                    }
                }
                ItemType.List -> {
                    if (delegate == 0L || touchX < 0.1f)
                    {
                        invokeOverride = false

                        val icon = view.findViewById<ImageView>(R.id.icon)
                        // The start angle depends on whether the group is expanded before the
                        // toggle. The animation runs in a posted task after the click is handled,
                        // and fillAfter keeps its last frame.
                        val fromDegrees = if(parent.isGroupExpanded(groupPosition)) {
                            90f
                        } else {
                            -90f
                        }
                        RotateAnimation(fromDegrees, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                            Handler(Looper.getMainLooper()).post {
                                repeatCount = 0
                                duration = 100
                                fillAfter = true
                                icon?.startAnimation(this)
                            }
                        }
                    } else {
                        // A List row with a delegate, tapped outside the left edge, opens its
                        // detail instead of toggling.
                        expList.isEnabled = false
                        selectList(title, delegate, data)
                    }
                }
                // Opens a nested list built from this group's child array.
                ItemType.Top -> {
                    expList.isEnabled = false
                    selectTop(title, child)
                }
                else -> {}
            }
            invokeOverride
        }
        // Always consumes the click. A detail opens only when the child has a non-zero delegate.
        expList.setOnChildClickListener { parent, view, groupPosition, childPosition, id ->
            val title = getChildTitleCpp(groupPosition, childPosition)
            val delegate = getChildDelegateCpp(groupPosition, childPosition)
            val data = getChildDataCpp(groupPosition, childPosition)
            DebugLog.logWarning("MenuClick:" + title)
            FirebaseCrashlytics.getInstance().log("MenuClick:" + title)
            if(delegate != 0L) {
                expList.isEnabled = false
                Handler(Looper.getMainLooper()).post {
                    parentFragmentManager.beginTransaction().apply {
                        addToBackStack("ListMenu")
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        setCustomAnimations(
                            R.anim.list_enter,
                            R.anim.popup_exit,
                            R.anim.popup_exit,
                            R.anim.list_pop_exit,
                        )
                        add(R.id.frameLayout2, DetailFragment(title, delegate, data, false), "DETAIL")
                        commit()
                    }
                }
            }
            true
        }

        val skipButton = v.findViewById<Button>(R.id.skipButton)
        // When the button is turned to 180 degrees the list scrolls to the top, otherwise to the
        // bottom. A far jump first moves within 20 rows so the smooth scroll stays short. Example:
        // first visible 300 jumps to 20, then scrolls smoothly to 0.
        expList.setOnScrollListener(ScrollButtonListener(skipButton))
        skipButton.setOnClickListener {
            DebugLog.logDebug("skipButton pressed!")
            expList.post {
                if (skipButton.rotation == 180f) {
                    if(expList.firstVisiblePosition > 20)
                        expList.setSelection(20)
                    expList.smoothScrollToPosition(0)
                } else {
                    if(expList.lastVisiblePosition < expList.count - 20)
                        expList.setSelection(expList.count - 20)
                    expList.smoothScrollToPosition(expList.count - 1)
                }
            }
        }
    }

    /**
     * With coord 0 the PopupFragment defaults apply. Otherwise the popup spans the full width in
     * portrait and half the width in landscape.
     */
    override fun getDefaultWidthRatio(): Float {
        if(coord == 0L)
            return super.getDefaultWidthRatio()
        if(isPortrait())
            return 1.0f
        else
            return 0.5f
    }
    /**
     * With coord 0 the PopupFragment defaults apply. Otherwise the popup is 40% high in portrait
     * and full height in landscape.
     */
    override fun getDefaultHeightRatio(): Float {
        if(coord == 0L)
            return super.getDefaultHeightRatio()
        if(isPortrait())
            return 0.4f
        else
            return 1.0f
    }

    /**
     * Outside portrait the popup sits on the left for ROTATION_270 and on the right for every
     * other rotation.
     */
    override fun getPopupAlignmentX(): PopupAlignmentX {
        if (coord == 0L)
            return super.getPopupAlignmentX()
        if(isPortrait())
            return PopupAlignmentX.center
        else if(orientation == Surface.ROTATION_270){
            return PopupAlignmentX.left
        }
        else {
            return PopupAlignmentX.right
        }
    }

    /**
     * Portrait returns null for the width ratios. Landscape offers the four given fractions.
     */
    override fun getWidthRatios(): FloatArray?
    {
        if(coord == 0L)
            return super.getWidthRatios()
        if(isPortrait())
            return null
        else
            return floatArrayOf(0.0f, 0.5f, 0.9f, 1.0f)
    }

    /**
     * Portrait offers four height fractions, starting with the 0.4 default. Landscape offers only
     * 0 and full height.
     */
    override fun getHeightRatios(): FloatArray?
    {
        if(coord == 0L)
            return super.getHeightRatios()
        if(isPortrait())
            return floatArrayOf(0.0f, 0.4f, 0.9f, 1.0f)
        else
            return floatArrayOf(0.0f, 1.0f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only title and coords come back. coord, data and expand are not in the bundle.
        if(savedInstanceState != null) {
            this.title = savedInstanceState.getString("title")
            this.coords = savedInstanceState.getLongArray("coords")
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        FirebaseCrashlytics.getInstance().log("ExListFragment:[" + this.title + "] " + coords?.size + " " + Arrays.toString(coords));
        DebugLog.logWarning("ExListFragment:[" + this.title + "] " + coords?.size + " " + Arrays.toString(coords));

        // When the native side reports a new process, the list falls back to the top level,
        // because coords are dropped before the table is fetched.
        if(isNewProcessCpp())
            coords = null
        getTableCpp(coords, data)

        // Runs only for a top-level list created fresh, not restored. It pushes the previously
        // selected sub-list and, when coord is set, its DetailFragment on top of this list.
        if(coords == null && firstSelect && savedInstanceState == null)
        {
            // The table is sorted first, so the selected index points at a row of the sorted list.
            createSortedTableCpp(sortType)
            val selectedItem = getSelectedItemCpp()
            // Lists opened for a coord enter with the reverse popup animation.
            val anim = if(coord == 0L)
                R.anim.popup_enter
            else
                R.anim.popup_enter_reverse
            // A negative selected item, meaning none, never reopens a sub-list.
            if(selectedItem >= 0) {
                val caption = getItemTitleCpp(selectedItem)
                val array = getChildArrayCpp(selectedItem)
                parentFragmentManager.beginTransaction().apply {
                    addToBackStack("List")
                    setTransition(FragmentTransaction.TRANSIT_NONE)
                    setCustomAnimations(
                        anim,
                        R.anim.popup_exit,
                        R.anim.popup_exit,
                        R.anim.list_pop_exit
                    )
                    add(R.id.frameLayout2, ExListFragment(caption, array, true), "")
                    commit()
                }
            }

            if(coord != 0L) {
                parentFragmentManager.beginTransaction().apply {
                    addToBackStack("List")
                    setTransition(FragmentTransaction.TRANSIT_NONE)
                    setCustomAnimations(
                        anim,
                        R.anim.popup_exit,
                        R.anim.popup_exit,
                        R.anim.list_pop_exit
                    )
                    add(R.id.frameLayout2, DetailFragment(title, coord, data, false), "DETAIL")
                    commit()
                }
            }

        }

        val w = requireActivity().window
        // Requires a non-null container, otherwise this throws. System bars are shown while the
        // list is open.
        val insetsController = WindowInsetsControllerCompat(w, container!!)
        insetsController.show(WindowInsetsCompat.Type.systemBars())

        return layoutInflater.inflate(R.layout.list_fragment, container, false)
    }

    /**
     * Reads the list state while the view still exists and saves it under title, so the next view
     * for that title restores it in onViewCreated.
     */
    override fun onDestroyView() {
        val expList = view?.findViewById<ExpandableListView>(R.id.expandableListView)
        val saved = mutableMapOf<String, Any>()
        saved["position"] = expList?.firstVisiblePosition ?: 0

        var expanded: MutableList<Boolean> = mutableListOf()
        // Only the first groupCount groups are recorded, using the count taken when the adapter
        // was attached.
        for(i in 0 until groupCount) {
            expanded.add(expList?.isGroupExpanded(i) ?: false)
        }
        saved["expand"] = expanded
        restoreDic[title] = saved

        super.onDestroyView()
    }

    /**
     * Pairs with onCreate: only title and coords are written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("title", this.title)
        outState.putLongArray("coords", this.coords)
    }

    /**
     * Opens the detail for a List row under the back stack name "ListSecond". The transaction is
     * posted to the main looper, so it is committed after the current click returns.
     */
    fun selectList(title: String, delegate: Long, data: Long) {
        DebugLog.logVerbose("::" + delegate)
        Handler(Looper.getMainLooper()).post {
            parentFragmentManager.beginTransaction().apply {
                addToBackStack("ListSecond")
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                setCustomAnimations(
                    R.anim.list_enter,
                    R.anim.popup_exit,
                    R.anim.popup_exit,
                    R.anim.list_pop_exit,
                )
                add(R.id.frameLayout2, DetailFragment(title, delegate, data, false), "DETAIL")
                commit()
            }
        }
    }
    /**
     * Pushes a nested list with expand false. commitAllowingStateLoss does not throw when the
     * state has already been saved.
     */
    fun selectTop(title: String, coords: LongArray?) {
        DebugLog.logWarning("ListClick:" + title)
        FirebaseCrashlytics.getInstance().log("ListClick:" + title)
        Handler(Looper.getMainLooper()).post {
            parentFragmentManager.beginTransaction().apply {
                addToBackStack("ListTop")
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                setCustomAnimations(
                    R.anim.list_enter,
                    R.anim.popup_exit,
                    R.anim.popup_exit,
                    R.anim.list_pop_exit,
                )
                add(R.id.frameLayout2, ExListFragment(title, coords, false), "SUBLIST")
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * Does nothing when the view does not exist yet.
     */
    internal fun setAdapter(adapter: ListAdapter) {
        view?.findViewById<ExpandableListView>(R.id.expandableListView)?.apply {
            setAdapter(adapter)
        }
    }

    /**
     * The adapter and click handlers read every row through these native methods by group index
     * and child index. They pass results such as child arrays, delegates and data values on to new
     * fragments without reading them.
     */
    private external fun isNewProcessCpp(): Boolean
    private external fun getItemTypeCpp(i: Int): Int
    private external fun getTableCpp(coords: LongArray?, data: Long)
    private external fun createSortedTableCpp(sortType: Int)
    private external fun createFilteredTableCpp(filter: String)
    private external fun clearTableCpp()
    private external fun getItemNumCpp(): Int
    private external fun getChildNumCpp(itemId: Int): Int
    private external fun getItemTitleCpp(i: Int): String
    private external fun getItemColorCpp(i: Int): Int
    private external fun getItemDelegateCpp(i: Int): Long
    private external fun getItemDataCpp(i: Int): Long
    private external fun getItemDetailCpp(i: Int): String
    private external fun getItemDescriptionCpp(i: Int): String
    private external fun getItemIconCpp(i: Int): String
    private external fun getChildTitleCpp(g: Int, i: Int): String
    private external fun getChildColorCpp(g: Int, i: Int): Int
    private external fun getChildDelegateCpp(g: Int, i: Int): Long
    private external fun getChildDataCpp(g: Int, i: Int): Long
    private external fun getChildArrayCpp(g: Int): LongArray?
    private external fun getChildIconCpp(g: Int, i: Int): String
    private external fun getChildDetailCpp(g: Int, i: Int): String
    private external fun getSelectedItemCpp(): Int
    private external fun getSelectedChildCpp(): Int
    private external fun isFamousTargetCpp(): Boolean

    /**
     * Holds no row data of its own: every count, title, color, icon and detail is asked for on
     * each bind. getGroup and getChild return Unit and ids are always 0, so nothing relies on ids.
     */
    inner class ListAdapter(private val context: Context) : BaseExpandableListAdapter() {
        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return Unit
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return 0
        }

        // Prefers the @2x asset, falling back to the plain one
        private fun loadBitmap(name: String): Bitmap? {
            // An empty icon name yields no bitmap without touching assets. If both asset opens
            // fail, the exceptions are swallowed and null is returned.
            if(name == "")
                return null
            var img: Bitmap? = null
            try {
                val istr: InputStream? = this@ExListFragment.requireContext().getAssets().open(name + "@2x.png")
                img = istr?.use { BitmapFactory.decodeStream(it) }
            }
            catch (e: Exception) {
                try {
                    val istr: InputStream? = this@ExListFragment.requireContext().getAssets().open(name + ".png")
                    img = istr?.use { BitmapFactory.decodeStream(it) }
                }
                catch (e: Exception) {

                }
            }
            return img
        }

        /**
         * Child rows reuse the group layout, so the expand icon is hidden. Fields are filled only
         * for an index below getChildNumCpp, otherwise the view keeps its recycled contents.
         */
        private fun bindChild(view: View, groupPosition: Int, childPosition: Int)
        {
            view.findViewById<ImageView>(R.id.icon)?.apply {
                visibility = View.INVISIBLE
            }

            if(childPosition < this@ExListFragment.getChildNumCpp(groupPosition)) {
                val bitmap: Bitmap? = loadBitmap(this@ExListFragment.getChildIconCpp(groupPosition, childPosition))

                view.findViewById<ImageView>(R.id.objIcon)?.apply {
                    if (bitmap != null)
                        setImageBitmap(bitmap)
                    else
                        setImageDrawable(null)
                }
                view.findViewById<TextView>(R.id.objName)?.apply {
                    text = this@ExListFragment.getChildTitleCpp(groupPosition, childPosition)
                    val color = this@ExListFragment.getChildColorCpp(groupPosition, childPosition)
                    setTextColor(color)
                }
                view.findViewById<TextView>(R.id.nameDetail)?.apply {
                    text = this@ExListFragment.getChildDetailCpp(groupPosition, childPosition)
                }
            }
        }

        private fun bindGroup(view: View, groupPosition: Int, rotation: Float)
        {
            // The expand icon shows only for List rows that have children. Its rotation follows
            // the expanded state passed in by getGroupView.
            view.findViewById<ImageView>(R.id.icon)?.apply {
                val childNum = this@ExListFragment.getChildNumCpp(groupPosition)
                val itemType = this@ExListFragment.getItemType(groupPosition)

                if (childNum == 0 || itemType != ItemType.List) {
                    visibility = View.INVISIBLE
                }
                else {
                    visibility = View.VISIBLE
                }
                setRotation(rotation)
            }

            val bitmap: Bitmap? = loadBitmap(this@ExListFragment.getItemIconCpp(groupPosition))
            view.findViewById<ImageView>(R.id.objIcon)?.apply {
                if (bitmap != null)
                    setImageBitmap(bitmap)
                else
                    setImageDrawable(null)
            }
            view.findViewById<TextView>(R.id.objName)?.apply {
                text = this@ExListFragment.getItemTitleCpp(groupPosition)
                val color = this@ExListFragment.getItemColorCpp(groupPosition)
                setTextColor(color)
            }
            view.findViewById<TextView>(R.id.nameDetail)?.apply {
                text = this@ExListFragment.getItemDetailCpp(groupPosition)
            }
            view.findViewById<TextView>(R.id.description)?.apply {
                val descStr: String = this@ExListFragment.getItemDescriptionCpp(groupPosition)
                // An empty description gets a 3 sp text size so it takes almost no height in the
                // row.
                if(descStr.length > 0)
                    textSize = 10.0f
                else
                    textSize = 3.0f
                text = descStr
            }
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?,
        ): View? {
            // Recycled views are reused as is. Only a missing view is inflated from list_view.
            var v = convertView

            if (v == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.list_view, parent, false)
            }
            if(v != null) {
                bindChild(v, groupPosition, childPosition)
                try {
                    // The selection highlight is applied only on API 29 and later. Any exception
                    // while applying it is reported to Crashlytics instead of being thrown.
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
                        // Highlighted only when this child matches both the native selected group
                        // and the selected child.
                        if (groupPosition == this@ExListFragment.getSelectedItemCpp() && childPosition == this@ExListFragment.getSelectedChildCpp()) {
                            v.setBackgroundResource(R.color.lightPrimaryColor)
                        }
                        else {
                            v.setBackgroundResource(R.color.translucentPrimaryColor)
                        }
                    }
                }
                catch(e: Exception)
                {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            return v
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return this@ExListFragment.getChildNumCpp(groupPosition)
        }

        override fun getGroup(groupPosition: Int): Any? {
            return Unit
        }

        /**
         * Value rows get their own view type, so recycling never hands them a list_view row, and
         * other rows never get list_view_row2.
         */
        override fun getGroupTypeCount(): Int = 2
        override fun getGroupType(groupPosition: Int): Int =
            if (this@ExListFragment.getItemType(groupPosition) != ItemType.Value) 0 else 1

        override fun getGroupCount(): Int {
            return this@ExListFragment.getItemNumCpp()
        }

        override fun getGroupId(groupPosition: Int): Long {
            return 0
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?,
        ): View? {
            var v = convertView

            if (v == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                // The layout is chosen only when inflating. getGroupType keeps the two layouts
                // apart, so a recycled convertView already has this row's layout.
                v = if(this@ExListFragment.getItemType(groupPosition) != ItemType.Value)
                    inflater.inflate(R.layout.list_view, parent, false)
                else
                    inflater.inflate(R.layout.list_view_row2, parent, false)
            }
            if(v != null) {
                // 90 degrees marks an expanded group. The cast assumes the parent is the
                // ExpandableListView the adapter was set on.
                val rotation = if ((parent as ExpandableListView).isGroupExpanded(groupPosition)) 90f else 0f

                bindGroup(v, groupPosition, rotation)
                try {
                        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
                            // A group is highlighted only when it is the selected group and no
                            // child is selected, that is, the selected child is negative.
                            if (groupPosition == this@ExListFragment.getSelectedItemCpp() && this@ExListFragment.getSelectedChildCpp() < 0) {
                                v.setBackgroundResource(R.color.lightPrimaryColor)
                            }
                            else {
                                v.setBackgroundResource(R.color.translucentPrimaryColor)
                            }
                        }
                }
                catch (e: Exception)
                {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            return v
        }

        override fun isEmpty(): Boolean {
            return super.isEmpty()
        }

        /**
         * False matches the ids above, which are always 0.
         */
        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }
}
