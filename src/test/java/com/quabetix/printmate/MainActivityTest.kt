/*
 * Drives MainActivity under Robolectric through its pairing, connection, page and sharing flows.
 * The helpers in TestSupport launch it, fire its network callbacks and read back the scripts its
 * WebView was given. Each test saves a unit with PrintMateUnit.save when it needs one, then steps
 * the activity in the order the system would: network first, then page loads, then clicks.
 * Assertions read the visible text and the visibility of the panel and web views, not internal
 * fields.
 */
package com.quabetix.printmate

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.LinearLayout
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {

    // ── Start.

    @Test
    fun firstStartAsksForNotificationsThenShowsPairing() {
        // Launching without grant leaves the notification permission unanswered, so the activity
        // asks for it before anything else.
        val activity = launch(grant = false).get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

        // Denying it still moves on to the pairing panel, and with no saved unit no network
        // request is registered, as the last assertion checks.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.pair_title), activity.text(R.id.panel_title))
        assertEquals(activity.getString(R.string.pair_text), activity.text(R.id.panel_text))
        assertEquals(activity.getString(R.string.pair_scan), activity.text(R.id.primary))
        assertEquals(activity.getString(R.string.pair_manual), activity.text(R.id.secondary))
        // The version line is a format string with two arguments; this fixes the exact values the
        // activity passes into it.
        assertEquals(activity.getString(R.string.app_version, "0.3.0", "19/10/26"),
            activity.text(R.id.app_version))
        assertFalse(activity.shows(R.id.web))
        assertTrue(networkCallbacks().isEmpty())
    }

    @Test
    fun startWithASavedUnitConnectsAndLoadsItsPage() {
        // A saved unit skips pairing: launch registers exactly one network callback, which
        // single() below relies on.
        PrintMateUnit.save(app, UNIT)
        val activity = launch().get()
        assertEquals("PrintMate-7F3A", activity.text(R.id.unit_name))
        assertEquals(activity.getString(R.string.connecting_title, "PrintMate-7F3A"),
            activity.text(R.id.panel_title))

        // The activity loads PAGE and swaps the web view in for the panel only once the unit's
        // network reports available.
        networkCallbacks().single().onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(PAGE, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.shows(R.id.web))
        assertFalse(activity.shows(R.id.panel))
    }

    // ── Pairing.

    private fun scan(result: String): MainActivity {
        // Shared by the scan tests: clicks the scan button and checks that the scanner intent
        // targets CaptureActivity restricted to QR codes. It then delivers the given text as the
        // scan result.
        val activity = launch().get()
        activity.click(R.id.primary)
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        assertEquals("QR_CODE", scanner.getStringExtra(Intents.Scan.FORMATS))
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, result))
        return activity
    }

    @Test
    fun scanningTheUnitsQrCodePairsAndConnects() {
        // The doubled backslash in Kotlin source puts one backslash before the semicolon in the
        // payload, so the password parses as inkjet;123 and matches UNIT.
        val activity = scan("WIFI:T:WPA;S:PrintMate-7F3A;P:inkjet\\;123;;")
        assertEquals(UNIT, PrintMateUnit.load(app))
        assertEquals(activity.getString(R.string.connecting_title, "PrintMate-7F3A"),
            activity.text(R.id.panel_title))
        assertEquals(1, networkCallbacks().size)
    }

    @Test
    fun scanningAnotherNetworksQrCodeSavesNothing() {
        // A well-formed WiFi code for a network whose name lacks the PrintMate prefix is refused
        // with a toast, and nothing is saved or requested.
        val activity = scan("WIFI:T:WPA;S:HomeNet;P:password123;;")
        assertEquals(activity.getString(R.string.scan_not_printmate), ShadowToast.getTextOfLatestToast())
        assertNull(PrintMateUnit.load(app))
        assertTrue(networkCallbacks().isEmpty())
    }

    private fun typeIn(ssid: String, password: String): MainActivity {
        val activity = launch().get()
        activity.click(R.id.secondary)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's content is a LinearLayout whose first two children are the name and
        // password fields, and the indices below depend on that order.
        val form = shadowOf(dialog).view as LinearLayout
        (form.getChildAt(0) as EditText).setText(ssid)
        (form.getChildAt(1) as EditText).setText(password)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs anything the positive button posted before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun typingTheUnitsNameAndPasswordPairsAndConnects() {
        // The surrounding spaces are trimmed from the name, so the saved unit still equals UNIT.
        val activity = typeIn(" PrintMate-7F3A ", "inkjet;123")
        assertEquals(UNIT, PrintMateUnit.load(app))
        assertEquals("PrintMate-7F3A", activity.text(R.id.unit_name))
        assertEquals(1, networkCallbacks().size)
    }

    @Test
    fun typingAShortPasswordIsRefused() {
        // Seven characters is one short of the eight that PrintMateUnit.isValid needs, so the
        // dialog refuses it.
        val activity = typeIn("PrintMate-7F3A", "inkjet1")
        assertEquals(activity.getString(R.string.manual_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(PrintMateUnit.load(app))
    }

    // ── Connection.

    @Test
    fun unavailableAndLostShowTheirPanelsAndChangeUnitPairsAgain() {
        PrintMateUnit.save(app, UNIT)
        val activity = launch().get()
        // This is the callback registered at launch, kept so that the retry's new callback can be
        // told apart by set difference.
        val first = networkCallbacks().single()
        first.onUnavailable()
        assertEquals(activity.getString(R.string.unavailable_title, "PrintMate-7F3A"),
            activity.text(R.id.panel_title))
        assertEquals(activity.getString(R.string.use_another), activity.text(R.id.secondary))

        // Try again registers a fresh callback rather than reusing the first one, and the
        // subtraction below finds it.
        activity.click(R.id.primary) // Try again
        val second = (networkCallbacks() - first).single()
        second.onAvailable(ShadowNetwork.newInstance(1))
        // Losing the network after it was available hides the web view and shows the lost panel.
        second.onLost(ShadowNetwork.newInstance(1))
        assertEquals(activity.getString(R.string.lost_title), activity.text(R.id.panel_title))
        assertFalse(activity.shows(R.id.web))

        // Changing the unit returns to pairing and unregisters the current callback.
        activity.click(R.id.change_unit)
        assertEquals(activity.getString(R.string.pair_title), activity.text(R.id.panel_title))
        assertFalse(second in networkCallbacks())
    }

    // ── The unit's page.

    private fun connected(intent: Intent? = null): MainActivity {
        PrintMateUnit.save(app, UNIT)
        // Launches with a saved unit and brings its network up with its start page loaded, so the
        // test begins on PAGE.
        return launch(intent).get().apply { connectAndLoad() }
    }

    /**
     * Only the URL and the main-frame flag matter to the client callbacks tested here, so the rest
     * are fixed values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun eachLoadRunsThePageScriptsAndStaysOnTheUnit() {
        val activity = connected()
        // Each finished load injects two scripts, so the count goes from 2 to 4 after the next
        // load. The first makes an element read-only and the second mentions d_firmware.
        assertEquals(2, activity.scripts.size)
        assertTrue(activity.scripts[0].contains("t.readOnly=true"))
        assertTrue(activity.scripts[1].contains("d_firmware"))
        activity.finishLoading(PAGE + "status")
        assertEquals(4, activity.scripts.size)

        val client = shadowOf(activity.web).webViewClient
        // The client intercepts a link that leaves the unit (true) and leaves a URL under PAGE to
        // the web view (false).
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.com/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(PAGE + "status")))
    }

    @Test
    fun aFailedPageShowsTheErrorPanelAndTryAgainReloads() {
        PrintMateUnit.save(app, UNIT)
        // The share arrives with the launch so the test can show it is delivered only after a
        // successful load, never after an error.
        val activity = launch(send(Uri.parse("content://docs/3"), "%PDF-1.4".toByteArray())).get()
        networkCallbacks().single().onAvailable(ShadowNetwork.newInstance(1))
        val client = shadowOf(activity.web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // A failed subresource is ignored, and only a main-frame failure switches to the error
        // panel.
        client.onReceivedError(activity.web, request(PAGE + "logo.png", mainFrame = false), error)
        assertTrue(activity.shows(R.id.web))

        client.onReceivedError(activity.web, request(PAGE), error)
        assertEquals(activity.getString(R.string.page_error_title), activity.text(R.id.panel_title))
        // onPageFinished still follows the error, and the share must not be injected then.
        activity.finishLoading(PAGE) // still called after the error; the share keeps waiting
        assertFalse(activity.scripts.any { it.contains("openFile(") })
        // Moving to another URL first means lastLoadedUrl can equal PAGE again only if Try again
        // really reloaded.
        activity.web.loadUrl("about:blank") // so that the reload below shows
        activity.click(R.id.primary)
        assertEquals(PAGE, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.shows(R.id.web))
        activity.finishLoading(PAGE)
        // After the successful reload the share is delivered exactly once.
        assertEquals(1, activity.scripts.count { it.contains("openFile(") })
    }

    @Test
    fun theFileFieldOpensThePickerWithItsTypes() {
        val activity = connected()
        var picked: Array<Uri>? = null
        // The accept types mix a MIME type, an extension and a generic type, but the picker
        // receives only application/pdf.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf", ".txt", "application/octet-stream")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(shadowOf(activity.web).webChromeClient
            .onShowFileChooser(activity.web, ValueCallback { picked = it }, params))

        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker uses ACTION_OPEN_DOCUMENT, and its single result Uri reaches the page's
        // callback as a one-element array.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val document = Uri.parse("content://docs/report.pdf")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        assertArrayEquals(arrayOf(document), picked)
    }

    @Test
    fun backStepsThroughThePagesHistoryThenCloses() {
        val activity = connected()
        // With two history entries the first back press goes back within the page, and the second
        // finishes the activity.
        shadowOf(activity.web).pushEntryToHistory(PAGE)
        shadowOf(activity.web).pushEntryToHistory(PAGE + "status")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // ── Shared documents.

    private fun send(uri: Uri, bytes: ByteArray): Intent {
        // Registers the bytes with the shadow content resolver so the activity can read the Uri,
        // then builds a SEND intent carrying that Uri as EXTRA_STREAM.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
    }

    @Test
    fun aSharedDocumentReachesThePageOnce() {
        val pdf = "%PDF-1.4 shared".toByteArray()
        // connected() finishes the first load, which is when the share is injected.
        val activity = connected(send(Uri.parse("content://docs/1"), pdf))
        val opened = activity.scripts.filter { it.contains("openFile(") }
        assertEquals(1, opened.size)
        assertTrue(opened[0].contains(Base64.encodeToString(pdf, Base64.NO_WRAP)))
        // The page receives a file named Shared document typed application/pdf, with the slash
        // escaped as it appears inside the script.
        assertTrue(opened[0].contains("\"Shared document\",{type:\"application\\/pdf\"}"))

        // A later finished load does not send the document again.
        activity.finishLoading(PAGE)
        assertEquals(1, activity.scripts.count { it.contains("openFile(") })
    }

    @Test
    fun sharedTextWaitsForTheStartPage() {
        PrintMateUnit.save(app, UNIT)
        val controller = launch()
        val activity = controller.get().apply { connectAndLoad() }
        // Moves off the start page so the test can show that a new share makes the activity return
        // to PAGE first.
        activity.web.loadUrl(PAGE + "status")
        activity.finishLoading(PAGE + "status")

        // A text share without a stream arrives through newIntent. The activity reloads PAGE and
        // waits for onPageFinished before injecting anything.
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "héllo"))
        assertEquals(PAGE, shadowOf(activity.web).lastLoadedUrl)
        assertFalse(activity.scripts.any { it.contains("openFile(") })
        activity.finishLoading(PAGE)
        // The text is sent as its UTF-8 bytes in Base64, with the accented letter checking that
        // encoding. It goes to the page as Shared text.txt typed text/plain.
        assertTrue(activity.scripts.last().contains(
            Base64.encodeToString("héllo".toByteArray(), Base64.NO_WRAP) +
                "\");const a=new Uint8Array(b.length);"))
        assertTrue(activity.scripts.last().contains("\"Shared text.txt\",{type:\"text\\/plain\"}"))
    }

    @Test
    fun anOversizedShareIsRefused() {
        // One byte more than 8 MiB is refused with a toast as soon as the share is read at launch.
        val activity = launch(send(Uri.parse("content://docs/2"), ByteArray(8 * 1024 * 1024 + 1))).get()
        assertEquals(activity.getString(R.string.share_too_large), ShadowToast.getTextOfLatestToast())
    }
}
