/*
 * Scans for and connects to a Bluetooth LE serial device and reports each step to the page through
 * webviewDelegate. doStartScan starts a scan that a main-thread timer ends after SCAN_PERIOD_MS.
 * doConnect ends any scan and opens a GATT link; its callback discovers the service, keeps the
 * write characteristic and turns on notifications by writing the CCCD, and connected() is sent
 * only when that write succeeds. The public calls and the callbacks share gatt and
 * writeCharacteristic, which forgetGatt clears, so doSendData does nothing before setup or after a
 * disconnect. Each public call except disconnectGattServer first checks that the adapter exists
 * and is on.
 */
package com.velvitra.crossfire

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.UUID

/**
 * A Bluetooth LE serial device on the Nordic UART Service. Events go back to the page through
 * WebviewDelegate.
 */
class BluetoothDelegate(private val context: Context, private val webviewDelegate: WebviewDelegate) {

    /**
     * Null when the device has no Bluetooth. In that case bluetoothReady reports "unavailable", so
     * the `!!` uses after it only run with an adapter.
     */
    private val adapter: BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * Carries only the scan timeout. removeCallbacks in stopScanning depends on posting this same
     * Runnable instance.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from startScan until stopScanning. It prevents a second stop and tells doConnect
     * whether the page needs stopScan().
     */
    private var scanning = false
    /**
     * Set by doConnect before the link is up and cleared by forgetGatt. The disconnect callback
     * compares against it to tell a dropped link from one the user ended.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set only after service discovery. While it is null, doSendData drops the text.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Every scan result is forwarded, so one device can be reported many times. An unnamed
            // device gives an empty name, and rssi goes as decimal text, so -71 becomes "-71".
            webviewDelegate.discoveredPeripheral(result.device.name ?: "", result.device.address, result.rssi.toString())
        }
    }

    /**
     * It fires only if nothing stopped the scan within SCAN_PERIOD_MS. doStartScan stops the
     * previous scan first, which removes the old timeout so it cannot end a newer scan.
     */
    private val scanTimeout = Runnable {
        stopScanning()
        webviewDelegate.timeoutScan()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is up but no services are known yet. Discovery continues in
                // onServicesDiscovered.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                // A link that the device or the radio drops; a disconnect the user asked for has
                // already cleared gatt.
                forgetGatt()
                g.close()
                // The GATT status goes to the page as a number, so status 8 becomes "8".
                webviewDelegate.disconnected(status.toString())
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // If the service, the notify characteristic or its descriptor is missing, setup stops
            // without a message and connected() is never sent. writeCharacteristic is assigned
            // before the notify checks.
            val service = g.getService(SERVICE_UUID) ?: return
            writeCharacteristic = service.getCharacteristic(WRITE_UUID)
            val notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID) ?: return
            // This only routes notifications to this callback. The device starts sending them once
            // the CCCD below holds ENABLE_NOTIFICATION_VALUE.
            g.setCharacteristicNotification(notifyCharacteristic, true)
            val descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID) ?: return
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            g.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the CCCD write from onServicesDiscovered marks the link ready. A failed write
            // leaves the page without connected().
            if (descriptor.uuid == CCCD_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                webviewDelegate.connected()
            }
        }

        // This form is called on every API level: from 33 on through the default of the newer one.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The bytes are decoded as UTF-8; by default, decodeToString replaces malformed
            // sequences rather than throwing.
            webviewDelegate.characteristicUpdated(characteristic.value.decodeToString())
        }
    }

    /** Pushes bluetoothStatus and returns false when Bluetooth is missing or off. */
    private fun bluetoothReady(command: String): Boolean {
        // The `return true` in else leaves the function, so state is only assigned for the two
        // failures.
        val state = when {
            adapter == null -> "unavailable"
            !adapter.isEnabled -> "off"
            else -> return true
        }
        // command names the refused action, as in ("off", "scan").
        webviewDelegate.bluetoothStatus(state, command)
        return false
    }

    fun doStartScan() {
        if (!bluetoothReady("scan")) return
        // This ends a running scan and its timeout without telling the page, so repeated scan
        // requests never leave two timers.
        stopScanning()
        adapter!!.bluetoothLeScanner.startScan(scanCallback)
        scanning = true
        handler.postDelayed(scanTimeout, SCAN_PERIOD_MS)
        webviewDelegate.startScan()
    }

    /** Stops a running scan; returns whether one was running. */
    private fun stopScanning(): Boolean {
        if (!scanning) return false
        handler.removeCallbacks(scanTimeout)
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanning = false
        return true
    }

    fun doConnect(address: String) {
        if (!bluetoothReady("connect")) return
        // The page hears stopScan() only when a scan was actually running.
        if (stopScanning()) {
            webviewDelegate.stopScan()
        }
        val device = adapter!!.getRemoteDevice(address)
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun doSendData(text: String) {
        if (!bluetoothReady("transmit")) return
        val g = gatt ?: return
        val characteristic = writeCharacteristic ?: return
        @Suppress("DEPRECATION")
        characteristic.value = text.encodeToByteArray()
        @Suppress("DEPRECATION")
        g.writeCharacteristic(characteristic)
    }

    fun disconnectGattServer() {
        // Forgetting before disconnect() means the STATE_DISCONNECTED callback sees g != gatt and
        // does not report a second time.
        val g = gatt
        forgetGatt()
        g?.disconnect()
        g?.close()
        // This is sent even when no link existed.
        webviewDelegate.disconnected("user")
    }

    private fun forgetGatt() {
        gatt = null
        writeCharacteristic = null
    }

    companion object {
        private const val SCAN_PERIOD_MS = 10_000L
        /**
         * The service and its two characteristics differ only in the first block of the UUID.
         */
        private val SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        private val WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        private val NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        /**
         * The standard Client Characteristic Configuration descriptor, 0x2902, in the Bluetooth
         * base UUID.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
