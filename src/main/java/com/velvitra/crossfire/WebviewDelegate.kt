/*
 * Connects a WebView page to native Android features: methods marked @JavascriptInterface are
 * called by page script, and the other public methods send events back by building JavaScript call
 * strings that runScript posts to the WebView. Bluetooth requests from the page go to a
 * BluetoothDelegate, which must be set through assignBluetoothDelegate before transmit, scan,
 * connect or disconnect run. Results come back through connected, discoveredPeripheral,
 * characteristicUpdated and similar methods. Log, report and template files are written under the
 * app's files directory after an isInsideDirectory check, then shared through a FileProvider URI
 * and a chooser. Files picked with MainActivity's launchers return through the Callback methods,
 * and chemical names are also cached on disk so that doneLoading can apply them again.
 */
package com.velvitra.crossfire

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException

/**
 * Several methods cast context to MainActivity, so constructing this with any other Context makes
 * those calls throw ClassCastException.
 */
class WebviewDelegate(private val context: Context, private val webview: WebView) {

    // Reference to the BluetoothDelegate
    private lateinit var bluetoothDelegate: BluetoothDelegate

    /**
     * Reset to empty whenever the page asks to connect or disconnect.
     */
    private var buffer: String = ""

    // Assign bluetooth delegate
    fun assignBluetoothDelegate(delegate: BluetoothDelegate) {
        // Must run before any bridge call that uses bluetoothDelegate, because reading an
        // unassigned lateinit property throws UninitializedPropertyAccessException.
        bluetoothDelegate = delegate
    }

    fun bluetoothStatus(state: String, command: String) {
        runScript("bluetoothStatus('$state', '$command');")
    }

    @JavascriptInterface
    fun transmit(msg: String) {
        Log.i("LCOJS", "transmit: $msg")
        // The page sends the payload base64-encoded, and decodeToString reads the bytes as UTF-8.
        // For example, "SGk=" becomes "Hi". Input that is not valid base64 makes Base64.decode
        // throw before anything is sent.
        val msgBytes = Base64.decode(msg, Base64.DEFAULT)
        val safeMsg = msgBytes.decodeToString()
        Log.i("LCOJS", "transmit: $safeMsg")
        bluetoothDelegate.doSendData(safeMsg)
    }

    @JavascriptInterface
    fun doneLoading() {
        // The page calls this once its script is ready, so rawSetChemicalNames exists by the time
        // the cached names are applied.
        Log.d("LCOJS", "Top of doneLoading()")
        // Place for operations that need to run at JavaScript init..
        loadCachedChemicalNames()
    }

    @JavascriptInterface
    fun scan() {
        Log.d("LCOJS", "Top of scan()")
        bluetoothDelegate.doStartScan()
    }

    @JavascriptInterface
    fun connect(addr: String) {
        // Strips leading and trailing characters with codes up to space, which covers both
        // whitespace and control characters.
        val addrTrimmed = addr.trim { it <= ' ' }
        buffer = "" // reset value just in case
        bluetoothDelegate.doConnect(addrTrimmed)
    }

    @JavascriptInterface
    fun disconnect() {
        buffer = "" // reset value just in case
        bluetoothDelegate.disconnectGattServer()
    }

    @JavascriptInterface
    fun slime(msg: String) {
        Log.d("LCOJS", "slime: " + msg)
    }

    @JavascriptInterface
    fun saveLog(directory: String, filename: String, data: String) {
        val logsSubdirectory =
            File(context.filesDir, "logs")
        if (!logsSubdirectory.exists()) {
            logsSubdirectory.mkdirs() // Create logs subdirectory if it doesn't exist
        }
        // The directory and filename come from the page, so the combined path is checked before
        // any folder is created beneath logs.
        val logsToday = File(logsSubdirectory.path, directory)
        val file = File(logsToday, filename)
        // For example, directory "../reports" resolves to filesDir/reports/..., which does not
        // start with filesDir/logs/, so nothing is written.
        if (!isInsideDirectory(logsSubdirectory, file)) {
            Log.d("LCO", "failed to write file")
            return
        }
        if (!logsToday.exists()) {
            logsToday.mkdirs() // Create individual logs subdirectory if it doesn't exist
        }
        try {
            // FileWriter opened this way replaces any existing file of the same name. A failure is
            // only logged and the page gets no reply.
            FileWriter(file).use { fileWriter ->
                fileWriter.append(data)
                fileWriter.flush()
            }
        } catch (e: Exception) {
            Log.d("LCO", "failed to write file")
        }
    }

    @JavascriptInterface
    fun saveReport(filename: String, filetype: String, data: String, subject: String, description: String) {
        val reportsSubdirectory =
            File(context.filesDir, "reports")
        if (!reportsSubdirectory.exists()) {
            reportsSubdirectory.mkdirs() // Create reports subdirectory if it doesn't exist
        }
        // filetype is an extension without the dot, such as "pdf" giving "application/pdf". An
        // unknown extension yields null, which is passed straight to setType.
        val mime: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype)
        val file = File(reportsSubdirectory, filename)
        if (!isInsideDirectory(reportsSubdirectory, file)) {
            Log.d("LCO", "failed to write file")
            return
        }
        try {
            FileWriter(file).use { fileWriter ->
                fileWriter.append(data)
                fileWriter.flush()
            }
        } catch (e: Exception) {
            Log.d("LCO", "failed to write file")
            return
        }
        // getUriForFile throws IllegalArgumentException if the file is outside the paths
        // configured for this authority. It runs only after a successful write.
        val uri =
            FileProvider.getUriForFile(
                context,
                "com.velvitra.fileprovider",
                file
            )
        // ShareCompat builds the base intent, and the action is then set explicitly. The read
        // grant lets the chosen app open the content URI.
        val shareIntent =
            ShareCompat.IntentBuilder(context)
                .setStream(uri)
                .setType(mime)
                .intent
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, description)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(shareIntent, subject))
    }

    @JavascriptInterface
    fun saveReportBinary(filename: String, filetype: String, data: String, subject: String, description: String) {
        // Decoding happens first, so invalid base64 throws before the reports folder is touched.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val reportsSubdirectory =
            File(context.filesDir, "reports")
        if (!reportsSubdirectory.exists()) {
            reportsSubdirectory.mkdirs() // Create reports subdirectory if it doesn't exist
        }
        val mime: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype)
        val file = File(reportsSubdirectory, filename)
        if (!isInsideDirectory(reportsSubdirectory, file)) {
            Log.d("LCO", "failed to write file")
            return
        }
        try {
            FileOutputStream(file).use { fileWriter ->
                fileWriter.write(bytes)
                fileWriter.flush()
            }
        } catch (e: Exception) {
            Log.d("LCO", "failed to write file")
            return
        }
        val uri =
            FileProvider.getUriForFile(
                context,
                "com.velvitra.fileprovider",
                file
            )
        // Unlike saveReport, the URI goes into a one-element EXTRA_STREAM list under
        // ACTION_SEND_MULTIPLE rather than through setStream.
        val shareIntent =
            ShareCompat.IntentBuilder(context)
                .setType(mime)
                .intent
                .setAction(Intent.ACTION_SEND_MULTIPLE)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, description)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri))
        context.startActivity(Intent.createChooser(shareIntent, subject))
    }


    @JavascriptInterface
    fun refreshGeotag() {
        // Whatever getGeotag returns is placed between quotes as the single argument to setGeotag.
        val geotag = (context as MainActivity).getGeotag()
        runScript("setGeotag('$geotag');")
    }

    @JavascriptInterface
    fun loadChemicalNames() {
        // Accepts any openable file type. The chosen Uri goes to MainActivity's
        // chemicalNamesResultLauncher, and loadChemicalNamesCallback is the method here that reads
        // such a Uri.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        val pickerIntent = Intent.createChooser(intent, "Select chemical names file")
        (context as MainActivity).chemicalNamesResultLauncher.launch(pickerIntent)
    }

    @JavascriptInterface
    fun clearChemicalNames() {
        // Only removes the cached file on disk. No script runs, so names already shown in the page
        // stay until it reloads or changes them.
        deleteCachedChemicalNames()
    }

    @JavascriptInterface
    fun loadConfigurationTemplate() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // The result goes to configTemplateResultLauncher, and loadConfigurationTemplateCallback
        // is the matching reader here.
        val pickerIntent = Intent.createChooser(intent, "Select configuration template")
        (context as MainActivity).configTemplateResultLauncher.launch(pickerIntent)
    }

    @JavascriptInterface
    fun saveConfigurationTemplate(filename: String, data: String, subject: String, description: String) {
        // Save the configuration template as a file in the reports directory and share it
        val reportsSubdirectory =
            File(context.filesDir, "reports")
        if (!reportsSubdirectory.exists()) {
            reportsSubdirectory.mkdirs() // Create reports subdirectory if it doesn't exist
        }
        val file = File(reportsSubdirectory, filename)
        if (!isInsideDirectory(reportsSubdirectory, file)) {
            Log.d("LCO", "failed to write file")
            return
        }
        try {
            FileWriter(file).use { fileWriter ->
                fileWriter.append(data)
                fileWriter.flush()
            }
        } catch (e: Exception) {
            Log.d("LCO", "failed to write file")
            return
        }
        val uri =
            FileProvider.getUriForFile(
                context,
                "com.velvitra.fileprovider",
                file
            )
        val shareIntent =
            ShareCompat.IntentBuilder(context)
                .setStream(uri)
                .setType("text/json")
                .intent
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, description)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(shareIntent, subject))
    }

    @JavascriptInterface
    fun openRemindersPage(url: String) {
        // Uri.parse does not validate the text, and openExternalPage quietly ignores a URI that no
        // app can open.
        val parsedUrl = Uri.parse(url)
        openExternalPage(parsedUrl)
    }

    @JavascriptInterface
    fun getPreference(key: String) {
        Log.d("LCO-Prefs", "getPreference called with key: $key")
        // The looked-up value may be null, which sendPreference turns into undefined.
        sendPreference(key, (context as MainActivity).checkAppPreference(key))
    }

    @JavascriptInterface
    fun setPreference(key: String, value: String) {
        Log.d("LCO-Prefs", "setPreference called with key $key, value $value")
        // Set value
        (context as MainActivity).setAppPreference(key, value)
        // Send to JS so the DOM can be updated, etc.
        sendPreference(key, context.checkAppPreference(key))
    }

    private fun sendPreference(key: String, value: String?) {
        Log.d("LCO-Prefs", "sendPreference called with key $key, value $value")
        // null is sent as JS undefined, and "true"/"false" are sent as booleans. Anything else
        // becomes an escaped, quoted string, so "5" arrives as '5', not the number 5.
        val formattedValue = if (value == null) {
            "undefined"
        } else if (value == "true" || value == "false") {
            value
        } else {
            "'${escapeJsString(value)}'"
        }
        // For example, key "theme" with value "dark" produces receiveAppPreference('theme',
        // 'dark');.
        val script = "receiveAppPreference('$key', $formattedValue);"
        Log.d("LCO-Prefs", script)
        runScript(script)
    }

    fun startScan() {
        runScript("startScan();")
    }

    fun stopScan() {
        runScript("stopScan();")
    }

    fun timeoutScan() {
        runScript("timeoutScan();")
    }

    fun discoveredPeripheral(name: String, uuid: String, rssi: String) {
        // Peripheral names come from remote devices, so escape them before embedding in script
        runScript("discoveredPeripheral('${escapeJsString(name)}', '$uuid', '$rssi');")
    }

    fun connected() {
        runScript("connected();")
    }

    fun disconnected(reason: String) {
        runScript("disconnected('$reason');")
    }

    fun characteristicUpdated(data: String) {
        // Base64 with no padding or wrapping keeps quotes and newlines from breaking the
        // single-quoted literal. For example, "Hi" becomes "SGk", the "=" being dropped.
        val base64data = Base64.encodeToString(data.encodeToByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)
        val script = "characteristicUpdated('$base64data');"
        Log.d("LCOJS", "script: " + script)
        runScript(script)
    }

    private fun applyChemicalNames(data: String) {
        // Escape backslashes and quotes so the content stays inside the JS string literal
        var dataFixed = data.replace("\\", "\\\\").replace("'", "\\'")
        // In a regex replacement a backslash escapes the next character, so each real newline
        // becomes the two characters backslash and n. For example, a'b plus newline plus c ends up
        // as a\'b\nc in the script.
        dataFixed = Regex("\n").replace(dataFixed, "\\\\n")
        dataFixed = Regex("\r").replace(dataFixed, "\\\\r")
        val script = "rawSetChemicalNames('${dataFixed}');"
        runScript(script)
    }

    private fun applyConfigurationTemplate(template: String) {
        // Escape backslashes and quotes so the content stays inside the JS string literal
        var templateFixed = template.replace("\\", "\\\\").replace("'", "\\'")
        templateFixed = Regex("\n").replace(templateFixed, "\\\\n")
        templateFixed = Regex("\r").replace(templateFixed, "\\\\r")
        // Doubling backslashes keeps JSON escapes such as \" intact through JS string decoding, so
        // JSON.parse gets the original text and the page receives a parsed object. Invalid JSON
        // throws inside the page, not here.
        val script = "receiveConfigurationTemplate(JSON.parse('$templateFixed'));"
        runScript(script)
    }

    /**
     * canonicalPath resolves ".." and symbolic links. Adding the separator rejects siblings such
     * as "logs2" that share the "logs" prefix, and also the base folder itself. An IOException
     * counts as outside.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Same order rule as applyChemicalNames: backslashes first, then quotes, newlines and carriage
     * returns.
     */
    private fun escapeJsString(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    private fun readFileContent(uri: Uri): String? {
        // openInputStream can also throw FileNotFoundException, an IOException, which the Callback
        // methods catch.
        val inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream == null) {
            // Log error
            Log.d("LCO", "Failed to open InputStream")
            return null
        }
        val reader = inputStream.bufferedReader()
        // use closes the reader and the stream under it, so the later close acts on an already
        // closed stream.
        val content = reader.use(BufferedReader::readText)
        inputStream.close()
        return content
    }

    /**
     * On a read failure nothing is sent to the page; the only trace is the log.
     */
    fun loadConfigurationTemplateCallback(filepath: Uri) {
        try {
            val content = readFileContent(filepath)
            if (content == null) {
                return
            }
            applyConfigurationTemplate(content)
        } catch (e: IOException) {
            // Log error
            Log.d("LCO", "Error reading file: ${e.message}")
        }
    }

    fun loadChemicalNamesCallback(filepath: Uri) {
        try {
            val content = readFileContent(filepath)
            if (content == null) {
                return
            }
            // The cache is written before the names are applied, so the next doneLoading can
            // restore them even if this page session ends.
            saveCachedChemicalNames(content)
            applyChemicalNames(content)
        } catch (e: IOException) {
            Log.i("LCO", "Error reading file: ${e.message}")
        }
    }

    private fun deleteCachedChemicalNames() {
        val cachedChemicalNamesFile =
            File(context.filesDir, "cached_chemical_names.csv")
        if (cachedChemicalNamesFile.exists()) {
            cachedChemicalNamesFile.delete()
        }
    }

    /**
     * Overwrites the previous cache, and a write failure is only logged.
     */
    private fun saveCachedChemicalNames(chemicalNames: String) {
        val cachedChemicalNamesFile =
            File(context.filesDir, "cached_chemical_names.csv")
        try {
            FileWriter(cachedChemicalNamesFile).use { fileWriter ->
                fileWriter.append(chemicalNames)
                fileWriter.flush()
            }
        } catch (e: Exception) {
            Log.i("LCO", "Failed to write file for cached chemical names")
        }
    }

    private fun loadCachedChemicalNames() {
        val cachedChemicalNamesFile = File(context.filesDir, "cached_chemical_names.csv")
        if (cachedChemicalNamesFile.exists()) {
            try {
                // openFileInput opens the same file in filesDir that the exists check above
                // tested.
                val inputStream = context.openFileInput("cached_chemical_names.csv")
                val reader = inputStream.bufferedReader()
                val content = reader.use(BufferedReader::readText)
                inputStream.close()
                applyChemicalNames(content)
            } catch (e: Exception) {
                Log.i("LCO", "Failed to read cached chemical names: ${e.message}")
            }
        } else {
            Log.i("LCO", "Cached chemical names not found.")
        }
    }

    private fun openExternalPage(url: Uri) {
        val browserIntent = Intent(Intent.ACTION_VIEW, url)
        try {
            // If no installed app handles the URI, the ActivityNotFoundException is dropped and
            // nothing happens.
            context.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            // do nothing
        }
    }

    private fun runScript(script: String) {
        // JavascriptInterface methods run off the main thread, while evaluateJavascript must be
        // called on the WebView's thread, so the call is posted. The script's result is ignored
        // because the callback is null.
        webview.post {
            webview.evaluateJavascript(script, null)
        }
    }

}
