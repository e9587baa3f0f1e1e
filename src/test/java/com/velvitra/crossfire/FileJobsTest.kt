/*
 * Checks the bridge's file jobs in the activity's files folder. Logs and reports are written under
 * their own subfolders. Reports and templates are shared through a chooser wrapping a send intent
 * whose stream is a FileProvider content URI. Names that leave their folder are refused with
 * nothing written. Opening a link in the browser and logging a page message are covered too.
 */
package com.velvitra.crossfire

import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

class FileJobsTest : AppTest() {

    /**
     * The path is relative to filesDir, the same root the bridge writes under.
     */
    private fun file(path: String) = File(activity.filesDir, path)

    /** The share intent inside the chooser that the bridge started. */
    private fun sharedIntent(subject: String): Intent {
        // Takes the next started activity off the queue, so each test can read it only once.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(subject, chooser.getStringExtra(Intent.EXTRA_TITLE))
        // getParcelableExtra without a class argument is deprecated on newer APIs.
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * Reads through the content resolver, so this only succeeds if the provider maps the URI back
     * to the written file.
     */
    private fun served(uri: Uri): ByteArray = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun saveLogWritesUnderLogs() {
        // The first argument becomes a folder under logs, and the second is the file name in it.
        page.saveLog("2026-12-17", "run.txt", "line 1\n")
        assertEquals("line 1\n", file("logs/2026-12-17/run.txt").readText())
    }

    @Test
    fun saveReportSharesTheTextFile() {
        // The arguments are the file name, type, content, chooser and subject title, and the share
        // text. Type "csv" selects text/comma-separated-values.
        page.saveReport("r.csv", "csv", "a,b\n", "Report", "Today's run")
        assertEquals("a,b\n", file("reports/r.csv").readText())
        val share = sharedIntent("Report")
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/comma-separated-values", share.type)
        assertEquals("Report", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Today's run", share.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The provider authority is followed by the "reports" root and the file name.
        assertEquals("content://com.velvitra.fileprovider/reports/r.csv", uri.toString())
        assertArrayEquals("a,b\n".encodeToByteArray(), served(uri))
    }

    @Test
    fun saveReportBinarySharesTheDecodedBytes() {
        val bytes = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0, -1)
        // The content travels as Base64. The bytes include 0 and -1, which text handling would not
        // keep unchanged.
        page.saveReportBinary("r.pdf", "pdf", Base64.encodeToString(bytes, Base64.DEFAULT), "Binary", "pdf")
        assertArrayEquals(bytes, file("reports/r.pdf").readBytes())
        val share = sharedIntent("Binary")
        // Binary reports go as SEND_MULTIPLE with a one-item URI list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals("application/pdf", share.type)
        @Suppress("DEPRECATION")
        assertArrayEquals(bytes, served(share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()))
    }

    @Test
    fun saveConfigurationTemplateSharesJson() {
        page.saveConfigurationTemplate("t.json", "{}", "Template", "")
        val share = sharedIntent("Template")
        assertEquals(Intent.ACTION_SEND, share.action)
        // Templates are shared as text/json.
        assertEquals("text/json", share.type)
    }

    @Test
    fun pathsThatLeaveTheirFolderAreRefused() {
        // Each call tries to climb out of its folder with "..", through the day, the name or a
        // report path.
        page.saveLog("..", "escape.txt", "x")
        page.saveLog("day", "../../escape.txt", "x")
        page.saveReport("../escape.csv", "csv", "x", "s", "d")
        page.saveConfigurationTemplate("../reports2/t.json", "x", "s", "d")
        // Only the two folders exist; no escaped file and no extra folder appears.
        assertEquals(listOf("logs", "reports"), activity.filesDir.list()!!.sorted())
        assertEquals(0, file("logs").list()!!.size + file("reports").list()!!.size)
        // A refused save also starts no chooser.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun remindersPageOpensInTheBrowser() {
        // The URL reaches a VIEW intent unchanged.
        page.openRemindersPage("https://example.org/reminders?id=3")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/reminders?id=3", intent.dataString)
    }

    @Test
    fun slimeLogsThePageMessage() {
        page.slime("hello from the page")
        // The message is logged under the tag LCOJS with a "slime: " prefix.
        assertEquals("slime: hello from the page", ShadowLog.getLogsForTag("LCOJS").last().msg)
    }
}
