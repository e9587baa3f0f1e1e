/*
 * Drives BluetoothDelegate through the page bridge against Robolectric's shadow adapter, scanner
 * and GATT, and checks the last script sent to the page. connectGatt turns the adapter on and
 * connects through the bridge. connectDevice then offers the serial service and signals the
 * connection, so discovery and the descriptor write run. Device events are simulated by calling
 * the shadows' stored callbacks directly, and idle advances the main looper's clock so delayed
 * posts such as the scan timeout run.
 */
package com.velvitra.crossfire

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

class BluetoothDelegateTest : AppTest() {

    private val adapter get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The scanner's registered callbacks. An empty list means no scan is running.
     */
    private val scanCallbacks get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
    /**
     * Carries the CCCD so setup can find it. It is a shared field so a test can set its value and
     * pass it to the callback.
     */
    private val notifyCharacteristic = BluetoothGattCharacteristic(uuid(3), 0, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
    }

    /**
     * uuid(1), uuid(2) and uuid(3) give the service, write and notify UUIDs the delegate looks
     * for.
     */
    private fun uuid(n: Int) = UUID.fromString("6E40000$n-B5A3-F393-E0A9-E50E24DCCA9E")

    /**
     * Advances the clock and runs delayed posts that fall due within it.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun connectGatt(): BluetoothGatt {
        shadowOf(adapter).setEnabled(true)
        // The address comes with a leading space and trailing newline. The lookup by the bare
        // address below depends on the bridge reaching the same device.
        page.connect(" $ADDRESS\n")
        return shadowOf(adapter.getRemoteDevice(ADDRESS)).bluetoothGatts.last()
    }

    /** The device offers the serial service and accepts the connection. */
    private fun connectDevice(gatt: BluetoothGatt = connectGatt()): BluetoothGatt {
        // The service must be added before notifyConnection so discovery can find it.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(1), 0).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(notifyCharacteristic)
        })
        // This triggers the chain of connection state change, discovery and descriptor write.
        shadowOf(gatt).notifyConnection(ADDRESS)
        return gatt
    }

    @Test
    fun scanReportsDevicesUntilItsPeriodEnds() {
        shadowOf(adapter).setEnabled(true)
        page.scan()
        assertEquals("startScan();", lastScript())
        val named = adapter.getRemoteDevice(ADDRESS)
        shadowOf(named).setName("Probe 'A'")
        // A single registered callback shows only one scan is running.
        scanCallbacks.single().onScanResult(1, ScanResult(named, null, -40, 0))
        // The bridge escapes the quotes in the name for the script.
        assertEquals("discoveredPeripheral('Probe \\'A\\'', '$ADDRESS', '-40');", lastScript())
        scanCallbacks.single().onScanResult(1, ScanResult(adapter.getRemoteDevice("66:77:88:99:AA:BB"), null, -71, 0))
        assertEquals("discoveredPeripheral('', '66:77:88:99:AA:BB', '-71');", lastScript())
        // Ten seconds equals SCAN_PERIOD_MS, so the timeout fires and removes the scan.
        idle(10)
        assertEquals("timeoutScan();", lastScript())
        assertTrue(scanCallbacks.isEmpty())
    }

    @Test
    fun connectStopsTheScanEnablesNotificationsAndReportsConnected() {
        shadowOf(adapter).setEnabled(true)
        page.scan()
        val gatt = connectGatt()
        assertEquals("stopScan();", lastScript())
        assertTrue(scanCallbacks.isEmpty())
        connectDevice(gatt)
        // The CCCD write is the last thing written during setup.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // Passing the scan period also shows that the timeout connect removed no longer fires.
        idle(10)
        assertEquals("connected();", lastScript())
    }

    @Test
    fun transmitWritesTheDecodedTextToTheDevice() {
        val gatt = connectDevice()
        page.transmit("wrU6NDIK")
        // The page sends Base64, and the device receives the decoded text as UTF-8.
        assertArrayEquals("µ:42\n".encodeToByteArray(), shadowOf(gatt).latestWrittenBytes)
    }

    @Suppress("DEPRECATION")
    @Test
    fun notificationReachesThePageAsBase64() {
        val gatt = connectDevice()
        notifyCharacteristic.value = "abcd".encodeToByteArray()
        // Calls the two-argument form, which the delegate overrides.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyCharacteristic)
        assertEquals("characteristicUpdated('YWJjZA');", lastScript())
    }

    @Test
    fun disconnectAskedForAndLinkDropped() {
        var gatt = connectDevice()
        page.disconnect()
        assertEquals("disconnected('user');", lastScript())
        page.transmit("YQ==")
        // The transmit after disconnect wrote nothing, so the last bytes are still the CCCD value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        gatt = connectDevice()
        // A drop with status 8, not asked for, is reported with its number.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals("disconnected('8');", lastScript())
    }

    @Test
    fun bluetoothOffStopsTheScan() {
        // The adapter is left disabled here.
        page.scan()
        assertEquals("bluetoothStatus('off', 'scan');", lastScript())
        assertTrue(scanCallbacks.isEmpty())
    }

    companion object {
        private const val ADDRESS = "00:11:22:33:44:55"
    }
}
