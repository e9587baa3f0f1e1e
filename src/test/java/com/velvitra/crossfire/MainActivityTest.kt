/*
 * Checks what MainActivity provides through the bridge. It covers the loaded page, cached chemical
 * names replayed after doneLoading, preferences echoed back as scripts, the geotag from the last
 * location, and the two pickers whose results return to the page. pick answers the chooser the
 * bridge started, using a content URI with a registered stream.
 */
package com.velvitra.crossfire

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class MainActivityTest : AppTest() {

    /**
     * The file where the bridge keeps the last picked chemical names.
     */
    private val cache get() = File(activity.filesDir, "cached_chemical_names.csv")

    @Test
    fun startShowsThePageWithTheBridgeAndReappliesCachedNames() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        // A newline, a carriage return and an apostrophe test how the content is escaped into a
        // script string.
        cache.writeText("1,Water\n2,Isn't\r")
        page.doneLoading()
        assertEquals("rawSetChemicalNames('1,Water\\n2,Isn\\'t\\r');", lastScript())
    }

    @Test
    fun preferencesAreStoredAndSentBack() {
        page.setPreference("units", "metric")
        assertEquals("receiveAppPreference('units', 'metric');", lastScript())
        page.setPreference("sound", "true")
        // "true" reaches the page as a bare boolean, while other values are quoted.
        assertEquals("receiveAppPreference('sound', true);", lastScript())
        page.getPreference("units")
        assertEquals("receiveAppPreference('units', 'metric');", lastScript())
        page.getPreference("never")
        // A key that was never set arrives as undefined.
        assertEquals("receiveAppPreference('never', undefined);", lastScript())
    }

    @Test
    fun geotagComesFromTheLastLocation() {
        page.refreshGeotag()
        // With no location fix yet, the geotag is empty.
        assertEquals("setGeotag('');", lastScript())
        val locationManager = activity.getSystemService(LocationManager::class.java)!!
        // Only a network fix exists, so getGeotag falls back to it.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.5
            longitude = 13.25
        })
        page.refreshGeotag()
        assertEquals("setGeotag('52.5,13.25');", lastScript())
    }

    private fun pick(content: String?, resultCode: Int = Activity.RESULT_OK) {
        // The picker was started for a result as a chooser.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        val uri = Uri.parse("content://picked/file")
        // Null content registers no stream, which is used for the cancelled case.
        content?.let { shadowOf(activity.contentResolver).registerInputStream(uri, it.byteInputStream()) }
        shadowOf(activity).receiveResult(picker, resultCode, Intent().setData(uri))
    }

    @Test
    fun chemicalNamesArePickedCachedAndCleared() {
        page.loadChemicalNames()
        pick("1,Water")
        assertEquals("rawSetChemicalNames('1,Water');", lastScript())
        assertEquals("1,Water", cache.readText())
        page.clearChemicalNames()
        assertFalse(cache.exists())
    }

    @Test
    fun configurationTemplateIsPickedAndSent() {
        page.loadConfigurationTemplate()
        pick("{\"name\": \"a\\\"b\"}\n")
        // The JSON is escaped into a JavaScript string and parsed on the page with JSON.parse.
        assertEquals("receiveConfigurationTemplate(JSON.parse('{\"name\": \"a\\\\\"b\"}\\n'));", lastScript())
    }

    @Test
    fun cancelledPickDoesNothing() {
        page.loadChemicalNames()
        pick(null, Activity.RESULT_CANCELED)
        // No script ran at all, so nothing reached the page.
        assertNull(lastScript())
        assertFalse(cache.exists())
    }
}
