/*
 * Checks PrintMatePrintService by binding it through its IPrintService binder as the system would,
 * with a Spooler client on the other side. Discovery reports a printer to the Spooler. For a
 * queued job, the Spooler writes the document into a descriptor the service reads, and the test
 * polls the job state until the service completes or fails it. A completed job reaches
 * MainActivity through an intent naming a file in the cache's job folder, along with a
 * notification, and the activity clears both on launch.
 */
package com.quabetix.printmate

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import android.util.Base64
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PrintMatePrintServiceTest {

    /** Plays the system's print spooler: keeps the jobs' states and writes a job's document. */
    private class Spooler(private val document: ByteArray) : IPrintServiceClient.Stub() {
        /**
         * Jobs are keyed by id. The service changes their state through setPrintJobState, and the
         * print helper polls that state.
         */
        val jobs = HashMap<PrintJobId, PrintJobInfo>()
        val printers = mutableListOf<PrinterInfo>()

        override fun getPrintJobInfos() = jobs.values.toList()
        override fun getPrintJobInfo(id: PrintJobId) = jobs[id]
        override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
            // getValue throws for an id that was never queued, which fails the test.
            jobs.getValue(id).state = state
            return true
        }
        override fun setPrintJobTag(id: PrintJobId, tag: String?) = true
        /**
         * Writes the whole document and closes the descriptor, so the service reads end of stream
         * after the last byte.
         */
        override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) =
            ParcelFileDescriptor.AutoCloseOutputStream(fd).use { it.write(document) }
        override fun setProgress(id: PrintJobId, progress: Float) {}
        override fun setStatus(id: PrintJobId, status: CharSequence?) {}
        override fun setStatusRes(id: PrintJobId, status: Int, appPackageName: CharSequence?) {}
        override fun onPrintersAdded(added: ParceledListSlice<*>) {
            // Collects every printer that discovery reports, and the test expects exactly one.
            added.list.mapTo(printers) { it as PrinterInfo }
        }
        override fun onPrintersRemoved(removed: ParceledListSlice<*>) {}
        override fun onCustomPrinterIconLoaded(id: PrinterId, icon: Icon?) {}
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Binds the service as the system does, through the print service action. */
    private fun bind(spooler: Spooler): IPrintService {
        // Checks the manifest entry the system looks up: the print service action, the bind
        // permission and the printservice XML metadata.
        val found = app.packageManager.queryIntentServices(
            Intent(PrintService.SERVICE_INTERFACE).setPackage(app.packageName),
            PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(PrintMatePrintService::class.java.name, found.name)
        assertEquals(Manifest.permission.BIND_PRINT_SERVICE, found.permission)
        assertEquals(R.xml.printservice, found.metaData.getInt(PrintService.SERVICE_META_DATA))

        val service = Robolectric.buildService(PrintMatePrintService::class.java).create().get()
        // The binder from onBind is wrapped back into IPrintService and given the Spooler as its
        // client before any discovery or job call.
        return IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
            .apply { setClient(spooler) }
    }

    /** Queues a job and waits until the service has finished or failed it. */
    private fun print(document: ByteArray, label: String): PrintJobInfo {
        val spooler = Spooler(document)
        val job = PrintJobInfo().apply {
            id = PrintJobId()
            this.label = label
            state = PrintJobInfo.STATE_QUEUED
        }
        spooler.jobs[job.id] = job
        bind(spooler).onPrintJobQueued(job)
        // Sleeps and idles the main looper so posted callbacks run, and fails after ten seconds if
        // the job is still queued or started.
        val deadline = System.currentTimeMillis() + 10_000
        while (job.state == PrintJobInfo.STATE_QUEUED || job.state == PrintJobInfo.STATE_STARTED) {
            check(System.currentTimeMillis() < deadline) { "job still ${job.state}" }
            Thread.sleep(10)
            idle()
        }
        return job
    }

    @Test
    fun discoveryOffersOnePrinterNamedAfterTheSavedUnit() {
        PrintMateUnit.save(app, UNIT)
        val spooler = Spooler(ByteArray(0))
        bind(spooler).apply {
            createPrinterDiscoverySession()
            startPrinterDiscovery(null)
        }
        // Discovery results are posted, so the looper must run before the printers are read.
        idle()
        val printer = spooler.printers.single()
        assertEquals("PrintMate-7F3A", printer.name)
        val capabilities = printer.capabilities!!
        // The capabilities are fixed: an A4 default, a single 180 dpi resolution and monochrome
        // only.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, capabilities.defaults.mediaSize)
        assertEquals(180, capabilities.resolutions.single().horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.colorModes)
    }

    @Test
    fun aQueuedJobReachesTheUnitsPageAsAPdf() {
        PrintMateUnit.save(app, UNIT)
        val pdf = "%PDF-1.4 job".toByteArray()
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(pdf, "Report").state)

        // Completing the job starts MainActivity with an intent naming the job file, and posts a
        // notification carrying the job's label.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(app.getString(R.string.print_ready_text, "Report"),
            notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT))
        // jobFile resolves the intent's file extra inside the job folder, and its bytes must equal
        // what the Spooler wrote.
        val file = PrintMatePrintService.jobFile(app, opened)!!
        assertArrayEquals(pdf, file.readBytes())

        // Launching with that intent consumes the file and clears the notification before the page
        // has even loaded.
        val activity = launch(opened).get()
        assertFalse(file.exists())
        assertTrue(notifications.allNotifications.isEmpty())
        activity.connectAndLoad()
        assertTrue(activity.scripts.last().contains(Base64.encodeToString(pdf, Base64.NO_WRAP)))
        // The job's label, with .pdf added, becomes the name of the file given to the page.
        assertTrue(activity.scripts.last().contains("\"Report.pdf\",{type:\"application\\/pdf\"}"))
    }

    @Test
    fun anEmptyJobFails() {
        // A zero-byte document fails the job and opens no activity.
        assertEquals(PrintJobInfo.STATE_FAILED, print(ByteArray(0), "Empty").state)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aJobNamingAFileOutsideTheJobFolderGivesNone() {
        // One file sits outside the job folder and one dot-named file sits inside it. jobFile
        // gives null for both a parent-relative name and a dot name, even though each file exists.
        val jobs = File(app.cacheDir, "print-jobs").apply { mkdirs() }
        File(app.cacheDir, "x").writeText("x")
        File(jobs, ".x").writeText("x")
        for (name in listOf("../x", ".x")) {
            assertNull(PrintMatePrintService.jobFile(app,
                Intent().putExtra(PrintMatePrintService.EXTRA_FILE, name)))
        }
    }
}
