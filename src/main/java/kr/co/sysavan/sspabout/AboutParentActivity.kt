/*
 * Shows a web page about the app in a WebView, with title images and a back button that closes the
 * activity. onCreate reads the launching intent and follows one of two paths. With type "new", it
 * picks the title images from the "title" and "lang" extras and loads "url" unchanged. Otherwise
 * it checks the network first, then loads "url" with a language query parameter added. Link taps
 * pass through ExternalLinkClient, which sends non-web schemes to other apps. The lifecycle
 * overrides pause, resume and destroy the WebView.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import java.util.Locale

class AboutParentActivity : Activity() {

    /**
     * Only PRIVACY and TERMS get their own title image in setTitleType; every other kind falls to
     * the notice image.
     */
    enum class AboutPage {
        TO_PARENT, HELP, NOTICE, PRIVACY, TERMS
    }

    /**
     * Set only on the "new" intent path; otherwise it keeps TO_PARENT.
     */
    private var titleType: AboutPage = AboutPage.TO_PARENT
    /**
     * Holds the URL handed to the WebView, including any language parameter added in onCreate.
     */
    var mainUrl = ""

    //네트웍 가능 여부
    private fun checkNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val ni = cm.activeNetworkInfo
        // Wi-Fi counts as online, and mobile counts only with a known subtype; no active network
        // or any other network type gives false.
        if (ni == null) {
            return false
        } else {
            val type = ni.type
            val subType = ni.subtype

            if (type == ConnectivityManager.TYPE_WIFI)
                return true
            else if (
                type == ConnectivityManager.TYPE_MOBILE &&
                subType != TelephonyManager.NETWORK_TYPE_UNKNOWN
            ) {
                return true
            }
        }
        return false
    }

    private inner class ExternalLinkClient : WebViewClient() {
        /**
         * Returning true means the link was handed to another app; false lets the WebView load it
         * itself, which is what http and https links always get.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // Used only for schemes other than sms, tel and mailto.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.putExtra("com.android.browser.application_id", packageName)
                val schemeIntent: Intent
                // sms and mailto open a compose screen through SENDTO, and tel opens the dialer
                // with the number filled in without placing the call.
                if (url.startsWith("sms:")) {
                    schemeIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                } else if (url.startsWith("tel:")) {
                    schemeIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                } else if (url.startsWith("mailto:")) {
                    schemeIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                } else {
                    // If no app can take the link, returning false gives it back to the WebView.
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        return false
                    }
                    return true
                }

                // As above, a link with no app to take it is left to the WebView.
                try {
                    startActivity(schemeIntent)
                } catch (ex: ActivityNotFoundException) {
                    return false
                }
                return true
            }
            return false
        }
    }

    private fun setTitleType(type: AboutPage, langStr: String) {
        // Any language other than "ko" gets the non-Korean images, so both "en" and "ja" show
        // title_privacy for PRIVACY.
        when (langStr) {
            "ko" -> when (type) {
                AboutPage.PRIVACY -> {
                    findViewById<ImageView>(R.id.iv_title)!!.setImageResource(R.drawable.title_privacy_ko)
                    findViewById<ImageView>(R.id.iv_title_sub)!!.setImageResource(R.drawable.title_sub)
                }
                AboutPage.TERMS -> {
                    findViewById<ImageView>(R.id.iv_title)!!.setImageResource(R.drawable.title_terms_ko)
                    findViewById<ImageView>(R.id.iv_title_sub)!!.setImageResource(R.drawable.title_sub)
                }
                else -> {
                    findViewById<ImageView>(R.id.iv_title)!!.setImageResource(R.drawable.title_notice_ko)
                    findViewById<ImageView>(R.id.iv_title_sub)!!.setImageResource(R.drawable.title_sub)
                }
            }
            else -> when (type) {
                AboutPage.PRIVACY -> {
                    findViewById<ImageView>(R.id.iv_title)!!.setImageResource(R.drawable.title_privacy)
                    findViewById<ImageView>(R.id.iv_title_sub)!!.setImageResource(R.drawable.title_sub)
                }
                AboutPage.TERMS -> {
                    findViewById<ImageView>(R.id.iv_title)!!.setImageResource(R.drawable.title_terms)
                    findViewById<ImageView>(R.id.iv_title_sub)!!.setImageResource(R.drawable.title_sub)
                }
                else -> {
                    findViewById<ImageView>(R.id.iv_title)!!.setImageResource(R.drawable.title_notice)
                    findViewById<ImageView>(R.id.iv_title_sub)!!.setImageResource(R.drawable.title_sub)
                }
            }
        }

        // The back image is the same in every language and page kind.
        findViewById<ImageView>(R.id.btn_back)!!.setImageResource(R.drawable.btn_back)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_parent)

        val mainWebView = findViewById<WebView>(R.id.wv_main)

        // Set before any load, so every link tapped in the page goes through ExternalLinkClient.
        mainWebView!!.webViewClient = ExternalLinkClient()

        mainWebView.settings.javaScriptEnabled = true
        mainWebView.settings.loadWithOverviewMode = true
        mainWebView.settings.useWideViewPort = true
        // LOAD_NO_CACHE fetches each page from the network rather than from the cache.
        mainWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val intent = intent
        if (intent != null) {
            val type = intent.getStringExtra("type")
            // This path skips the network check and does not change the URL.
            if (type != null && type == "new") {
                //없으면 notice로 대체
                val titleStr = intent.getStringExtra("title") ?: "notice"

                this.titleType = when (titleStr) {
                    "privacy" -> AboutPage.PRIVACY
                    "terms" -> AboutPage.TERMS
                    else -> AboutPage.NOTICE
                }

                // The "lang" extra wins; when it is absent, the device locale's language code is
                // used, such as "ko".
                val langStr = with (intent.getStringExtra("lang")) {
                    this ?: Locale.getDefault().language
                }

                setTitleType(this.titleType, langStr)

                // Without a url the title images still show, but the WebView stays empty.
                val url = intent.getStringExtra("url")
                if (url != null) {
                    mainUrl = url
                    mainWebView.loadUrl(mainUrl)
                }
            } else {
                // This path runs only when the intent carries extras.
                val extras = intent.extras
                if (extras != null) {
                    // When offline, only the toast appears; nothing is loaded and the activity
                    // stays open.
                    if (!checkNetworkAvailable()) {
                        Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show()
                    } else {
                        val url = extras.getString("url")
                        if (url != null) {
                            mainUrl = url
                            val lang = Locale.getDefault()
                            val langStr = lang.language

                            if (mainUrl.contains("?")) {
                                if (!mainUrl.contains("language=")) {
                                    mainUrl = "$mainUrl&language=$langStr"
                                }
                            } else {
                                mainUrl = "$mainUrl?language=$langStr"
                            }

                            mainWebView.loadUrl(mainUrl)
                        }
                    }
                }
            }
        }

        findViewById<View>(R.id.btn_back)!!.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        // No field keeps the WebView, so it is looked up again here; the safe call skips destroy
        // when the lookup returns null.
        val mainWebView = findViewById<WebView>(R.id.wv_main)
        mainWebView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        val mainWebView = findViewById<WebView>(R.id.wv_main)
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one, so onResume must resume them.
        mainWebView?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        val mainWebView = findViewById<WebView>(R.id.wv_main)
        mainWebView?.resumeTimers()
        super.onResume()
    }
}
