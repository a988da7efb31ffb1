/*
 * Shows a preference screen loaded from the XML resource given at construction, with a black
 * background and a toolbar placed above the list. While the fragment is resumed it listens for
 * shared-preference changes and forwards each changed key to
 * ARYamaNaviActivity.instance.setPreference. Taps on known keys either start outside activities
 * (store pages, mail apps, browser, system notification settings, the license list) or add a new
 * fragment on top of R.id.pager through the parent fragment's parentFragmentManager, sometimes
 * posted to the main looper first. Sub-screens open through onPreferenceStartFragment, which
 * resolves an XML name from the preference extras and pushes a SettingsPopupFragment for it.
 * Resetting clears the shared preferences, asks the activity to restore defaults, then calls
 * commit on each Committable preference at the top level and one level of groups.
 */
package com.vallaza.ARYamaNavi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import hotchemi.android.rate.AppRate

/**
 * 設定画面を描画するフラグメント
 */
class SettingsFragment @JvmOverloads constructor(private val xmlResId: Int = R.xml.settings): PreferenceFragmentCompat(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    SharedPreferences.OnSharedPreferenceChangeListener {

    // 画像選択
    private lateinit var imagePicker: ActivityResultLauncher<String>

    /**
     * フラグメントの生成
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher is registered in onCreate because activity-result launchers must be
        // registered before the fragment is started; a picked image URI is wrapped as EXTRA_STREAM
        // in a new Intent for ARYamaNaviFragment.instance, and a cancelled pick (null uri) or a
        // null instance does nothing.
        imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { ARYamaNaviFragment.instance?.onNewIntent(Intent().putExtra(Intent.EXTRA_STREAM, it)) }
        }
    }

    /**
     * Viewを生成
     * 背景色を設定し、先頭にツールバーを追加する
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast assumes the root view built by PreferenceFragmentCompat is a LinearLayout and
        // throws ClassCastException otherwise; its vertical stacking is what puts the toolbar
        // above the list.
        val layout: LinearLayout = super.onCreateView(inflater, container, savedInstanceState) as LinearLayout
        layout.setBackgroundColor(Color.rgb(0, 0, 0))

        // attachToRoot is false so the toolbar gets LinearLayout params from the parent but is
        // added by hand at index 0, ahead of the list container.
        val toolbar: Toolbar = LayoutInflater.from(requireContext()).inflate(R.layout.debug_toolbar, layout, false) as Toolbar
        layout.addView(toolbar, 0)

        return layout
    }

    /**
     * Viewの生成完了時に実行
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        return super.onViewCreated(view, savedInstanceState)
    }

    /**
     * バンドル情報の保存
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * バンドル情報を元に、Viewが配置された状態からの復帰時に実行されます。
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * 表示時にリスナーを登録
     */
    override fun onResume() {
        super.onResume()
        // Registering here and removing in onPause ties the listener to the visible period, so
        // changes made while paused are not forwarded; if the screen has no SharedPreferences,
        // nothing is registered.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * 非表示時にリスナーを削除
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * 設定の更新
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // rootKey lets the same XML open at a nested screen; this call sets the hierarchy, and any
        // resources added below are appended after it.
        setPreferencesFromResource(xmlResId, rootKey)

        // 入れるものXMLIdで区別する
        when(xmlResId) {
            R.xml.settings -> {
                // Only the main settings XML gets extra sections: the privacy-policy section only
                // when BannerAdController.initFlag is true, and the version section always, last.
                if(BannerAdController.initFlag) addPreferencesFromResource(R.xml.settings_privacypolicy)
                addPreferencesFromResource(R.xml.settings_version)
            }
        }
    }

    /**
     * 設定の値が変更された
     * SharedPreferenceに保存する
     */
    override fun onSharedPreferenceChanged(pref: SharedPreferences?, key: String?) {
        DebugLog.logWarning("change preference !!!:" + key)
        // Both the preferences object and the key must be non-null; the activity then receives the
        // whole SharedPreferences plus the changed key, so it reads the new value itself.
        if(pref != null && key != null) ARYamaNaviActivity.instance.setPreference(pref, key)
    }

    /**
     * 設定項目が選択された時のイベントハンドラ
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // The cast runs before the key is checked, so every click needs the host to be
        // ARYamaNaviActivity; the value is used only by the rating branch.
        val aryamaActivity = requireActivity() as ARYamaNaviActivity
        when(preference.key) {
            "btnAlbum" ->
                // 画像を選択させる
                imagePicker.launch("image/*")


            "License" -> {
                // 外部ライブラリがライセンス情報を表示してくれるので、クリックしたらそれ起動
                val intent = Intent(context, OssLicensesMenuActivity::class.java)
                intent.putExtra("title", "Acknowledgements")
                startActivity(intent)
            }

            "btnResetSettings" -> AlertDialog.Builder(
                requireContext(),
                R.style.BaseTheme
            )
                .setTitle(preference.getTitle())
                .setPositiveButton(
                    context?.getString(R.string.all_delete_data)
                ) { _: DialogInterface, _: Int -> clearAllPreferences() }
                .setNegativeButton(
                    android.R.string.cancel
                ) { _: DialogInterface?, _: Int -> noOpDialogClick() }
                .create()
                .show()

            "btnRateThisApp" -> aryamaActivity.let {
                // The rating dialog is built against the host activity and shown directly on each
                // tap of this item.
                AppRate.with(it)
                    .setAgreeShowDialog(true)
                    .showRateDialog(it)
            }

            "btnARStarNaviApp" -> {
                // インストール済みなら現在地を渡して起動し、未インストールならストアを開く
                val packageName = "com.example.planisphere"
                // getLaunchIntentForPackage returns null when the package is not installed, has no
                // launcher activity, or is not visible to this app; null sends the tap to the
                // store branch.
                if (requireContext().packageManager.getLaunchIntentForPackage(packageName) != null) {
                    DebugLog.logWarning("インストールされています")
                    // When getLocality returns "----", an empty place name is sent instead, so the
                    // URI ends with "pn=".
                    val location: String = if(LocationManager.getLocality() != "----") LocationManager.getLocality() else ""

                    // Builds geo:lat,lng?pn=name; for example latitude 35.6, longitude 139.7 and
                    // locality "Kofu" give geo:35.6,139.7?pn=Kofu. getCurrentLocation is called
                    // once for each coordinate.
                    val uri = Uri.parse("geo:${LocationManager.getCurrentLocation().latitude},${LocationManager.getCurrentLocation().longitude}?pn=${location}")
                    val mIntent = Intent(Intent.ACTION_VIEW)
                    // NEW_TASK starts the target in its own task, and SINGLE_TOP reuses its
                    // activity if it is already on top instead of stacking another copy.
                    mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mIntent.data = uri
                    // setPackage limits the VIEW intent to that one app, so other geo handlers are
                    // not offered.
                    mIntent.setPackage("com.example.planisphere")
                    requireActivity().startActivity(mIntent)
                } else {
                    DebugLog.logWarning("インストールされていません")
                    // The market: scheme opens the store app; if no activity handles it,
                    // ActivityNotFoundException falls through to the web store page in a browser.
                    try {
                        requireActivity().startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                            )
                        )
                    } catch (anfe: android.content.ActivityNotFoundException) {
                        requireActivity().startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/details?id=$packageName"
                                )
                            )
                        )
                    }
                }
            }

            "btnCompassAdjust" -> {
                val uri = Uri.parse("https://site.example/compassadjust/")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }

            "btnStoreThisDev" -> {
                val thisStoreDevID = "YOUR_DEVELOPER_ID"
                // Same market-then-web fallback as the branch above, here for the developer page.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://dev?id=$thisStoreDevID")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=$thisStoreDevID")
                        )
                    )
                }
            }

            "btnStoreThisApp" -> {
                // The package name is this app's own, so this opens its own store listing with the
                // same fallback.
                val packageName = requireActivity().packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=$packageName"
                            )
                        )
                    )
                }
            }

            "btnTerrainData" ->
                // メインプロセスが複雑になるので、キューに登録
                Handler(Looper.getMainLooper()).post(this::openTerrainDataIfPlayServices)

            "btnDataCorrect" -> {
                // メール情報を準備して、アプリ選択ダイアログ起動
                val pm = requireContext().packageManager
                // The app label and versionName go into the mail body so the report names the
                // build it came from.
                val appName = pm?.getApplicationInfo(requireContext().packageName, 0)?.loadLabel(pm).toString()
                val ver = pm.getPackageInfo(
                    requireContext().packageName,
                    PackageManager.GET_META_DATA
                ).versionName
                val address = arrayOf("support@app.example")
                // ACTION_SENDTO with a bare mailto: URI keeps the chooser to mail apps; recipient,
                // subject and body travel as extras.
                val sIntent = Intent(Intent.ACTION_SENDTO)
                sIntent.data = Uri.parse("mailto:")
                sIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    address
                )
                sIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.all_send_reportDatatMiss)
                )
                // Body layout is one "label:value" line each for app, version and manufacturer, a
                // blank line, then the report prompt followed by two newlines.
                sIntent.putExtra(
                    Intent.EXTRA_TEXT, resources.getString(R.string.all_app) + ":" + appName + "\n" +
                            resources.getString(R.string.all_version) +
                            ":" + ver + "\n" + resources.getString(R.string.all_manufacturer) + ":" +
                            resources.getString(R.string.settings_manufacturer_name) + "\n\n" +
                            resources.getString(
                                R.string.all_reportDatatMissText
                            ) + "\n\n"
                )
                requireActivity().startActivity(sIntent)
            }

            "btnManual" -> {
                val uri = Uri.parse(getResources().getString(R.string.all_manual_url))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }

            "Exit" -> (context as Activity).moveTaskToBack(true)

            "btnBugReport" -> {
                // メール情報を準備して、アプリ選択ダイアログ起動
                val pm = requireContext().packageManager
                val appName = pm?.getApplicationInfo(requireContext().packageName, 0)?.loadLabel(pm).toString()
                val ver = pm.getPackageInfo(
                    requireContext().packageName,
                    PackageManager.GET_META_DATA
                ).versionName
                // getDeviceName merges manufacturer and model; see its own comments for worked
                // cases.
                val phoneModel = getDeviceName()
                val address = arrayOf("support@app.example")
                val sIntent = Intent(Intent.ACTION_SENDTO)
                sIntent.data = Uri.parse("mailto:")
                sIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    address
                )
                sIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    resources.getString(R.string.all_send_reportBug)
                )
                // Same layout as the data report, with device name and Build.VERSION.RELEASE lines
                // added before the prompt.
                sIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "${resources.getString(R.string.all_app)}:$appName\n" +
                    "${resources.getString(R.string.all_version)}:$ver\n" +
                    "${resources.getString(R.string.debug_modelName)}:$phoneModel\n" +
                    "${resources.getString(R.string.debug_osVersion)}:${Build.VERSION.RELEASE}\n\n" +
                    "${resources.getString(R.string.all_reportBugText)}\n\n"
                )
                requireActivity().startActivity(sIntent)
            }

            "btnClearCacheData" -> {}

            "Acknowledgements" -> {
                // 使用の許諾の表示
                val acknowledgementsFragment: WebPopupFragment =
                    WebPopupFragment(resources.getString(R.string.all_acknowledgements), "file:///android_asset/License.html")
                // requireParentFragment throws unless this fragment is a child fragment, as it is
                // inside SettingsPopupFragment. The WebPopupFragment is added over R.id.pager
                // without removing anything, so the settings stay underneath and Back pops it. The
                // four animations are enter, exit, pop-enter and pop-exit, in that order.
                // commitAllowingStateLoss lets the tap work after state is saved, but the
                // transaction is then lost if the activity is recreated.
                requireParentFragment().parentFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(
                        R.anim.push_left_in,
                        R.anim.push_right_out,
                        R.anim.push_right_out,
                        R.anim.push_left_out
                    )
                    .add(R.id.pager, acknowledgementsFragment)
                    .commitAllowingStateLoss()
            }

            "PrivacyPolicy" -> {
                // PrivacyPolicyの表示
                val privacyPolicyFragment: WebPopupFragment =
                    WebPopupFragment("PrivacyPolicy", "file:///android_asset/PrivacyPolicy.html")
                // Same overlay pattern as above, for the privacy-policy page bundled in the app
                // assets.
                requireParentFragment().parentFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(
                        R.anim.push_left_in,
                        R.anim.push_right_out,
                        R.anim.push_right_out,
                        R.anim.push_left_out
                    )
                    .add(R.id.pager, privacyPolicyFragment)
                    .commitAllowingStateLoss()
            }

            "btnNotificationSetting" -> {
                val mIntentSettings = Intent()
                // On API 26 and up the framework action and EXTRA_APP_PACKAGE are used; below that
                // the same action is given as a string, with the package and uid as "app_package"
                // and "app_uid" extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //            Android8.0(API 26)以上の処理
                    mIntentSettings.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    mIntentSettings.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                } else {
                    //            Android8.0(API 26)未満の場合の処理
                    mIntentSettings.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    mIntentSettings.putExtra("app_package", requireContext().packageName)
                    mIntentSettings.putExtra("app_uid", requireContext().applicationInfo.uid)
                }
                startActivity(mIntentSettings)
            }

            "screenConsentMenu" -> BannerAdController.resetConsentOnInstance()
        }
        // Every handled key still falls through to the base class, which can act on items that
        // carry a fragment or intent of their own.
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Google Play開発者サービスが使える場合のみ地形データ画面を開く
     */
    private fun openTerrainDataIfPlayServices() {
        // Only ConnectionResult.SUCCESS opens the map; any other result ends here with no message
        // shown.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext())
        if(code == ConnectionResult.SUCCESS) {
            // The second post defers the transaction one more turn of the main message loop after
            // the check.
            Handler(Looper.getMainLooper()).post(this::openTerrainDataMap)
        }
    }

    private fun openTerrainDataMap() {
        val mapFragment = TerrainDataMapFragment()
        // The map is added over R.id.pager with this fragment's tag and the back-stack name
        // "Settings"; plain commit() throws IllegalStateException if the activity state has
        // already been saved.
        requireParentFragment().parentFragmentManager.beginTransaction()
            .addToBackStack("Settings")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .setCustomAnimations(
                R.anim.push_left_in,
                R.anim.push_right_out,
                R.anim.push_right_out,
                R.anim.push_left_out
            ).add(R.id.pager, mapFragment, this.tag)
            .commit()
    }

    /**
     * 設定を削除し、初期値の設定を行います。
     */
    private fun clearAllPreferences() {
        // clear() removes every key; apply updates memory at once and writes to disk later, so the
        // default reset below starts from an empty store.
        preferenceManager.sharedPreferences?.edit()?.clear()?.apply()

        // Defaults always come from the main settings XML, even when this screen was built from
        // another xmlResId.
        resetPreferencesToDefaults(R.xml.settings)
        // 全設定データが削除されました
        val messageId = R.string.all_deletedAllData
        val message = requireContext().resources.getString(messageId)
        Toaster.show(message)
    }

    private fun noOpDialogClick() {}

    /**
     * プリファレンス（設定）をリセットして、初期値をセットし、グローバル変数にも書き込みます。
     */
    private fun resetPreferencesToDefaults(preferenceXml: Int = R.xml.settings) {
        // Defaults are restored by the activity first; then commit() is called on each Committable
        // preference. Only the top level and one level of groups are visited: for example 2 top
        // items, one a group of 3, means 5 checks, and a group inside that group is not entered.
        ARYamaNaviActivity.instance.resetDefaultPreference(preferenceXml) // Reset default

        // Clear every EditText and ListPreference; Reset checked item.
        val n = preferenceScreen.preferenceCount
        // 0..<n stops before n, covering indices 0 to n-1; when n is 0 the loop does not run.
        for (i in 0..<n) {
            val preference = preferenceScreen.getPreference(i)
            if (preference is Committable) preference.commit()
            if (preference is PreferenceGroup) {
                val m = preference.preferenceCount
                for (j in 0..<m) {
                    val preference2 = preference.getPreference(j)
                    if (preference2 is Committable) preference2.commit()
                }
            }
        }
    }

    /**
     * デバイス名の取得
     * */
    fun getDeviceName(): String {
        // If the model string contains the manufacturer, only the model is shown; for example
        // manufacturer "acme" and model "acme x1" give "Acme X1", while model "X1" gives "Acme
        // X1". contains is case-sensitive, so model "ACME X1" gives "Acme ACME X1".
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.contains(manufacturer)) {
            model.capitalizeWords()
        } else manufacturer.capitalizeWords() + " " + model
    }

    /**
     * テキストのキャピタライズ
     * */
    private fun String.capitalizeWords(): String {
        // An empty string is returned as is.
        if (TextUtils.isEmpty(this)) {
            return this
        }
        var capitalizeNext = true
        var result = ""
        // Uppercases the first letter at the start and after each whitespace, and leaves other
        // letters unchanged; non-letters keep the flag set, so "1st gen" becomes "1St Gen".
        for(c in this) {
            if(capitalizeNext && Character.isLetter(c)) {
                result += c.uppercaseChar()
                capitalizeNext = false
            } else {
                if(Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                result += c
            }
        }
        return result
    }

    /**
     * プリファレンスのグループをタッチ時のハンドリングをします。
     *
     * キーが「.../xxx.xml」形式で、extrasに"xml"がある場合、その設定画面を開きます。
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // 選択したPreferenceのKeyを場合分けし、各Preference項目で異なる挙動を行う。
        val keys = pref.key?.split("/")
        // A key such as "a/b.xml" splits into ["a", "b.xml"]; a key with no slash, or whose last
        // part does not end in ".xml", leaves the apply block, and the method still returns true.
        // Returning true marks the click as handled, so the library does no fragment navigation of
        // its own.
        keys?.apply {
            if(size < 2) return@apply
            val xmlName = last()
            if(!xmlName.endsWith(".xml")) return@apply
            val extras: Bundle = pref.extras
            // No "xml" extra returns true at once, so the item opens nothing.
            if (!extras.containsKey("xml")) return true
            // The extra is a resource name without a folder; for example "foo" resolves to the id
            // of R.xml.foo. getIdentifier returns 0 when no such resource exists, and then nothing
            // opens.
            when (val xml = resources.getIdentifier(extras.getString("xml"), "xml", requireContext().packageName)) {
                0 -> {}
                else -> {
                    // メインプロセスが複雑になるので、キューに登録
                    Handler(Looper.getMainLooper()).post { openXmlSettings(xml) }
                }
            }
        }
        return true
    }

    /**
     * Preferenceのキーごとの、設定画面を生成する
     */
    private fun openXmlSettings(xml: Int) {
        // Pushes a SettingsPopupFragment for the resolved XML over R.id.pager under the back-stack
        // name "Settings"; plain commit() throws if state has already been saved.
        requireParentFragment().parentFragmentManager.beginTransaction()
            .addToBackStack("Settings")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .setCustomAnimations(
                R.anim.push_left_in,
                R.anim.push_right_out,
                R.anim.push_right_out,
                R.anim.push_left_out
            ).add(R.id.pager, SettingsPopupFragment(xml), this.tag)
            .commit()
    }

    companion object
}
