package com.quabetix.printmate

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.IOException

/**
 * One window: the PrintMate page while the phone is connected to the unit's Wi-Fi, or a
 * status panel while it is not.
 *
 * The page is the firmware's own, at [PRINT_PAGE].
 */
class MainActivity : ComponentActivity(), PrintMateLink.Listener {

    private lateinit var web: WebView
    private lateinit var panel: View
    private lateinit var panelTitle: TextView
    private lateinit var panelText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var primary: Button
    private lateinit var secondary: Button
    private lateinit var unitName: TextView
    private lateinit var changeUnit: Button

    private lateinit var link: PrintMateLink
    private var unit: PrintMateUnit? = null

    /** The page's file field, answered by the system's document picker. */
    private var fileChooser: ValueCallback<Array<Uri>>? = null

    /** True once the current page has finished loading. A document shared before this point
     *  waits in [pendingShare]. */
    private var pageReady = false
    /**
     * Only one share waits; a newer one replaces it.
     */
    private var pendingShare: SharedDocument? = null

    // A unit's Wi-Fi QR code pairs it.
    private val scanWifiQr = registerForActivityResult(ScanContract()) { result ->
        val scanned = result.contents ?: return@registerForActivityResult
        val pairing = PrintMateUnit.fromWifiQr(scanned)
        if (pairing != null && pairing.isValid) pair(pairing)
        else Toast.makeText(this, R.string.scan_not_printmate, Toast.LENGTH_LONG).show()
    }

    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        fileChooser?.onReceiveValue(uri?.let { arrayOf(it) })
        fileChooser = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        panel = findViewById(R.id.panel)
        panelTitle = findViewById(R.id.panel_title)
        panelText = findViewById(R.id.panel_text)
        progress = findViewById(R.id.progress)
        primary = findViewById(R.id.primary)
        secondary = findViewById(R.id.secondary)
        unitName = findViewById(R.id.unit_name)
        changeUnit = findViewById(R.id.change_unit)
        findViewById<TextView>(R.id.app_version).text =
            getString(R.string.app_version, BuildConfig.VERSION_NAME, BuildConfig.BUILD_DATE)

        // Keep it clear of the status bar, the navigation bar and the keypad.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { view, insets ->
            val inset = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // The keypad's inset is included, so the bottom padding grows while it is open.
            view.updatePadding(left = inset.left, right = inset.right,
                               top = inset.top, bottom = inset.bottom)
            // Consumed here, so no child view applies the same insets again.
            WindowInsetsCompat.CONSUMED
        }

        changeUnit.setOnClickListener { showPairing() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back moves through the page's own history first, and only closes the app at its start.
            override fun handleOnBackPressed() {
                // While the panel is showing, Back closes the app even if the hidden page has
                // history.
                if (web.visibility == View.VISIBLE && web.canGoBack()) web.goBack() else finish()
            }
        })

        setUpWebView()
        link = PrintMateLink(this, this)
        unit = PrintMateUnit.load(this)

        takeShare(intent)
        // When the permission request is launched, start() runs from its result instead, so
        // pairing or connecting waits for that dialog to close.
        if (!askNotificationsOnce()) start()
    }

    /** Asks for the notification permission once per install; true if the request was launched. */
    private fun askNotificationsOnce(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return false
        val seen = getSharedPreferences("app", MODE_PRIVATE)
        if (seen.getBoolean("asked_notifications", false)) return false
        // Recorded before launching, so a dismissed dialog is not shown again either.
        seen.edit { putBoolean("asked_notifications", true) }
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        return true
    }

    private fun start() = if (unit == null) showPairing() else connect()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeShare(intent)
        // A page that is already loaded gets the share now. Otherwise it is delivered from
        // onPageFinished.
        deliverShare()
    }

    override fun onDestroy() {
        // The link is released before the WebView is destroyed.
        link.release()
        web.destroy()
        super.onDestroy()
    }

    // ── Pairing.

    private fun showPairing() {
        // The old unit's connection is released before pairing another.
        link.release()
        hidePage()
        unitName.text = getString(R.string.app_name)
        changeUnit.visibility = View.GONE
        showPanel(getString(R.string.pair_title), getString(R.string.pair_text), busy = false,
            primaryText = getString(R.string.pair_scan), onPrimary = ::scan,
            secondaryText = getString(R.string.pair_manual), onSecondary = ::askManually)
    }

    private fun scan() {
        scanWifiQr.launch(ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false))
    }

    private fun askManually() {
        // 20 dp in pixels: at density 2.0 this is 40 px sideways and 20 px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val ssid = EditText(this).apply {
            hint = getString(R.string.manual_ssid_hint)
            setText("PrintMate-")
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val password = EditText(this).apply {
            hint = getString(R.string.manual_password_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        val form = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(ssid)
            addView(password)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.manual_title)
            .setView(form)
            .setPositiveButton(R.string.ok) { _, _ ->
                val typed = PrintMateUnit(ssid.text.toString().trim(), password.text.toString().trim())
                if (typed.isValid) pair(typed)
                else Toast.makeText(this, R.string.manual_invalid, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun pair(newUnit: PrintMateUnit) {
        PrintMateUnit.save(this, newUnit)
        unit = newUnit
        connect()
    }

    // ── Connection.

    private fun connect() {
        // No saved unit means there is nothing to connect to, so pairing is shown instead.
        val current = unit ?: return showPairing()

        // On Android 13+ the nearby Wi-Fi permission is asked for once before connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED && !askedNearby) {
            // Set before launching, so the connect() in the result goes ahead whether the
            // permission was granted or denied. It is not saved, so a new activity asks again.
            askedNearby = true
            askNearby.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
            return
        }

        unitName.text = current.ssid
        changeUnit.visibility = View.VISIBLE
        hidePage()
        showPanel(getString(R.string.connecting_title, current.ssid),
            getString(R.string.connecting_text), busy = true,
            secondaryText = getString(R.string.use_another), onSecondary = ::showPairing)
        link.connect(current)
    }

    private var askedNearby = false

    private val askNearby = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        connect()
    }

    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { start() }

    override fun onConnected() {
        pageReady = false     // Set again once the new page has finished loading.
        panel.visibility = View.GONE
        web.visibility = View.VISIBLE
        // Each connection loads the start page afresh, so the page never keeps state from an
        // earlier connection.
        web.loadUrl(PRINT_PAGE)
    }

    override fun onUnavailable() {
        // With no unit paired, there is no panel to show.
        val current = unit ?: return
        hidePage()
        showPanel(getString(R.string.unavailable_title, current.ssid),
            getString(R.string.unavailable_text), busy = false,
            primaryText = getString(R.string.try_again), onPrimary = ::connect,
            secondaryText = getString(R.string.use_another), onSecondary = ::showPairing)
    }

    override fun onLost() {
        hidePage()
        showPanel(getString(R.string.lost_title), getString(R.string.lost_text), busy = false,
            primaryText = getString(R.string.try_again), onPrimary = ::connect,
            secondaryText = getString(R.string.use_another), onSecondary = ::showPairing)
    }

    // ── The page itself.

    private fun setUpWebView() {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // No file access: the page does not need it.
            allowFileAccess = false
        }
        web.webViewClient = object : WebViewClient() {
            // Only the unit's own pages load here; any other address is not loaded.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.url.host != PRINT_HOST

            // The page's changes are reapplied after every finished load, since each load
            // resets them.
            override fun onPageFinished(view: WebView, url: String) {
                view.evaluateJavascript(LOCK_DOCUMENT, null)
                // TIDY_DEVICE writes only when the text differs, and a rewritten date no longer
                // matches its pattern. So the observer settles after one extra pass of its own
                // edits. Months are numbered by their offset in the name string divided by three,
                // plus one: "Mar" at 6 gives 3.
                view.evaluateJavascript(TIDY_DEVICE, null)
                // Set only after both scripts have been queued, so a share is never run before
                // them. A page hidden by a failed load (this still fires after the error) is
                // not ready.
                pageReady = view.visibility == View.VISIBLE
                deliverShare()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed images or scripts are ignored; only a failed page replaces the view with
                // the panel.
                if (!request.isForMainFrame) return
                hidePage()
                showPanel(getString(R.string.page_error_title), getString(R.string.page_error_text),
                    busy = false, primaryText = getString(R.string.try_again),
                    onPrimary = ::onConnected, secondaryText = getString(R.string.use_another),
                    onSecondary = ::showPairing)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An earlier request still open is answered with null first, so the page is not
                // left waiting on it.
                fileChooser?.onReceiveValue(null)
                fileChooser = callback
                // The file field's own MIME types; none usable means anything.
                val kinds = params.acceptTypes.filter { it.contains('/') &&
                    it != "application/octet-stream" }
                pickFile.launch(kinds.ifEmpty { listOf("*/*") }.toTypedArray())
                return true
            }
        }
    }

    private fun hidePage() {
        web.visibility = View.GONE
        // A share waits until the next page has finished loading.
        pageReady = false
    }

    // ── Something shared with PrintMate.

    private fun takeShare(intent: Intent?) {
        if (intent == null) return
        // A job queued by the system print service.
        if (intent.action == PrintMatePrintService.ACTION_PRINT_JOB) return takePrintJob(intent)
        try {
            // A null result leaves any share already waiting in place.
            SharedDocument.from(intent, contentResolver)?.let { pendingShare = it }
        } catch (_: SharedDocument.TooLarge) {
            Toast.makeText(this, R.string.share_too_large, Toast.LENGTH_LONG).show()
        } catch (_: IOException) {
            Toast.makeText(this, R.string.share_unreadable, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A document queued by [PrintMatePrintService]: its file is read as a PDF share and
     * deleted either way.
     */
    private fun takePrintJob(intent: Intent) {
        // The job's notification is no longer needed.
        getSystemService(android.app.NotificationManager::class.java)
            .cancel(PrintMatePrintService.NOTIFICATION_ID)

        // Without a file, nothing is queued, though the notification has already been cancelled.
        val file = PrintMatePrintService.jobFile(this, intent) ?: return
        val label = intent.getStringExtra(PrintMatePrintService.EXTRA_LABEL) ?: "Document"
        try {
            // "Report" becomes "Report.pdf"; "scan.PDF" is kept as it is.
            val name = if (label.endsWith(".pdf", ignoreCase = true)) label else "$label.pdf"
            pendingShare = SharedDocument(name, "application/pdf", file.readBytes())
        } catch (_: IOException) {
            Toast.makeText(this, R.string.share_unreadable, Toast.LENGTH_LONG).show()
        } finally {
            // The file is deleted even when reading it failed.
            file.delete()
        }
    }

    private fun deliverShare() {
        val shared = pendingShare ?: return
        // Held back until the page has finished loading.
        if (!pageReady) return
        // With no URL yet, the path is not "/" either, so the start page is loaded first and the
        // share waits for it.
        if (Uri.parse(web.url ?: "").path != "/") {
            // Not on the start page: go there, and the share waits until it has loaded.
            pageReady = false
            web.loadUrl(PRINT_PAGE)
            return
        }
        // Cleared before the script runs, so each share reaches the page at most once.
        pendingShare = null
        web.evaluateJavascript(shared.toPageScript(), null)
    }

    // ── Panel.

    private fun showPanel(title: String, text: String, busy: Boolean,
                          primaryText: String? = null, onPrimary: (() -> Unit)? = null,
                          secondaryText: String? = null, onSecondary: (() -> Unit)? = null) {
        panel.visibility = View.VISIBLE
        panelTitle.text = title
        panelText.text = text
        progress.visibility = if (busy) View.VISIBLE else View.GONE

        bind(primary, primaryText, onPrimary)
        bind(secondary, secondaryText, onSecondary)
    }

    private fun bind(button: Button, label: String?, action: (() -> Unit)?) {
        // A null label hides the button. Each call replaces the listener, so an earlier panel's
        // action never fires.
        button.visibility = if (label == null) View.GONE else View.VISIBLE
        button.text = label
        button.setOnClickListener { action?.invoke() }
    }

    private companion object {
        /** The firmware's own page, served by the unit. */
        const val PRINT_HOST = "192.168.4.1"
        /**
         * Ends in "/", so its path matches the start-page check in deliverShare.
         */
        const val PRINT_PAGE = "http://$PRINT_HOST/"

        /** Makes the page's text box read-only, with a hint to open a file instead. */
        const val LOCK_DOCUMENT =
            "(function(){var t=document.getElementById('text');if(t){t.readOnly=true;" +
            "t.placeholder='Open a PDF or .txt file';}})();"

        /** Drops the ESP-IDF version from the firmware line and writes the build date as
         *  dd/mm/yy, again whenever the page changes them. */
        const val TIDY_DEVICE =
            "(function(){var f=document.getElementById('d_firmware'),b=document.getElementById('d_built');if(!f)return;" +
            "function tidy(){var t=f.textContent,c=t.replace(/\\s*\\(ESP-IDF[^)]*\\)/,'');if(c!==t)f.textContent=c;" +
            "if(!b)return;var m=b.textContent.match(/^([A-Z][a-z]{2})\\s+(\\d{1,2})\\s+(\\d{4})\$/);" +
            "if(m){var n='JanFebMarAprMayJunJulAugSepOctNovDec'.indexOf(m[1])/3+1;" +
            "b.textContent=('0'+m[2]).slice(-2)+'/'+('0'+n).slice(-2)+'/'+m[3].slice(2);}}" +
            "tidy();new MutationObserver(tidy).observe(f.parentNode,{childList:true,subtree:true,characterData:true});})();"
    }
}
