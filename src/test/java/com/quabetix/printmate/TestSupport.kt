/*
 * Helpers shared by the Robolectric tests: the saved unit and its page, a WebView shadow that
 * records injected scripts, and a launcher for MainActivity. Extensions read the activity's views
 * and drive its network and page callbacks. connectAndLoad needs exactly one registered network
 * callback.
 */
package com.quabetix.printmate

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWebView

const val PAGE = "http://192.168.4.1/"
val UNIT = PrintMateUnit("PrintMate-7F3A", "inkjet;123")

val app: Application get() = RuntimeEnvironment.getApplication()

/** Robolectric's WebView, keeping every script that the page was given. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    // Every script passed to evaluateJavascript, in call order, for the tests to count and search.
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calls through so the shadow's own handling still runs after the script is recorded.
        super.evaluateJavascript(script, callback)
    }
}

/** Starts MainActivity as the launcher does, or with [intent]; [grant] answers its permissions ahead. */
fun launch(intent: Intent? = null, grant: Boolean = true): ActivityController<MainActivity> {
    // Granting both permissions ahead keeps the activity from stopping to ask, so it starts at
    // pairing or connecting.
    if (grant) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.NEARBY_WIFI_DEVICES)
    }
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Confirms that the launcher intent opens MainActivity, so a null intent follows the real
    // start path.
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup()
}

fun networkCallbacks(): Set<ConnectivityManager.NetworkCallback> =
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toSet()

/** The unit's network comes up for the one request made, and its start page finishes loading. */
fun MainActivity.connectAndLoad() {
    // single() fails if no network request, or more than one, is registered.
    networkCallbacks().single().onAvailable(ShadowNetwork.newInstance(1))
    assertEquals(PAGE, shadowOf(web).lastLoadedUrl)
    finishLoading(PAGE)
}

/**
 * Ends a load by calling the client's onPageFinished directly with the given URL.
 */
fun MainActivity.finishLoading(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

val MainActivity.web: WebView get() = findViewById(R.id.web)
val MainActivity.scripts: List<String> get() = Shadow.extract<RecordingWebView>(web).scripts

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
