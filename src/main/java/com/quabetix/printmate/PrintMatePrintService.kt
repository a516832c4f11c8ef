package com.quabetix.printmate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import java.io.File
import java.io.IOException

/**
 * Offers PrintMate as a printer in the system Print menu and hands spooled
 * jobs over to the app.
 */
class PrintMatePrintService : PrintService() {

    private val main = Handler(Looper.getMainLooper())

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession = Session()

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        printJob.cancel()
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        // start() moves the queued job to started, which fail() and complete() expect; all three
        // must run on the main thread.
        printJob.start()

        val label = printJob.info.label.ifBlank { "Document" }
        val data = printJob.document.data
        if (data == null) {
            printJob.fail(getString(R.string.print_failed))
            return
        }

        // Spool on a worker thread, then finish the job back on the main thread.
        Thread {
            // Any IOException, including the empty-file case, becomes a failed job instead of a
            // crash.
            val spooled = try {
                spool(data, label)
            } catch (_: IOException) {
                null
            }
            // PrintJob calls are main-thread only, hence the post back from the worker.
            main.post {
                if (spooled == null) {
                    printJob.fail(getString(R.string.print_failed))
                } else {
                    handOver(spooled, label)
                    printJob.complete()
                }
            }
        }.start()
    }

    /**
     * Copies the document into the job dir under the cache dir, pruning spool
     * files older than [STALE_MS] on the way.
     */
    private fun spool(data: ParcelFileDescriptor, label: String): File {
        val dir = File(cacheDir, JOB_DIR).apply { mkdirs() }

        val now = System.currentTimeMillis()
        // Pruning runs before the new file is written, so the current job is never removed; a null
        // listing skips pruning.
        dir.listFiles()
            ?.filter { now - it.lastModified() > STALE_MS }
            ?.forEach { it.delete() }

        // Only this name leaves the service, via jobIntent; jobFile maps it back into the same
        // dir.
        val out = File(dir, "job-$now.pdf")
        data.use { fd ->
            ParcelFileDescriptor.AutoCloseInputStream(fd).use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
        }
        // An empty file means nothing was read and the job is dead.
        if (out.length() == 0L) throw IOException("empty print job: $label")
        return out
    }

    /**
     * Opens the job in the app and also posts a notification that opens it.
     */
    private fun handOver(file: File, label: String) {
        val intent = jobIntent(this, file, label)
        try {
            // Starting an activity from a service can be refused, for example while the app is in
            // the background.
            startActivity(intent)
        } catch (_: RuntimeException) {
            // Start refused; the notification below still offers the job.
        }

        val manager = getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel only updates its name, so doing this per job is
        // harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                getString(R.string.print_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )

        // Request code 0 with the same action and component gives every job the same
        // PendingIntent; FLAG_UPDATE_CURRENT swaps in the newest extras.
        val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle(getString(R.string.print_ready_title))
            .setContentText(getString(R.string.print_ready_text, label))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()

        try {
            // The fixed id means each new job replaces the previous notification.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Notifications not permitted; nothing more to do from here.
        }
    }

    private inner class Session : PrinterDiscoverySession() {

        override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
            addPrinters(listOf(printer()))
        }

        override fun onStopPrinterDiscovery() {}

        override fun onValidatePrinters(printerIds: List<PrinterId>) {}

        override fun onStartPrinterStateTracking(printerId: PrinterId) {
            // Re-adding under the same id refreshes the name from whichever unit is saved now.
            addPrinters(listOf(printer()))
        }

        override fun onStopPrinterStateTracking(printerId: PrinterId) {}

        override fun onDestroy() {}

        private fun printer(): PrinterInfo {
            val unit = PrintMateUnit.load(this@PrintMatePrintService)

            // Name the printer for the saved unit, or the app if there is none.
            val name = unit?.ssid ?: getString(R.string.app_name)
            // One fixed local id, so the system sees a single printer whichever unit is saved.
            val id = generatePrinterId(PRINTER_LOCAL_ID)

            // A4 is the default size, 180 dpi the only resolution, monochrome the only colour
            // mode, with no minimum margins.
            val capabilities = PrinterCapabilitiesInfo.Builder(id)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A5, false)
                .addResolution(PrintAttributes.Resolution("r180", "180 dpi", 180, 180), true)
                .setColorModes(
                    PrintAttributes.COLOR_MODE_MONOCHROME,
                    PrintAttributes.COLOR_MODE_MONOCHROME,
                )
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

            return PrinterInfo.Builder(id, name, PrinterInfo.STATUS_IDLE)
                .setDescription(getString(R.string.print_printer_description))
                .setCapabilities(capabilities)
                .build()
        }
    }

    companion object {
        private const val CHANNEL = "print_jobs"
        const val NOTIFICATION_ID = 1

        /** Staging dir under cacheDir for spooled print jobs. */
        private const val JOB_DIR = "print-jobs"

        /** Print spool files older than this get pruned. Not configurable. */
        private const val STALE_MS = 24L * 60L * 60L * 1000L

        const val EXTRA_FILE = "file"
        const val EXTRA_LABEL = "label"

        private const val PRINTER_LOCAL_ID = "printmate"

        const val ACTION_PRINT_JOB = "com.quabetix.printmate.PRINT_JOB"

        /** Carries only the spool file's name; [jobFile] resolves it back. */
        fun jobIntent(context: Context, file: File, label: String): Intent =
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_PRINT_JOB)
                .putExtra(EXTRA_FILE, file.name)
                .putExtra(EXTRA_LABEL, label)
                // Needed to start an activity from a non-activity context.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * Resolves a job intent back to a file we actually spooled.
         *
         * Names containing '/' or starting with '.' are rejected, and the rest is
         * looked up only inside our own job dir.
         */
        fun jobFile(context: Context, intent: Intent): File? {
            val name = intent.getStringExtra(EXTRA_FILE) ?: return null
            // Rejecting '/' keeps the lookup inside the job dir; a leading '.' also rules out "."
            // and "..".
            if (name.contains('/') || name.startsWith(".")) return null
            // Null when the file is gone, for example after pruning, or when the name is a
            // directory.
            return File(File(context.cacheDir, JOB_DIR), name).takeIf { it.isFile }
        }
    }
}
