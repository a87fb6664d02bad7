/*
 * Shows an about screen whose content is a WebView driven by four tabs, each tied to a page
 * address passed in the starting intent's extras. onCreate configures the WebView, reads the four
 * addresses once if the network check passes, and loads the notice page. A single tab listener
 * then swaps the page and headline image and logs an event. Two copies of the tab bar exist, one
 * per orientation, and updateBottomLayout shows the one matching the current configuration and
 * reselects the tab kept in selectedTabId. Links that are not http or https are handed to other
 * apps through intents, and mail links carry a device summary from buildDebugInfo.
 */
package kr.co.sysavan.sspabout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import java.util.Locale

import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.WebLog

class AboutActivity : Activity() {

    /**
     * Resource id of the tab to show as selected; updateBottomLayout looks it up and selects it on
     * every layout change, so it must hold one of the four tab ids before that method first runs.
     */
    private var selectedTabId: Int = 0

    /**
     * Page addresses for the four tabs; they stay empty when an extra is absent or the network
     * check fails, and an empty address makes its tab change only the headline image.
     */
    private var recommendUrl = ""
    private var noticeUrl = ""
    private var staffUrl = ""
    private var ssbooksUrl = ""

    /**
     * Looks the view up inside one specific bar, because both bars reuse the same tab ids and a
     * plain findViewById on the activity returns only one match.
     */
    private fun findChildView(layoutId: Int, viewId: Int): View {
        val v = findViewById<View>(layoutId)
        return v.findViewById(viewId)
    }

    /**
     * Chooses the bar by its current visibility, not by orientation, so the answer follows
     * whatever updateBottomLayout last set; whenever the landscape bar is not visible, the
     * portrait bar is searched.
     */
    private fun findInBottomLayout(viewId: Int): View {
        val landscapeBar = findViewById<RelativeLayout>(R.id.about_inc_bottom_layout)
        val portraitBar = findViewById<RelativeLayout>(R.id.about_inc_bottom_layout_port)
        return if (landscapeBar.visibility == View.VISIBLE) {
            landscapeBar.findViewById(viewId)
        } else portraitBar.findViewById(viewId)
    }

    /**
     * 인터넷 사용이 가능한지 판별한다.
     */
    private fun isNetworkUsable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only Wi-Fi, or a mobile connection whose subtype is known, counts as usable; no active
        // network, any other type such as Ethernet, or mobile with an unknown subtype all give
        // false.
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
            val type = networkInfo.type
            val subType = networkInfo.subtype
            if (type == ConnectivityManager.TYPE_WIFI) {
                return true
            } else if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                return true
            }
        }
        return false
    }


    /**
     * Clears the tab marks, makes the bar matching the orientation visible and hides the other,
     * restores z-order, and only then reselects selectedTabId, which findInBottomLayout now
     * resolves inside the bar just made visible.
     */
    private fun updateBottomLayout() {
        findInBottomLayout(R.id.tab_recommend).isSelected = false
        findInBottomLayout(R.id.tab_notice).isSelected = false
        findInBottomLayout(R.id.tab_staff).isSelected = false
        findInBottomLayout(R.id.tab_ssbooks).isSelected = false
        //현재 리소스의 orientation에 따라 영역을 바꿈
        val show: View
        val hide: View
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            show = findViewById(R.id.about_inc_bottom_layout)
            show.visibility = View.VISIBLE
            hide = findViewById(R.id.about_inc_bottom_layout_port)
        } else {
            show = findViewById(R.id.about_inc_bottom_layout_port)
            show.visibility = View.VISIBLE
            hide = findViewById(R.id.about_inc_bottom_layout)
        }
        hide.visibility = View.GONE

        //아래 레이아웃을 이미지 레이아웃보다 더 앞에 두어 z-order를 확보함
        val root = findViewById<RelativeLayout>(R.id.root_layout)
        root.bringChildToFront(findViewById(R.id.upper_layer))
        root.bringChildToFront(findViewById(R.id.top_layer))
        findInBottomLayout(selectedTabId).isSelected = true
    }

    /**
     * Rebuilds the bar state for the new orientation; on this path the activity object stays
     * alive, so the loaded page and selectedTabId are kept.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateBottomLayout()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before the updateBottomLayout call below, which looks up and selects this
        // id; notice is the tab whose page is loaded first.
        selectedTabId = R.id.tab_notice
        setContentView(R.layout.activity_about)
        val wv = findViewById<WebView>(R.id.webview)
        wv.webViewClient = UrlWebViewClient()
        wv.settings.javaScriptEnabled = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.useWideViewPort = true
        // Pages are always fetched from the network rather than from the WebView cache.
        wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        updateBottomLayout()
        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // The addresses are read only when the network check passes at creation; if it
                // fails a toast is shown and every tab stays empty for the life of this activity.
                if (isNetworkUsable()) {
                    recommendUrl = extras.getString("recommend_url") ?: ""
                    noticeUrl = extras.getString("notice_url") ?: ""
                    staffUrl = extras.getString("staff_url") ?: ""
                    ssbooksUrl = extras.getString("ssbooks_url") ?: ""

                    if (noticeUrl.isNotEmpty()) {
                        wv.loadUrl(noticeUrl)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }

        // One listener serves all eight tab views: it marks the clicked view, records its id for
        // later rotations, loads that tab's page if one was given, switches the headline image and
        // logs a matching event name.
        val tabClickListener = View.OnClickListener { v ->
            val headline = findViewById<ImageView>(R.id.img_headline)

            //모두 선택을 해제하고 현재 선택한 것만 설정한다.
            findInBottomLayout(R.id.tab_recommend).isSelected = false
            findInBottomLayout(R.id.tab_notice).isSelected = false
            findInBottomLayout(R.id.tab_staff).isSelected = false
            findInBottomLayout(R.id.tab_ssbooks).isSelected = false
            v.isSelected = true

            selectedTabId = v.id

            var logEvent = ""
            when (v.id) {
                R.id.tab_recommend -> {
                    logEvent = "ab_recommend"
                    if (recommendUrl.isNotEmpty()) {
                        wv.loadUrl(recommendUrl)
                    }
                    headline.setImageResource(R.drawable.headline_recommend)
                }
                R.id.tab_notice -> {
                    logEvent = "ab_notice"
                    if (noticeUrl.isNotEmpty()) {
                        wv.loadUrl(noticeUrl)
                    }
                    headline.setImageResource(R.drawable.headline_notice)
                }
                R.id.tab_staff -> {
                    logEvent = "ab_staff"
                    if (staffUrl.isNotEmpty()) {
                        wv.loadUrl(staffUrl)
                    }
                    headline.setImageResource(R.drawable.headline_staff)
                }
                R.id.tab_ssbooks -> {
                    logEvent = "ab_ssbooks"
                    if (ssbooksUrl.isNotEmpty()) {
                        wv.loadUrl(ssbooksUrl)
                    }
                    headline.setImageResource(R.drawable.headline_ssbooks)
                }
            }
            WebLog.getInstance().logEvent(logEvent)
        }
        // Listeners go on both bars, since either one may be the visible bar after a rotation.
        findChildView(R.id.about_inc_bottom_layout, R.id.tab_recommend).setOnClickListener(tabClickListener)
        findChildView(R.id.about_inc_bottom_layout, R.id.tab_notice).setOnClickListener(tabClickListener)
        findChildView(R.id.about_inc_bottom_layout, R.id.tab_staff).setOnClickListener(tabClickListener)
        findChildView(R.id.about_inc_bottom_layout, R.id.tab_ssbooks).setOnClickListener(tabClickListener)

        findChildView(R.id.about_inc_bottom_layout_port, R.id.tab_recommend).setOnClickListener(tabClickListener)
        findChildView(R.id.about_inc_bottom_layout_port, R.id.tab_notice).setOnClickListener(tabClickListener)
        findChildView(R.id.about_inc_bottom_layout_port, R.id.tab_staff).setOnClickListener(tabClickListener)
        findChildView(R.id.about_inc_bottom_layout_port, R.id.tab_ssbooks).setOnClickListener(tabClickListener)
    }

    /**
     * pauseTimers acts on every WebView in the process, so timers and JavaScript stop while this
     * screen is in the background until onResume restarts them.
     */
    override fun onPause() {
        findViewById<WebView>(R.id.webview)
                ?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        findViewById<WebView>(R.id.webview)
                ?.resumeTimers()
        super.onResume()
    }

    private inner class UrlWebViewClient : WebViewClient() {

        /**
         * http and https return false so the WebView loads them itself; for any other scheme the
         * method returns true only when an app accepted the intent.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var handled = false

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // EXTRA_APPLICATION_ID lets a receiving browser reuse one window for links
                    // coming from this package.
                    putExtra(Browser.EXTRA_APPLICATION_ID, packageName)
                }
                // Like any other scheme below, a link with no app to take it is left to the WebView.
                if (url.startsWith("sms:")) {
                    // sms: and tel: only open a compose screen or the dialer prefilled from the
                    // URI; nothing is sent or dialed without the user.
                    intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        return false
                    }
                    return true
                } else if (url.startsWith("tel:")) {
                    intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        return false
                    }
                    return true
                } else if (url.startsWith("mailto:")) {
                    // The mailto address is the intent's data and no type is set: setting a type
                    // would clear the data, and mail apps take SENDTO by the mailto scheme alone.
                    intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                            .apply {
                                val context = view.context
                                // The mail body is prefilled with the device summary, so a message
                                // arrives carrying package version, device and storage details.
                                putExtra(Intent.EXTRA_TEXT, buildDebugInfo(context))
                            }
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        return false
                    }
                    return true
                }

                // Generic case for the remaining schemes: handled becomes true only if
                // startActivity did not throw.
                try {
                    startActivity(intent)
                    handled = true
                } catch (ex: ActivityNotFoundException) {
                }

            }

            return handled
        }
    }

    companion object {
        /**
         * Builds a three-line plain-text summary for mail bodies: package name and version, device
         * model with OS release and build incremental, then free and total space in MiB for
         * internal and external app storage.
         */
        private fun buildDebugInfo(context: Context): String {

            val lineSep = "\n"
            val debugInfo = StringBuilder()

            val pi: PackageInfo
            // Stays "err" if the package lookup throws.
            var ver = "err"
            try {
                pi = context.packageManager.getPackageInfo(context.packageName, 0)
                ver = pi.versionName
            } catch (ignored: Exception) {
            }

            debugInfo.append(String.format("PkgName: %s(%s)\n", context.packageName, ver))
            debugInfo.append(String.format("Model: %s , OS: %s , INC:%s\n", android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL))
            val internalFilesDir = SSFileHelper.internalFile("")
            val externalFilesDir = SSFileHelper.externalFilesFile("")
            // Bytes are divided by 1024 twice with integer division, so 1,572,864 usable bytes
            // report as 1.
            val intFreeSpace = SSFileHelper.getUsableSpace(internalFilesDir) / 1024 / 1024
            val intTotalSpace = SSFileHelper.getTotalSpace(internalFilesDir) / 1024 / 1024
            // External values stay at 0/0 when isStorageAvailable returns false.
            var extFreeSpace: Long = 0
            var extTotalSpace: Long = 0
            if (SSFileHelper.isStorageAvailable()) {
                extFreeSpace = SSFileHelper.getUsableSpace(externalFilesDir) / 1024 / 1024
                extTotalSpace = SSFileHelper.getTotalSpace(externalFilesDir) / 1024 / 1024
            }
            // Locale.US keeps the %d digits ASCII whatever the device locale is.
            debugInfo.append(String.format(Locale.US, "Storage: int: %d/%d ext: %d/%d\n", intFreeSpace, intTotalSpace, extFreeSpace, extTotalSpace))

            // Every line already ends in a newline, so the extra separator leaves a blank line
            // between the summary and any text the user types.
            return debugInfo.toString() + lineSep
        }
    }
}
