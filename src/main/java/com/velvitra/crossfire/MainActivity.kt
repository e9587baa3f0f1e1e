/*
 * Hosts the app's page in a WebView with JavaScript on. onCreate creates the WebviewDelegate
 * bridge and the BluetoothDelegate that reports through it, links them both ways, and exposes the
 * bridge to scripts as "Android". It then loads the bundled index.html and asks for any missing
 * Bluetooth and location permissions. The bridge calls back into the activity for preferences, the
 * last known location and the two file pickers. Pick results go back to the bridge as content
 * URIs.
 */
package com.velvitra.crossfire

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The start: shows the app's page in a WebView with WebviewDelegate joined to it as "Android", and
 * holds what the bridge asks of the activity (preferences, geotag, file pickers).
 */
class MainActivity : ComponentActivity() {

    /**
     * Public so the bridge's callers can reach it. It is assigned in onCreate, before any pick
     * result can arrive.
     */
    lateinit var webviewDelegate: WebviewDelegate
    private lateinit var bluetoothDelegate: BluetoothDelegate

    /**
     * Registered as a property initializer, so registration happens at construction, before the
     * activity starts, as registerForActivityResult requires. A cancelled pick or one with no URI
     * never calls the bridge.
     */
    val chemicalNamesResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pickedUri(result)?.let { webviewDelegate.loadChemicalNamesCallback(it) }
        }

    val configTemplateResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pickedUri(result)?.let { webviewDelegate.loadConfigurationTemplateCallback(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webviewDelegate = WebviewDelegate(this, webView)
        // BluetoothDelegate needs the bridge, so the bridge is built first and handed the delegate
        // afterwards.
        bluetoothDelegate = BluetoothDelegate(this, webviewDelegate)
        webviewDelegate.assignBluetoothDelegate(bluetoothDelegate)
        // Added before loadUrl so "Android" already exists when the page first runs.
        webView.addJavascriptInterface(webviewDelegate, "Android")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
        requestMissingPermissions()
    }

    private fun requestMissingPermissions() {
        // Only permissions not yet granted are requested, and nothing is requested when all are
        // held.
        val missing = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 1)
        }
    }

    /**
     * Null on cancel or when the result carries no data URI.
     */
    private fun pickedUri(result: ActivityResult) =
        if (result.resultCode == RESULT_OK) result.data?.data else null

    /**
     * Returns null for a key that was never set.
     */
    fun checkAppPreference(key: String): String? =
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null)

    fun setAppPreference(key: String, value: String) {
        // apply() commits asynchronously, but a read right after sees the new value through the
        // same preferences object.
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /** The last known location as "latitude,longitude", from GPS, else the network; "" when none. */
    fun getGeotag(): String {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS comes first and the network is the fallback. A network fix at 52.5, 13.25 gives
        // "52.5,13.25".
        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: return ""
        return "${location.latitude},${location.longitude}"
    }

    companion object {
        private const val PREFERENCES = "app_preferences"
    }
}
