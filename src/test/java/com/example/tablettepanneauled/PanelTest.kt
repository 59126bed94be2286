/*
 * Exercises the panel link from scan to written frame. scan delivers a scan result to every
 * registered callback, and connect adds the expected GATT service and characteristic and reports
 * the link as up. written reads the bytes last written to the newest GATT, and these are compared
 * whole against frames built by frame. Together the tests check which screens scan, when scanning
 * stops and restarts, and which start, stop and end-of-care frames reach the panel.
 */
package com.example.tablettepanneauled

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.view.View
import com.bfpresearch.softmesobox.classes.device.GenericDevice
import com.example.tabletteled.bluetooth.panelAddr
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

// Robolectric's Bluetooth shadows stand in for the LED panel.
@RunWith(RobolectricTestRunner::class)
class PanelTest {
    /**
     * A getter, so every use fetches the default adapter afresh.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun enableBluetooth() {
        shadowOf(adapter).setEnabled(true)
    }

    private fun scan(address: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        // The callbacks are copied with toList because handling the panel's result stops the scan
        // and empties the callback set during the loop.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(device, null, -50, 0)) }
        idle()
        return device
    }

    // The panel answers: connected, with its service and characteristic.
    private fun connect(device: BluetoothDevice) {
        // The newest GATT is the one opened by the most recent connection attempt to this device.
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(GenericDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(GenericDevice.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        })
        // Status 0 is GATT_SUCCESS; this triggers the app's connection callback.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        idle()
    }

    /**
     * Ten big-endian ints of 4 bytes each fill 40 bytes, and values not given stay 0. For example,
     * frame(1, 1, 600) is 1, 1, 600 followed by seven zeros.
     */
    private fun frame(vararg values: Int) = ByteBuffer.allocate(40).apply { values.forEach { putInt(it) } }.array()

    private fun written(device: BluetoothDevice) = shadowOf(shadowOf(device).bluetoothGatts.last()).latestWrittenBytes

    @Test
    fun screensScanForThePanelAndHideTheOverlayOnceItConnects() {
        for (destination in listOf(R.id.exigencesExpertFragment, R.id.derouleSoinExpertFragment)) {
            val screen = launchApp().open(destination, DerouleSoinExpertFragmentArgs(1, 0, 4, 1).toBundle().apply { putInt("treatment", 1) })
            assertEquals(View.VISIBLE, screen.view(R.id.scanOverlayLayout).visibility)
            // Opening the screen registers exactly one scan callback.
            assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)

            val other = scan("11:22:33:44:55:66")
            // A device at another address gets no GATT connection.
            assertTrue(shadowOf(other).bluetoothGatts.isEmpty())
            val panel = scan(panelAddr)
            // Finding the panel ends the scan.
            assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
            connect(panel)
            assertEquals(View.GONE, screen.view(R.id.scanOverlayLayout).visibility)
        }
    }

    @Test
    fun exigencesStopsItsScanWhenLeftAndScansAndConnectsAgainOnReturn() {
        val activity = launchApp()
        val exigences = activity.open(R.id.exigencesExpertFragment, ExigencesExpertFragmentArgs(1).toBundle())
        exigences.click(R.id.btnHomeExigences)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        activity.navHost.navController.popBackStack()
        idle()
        connect(scan(panelAddr))
        // The same fragment instance, shown again after popBackStack, scans and connects again,
        // which hides its overlay.
        assertEquals(View.GONE, exigences.view(R.id.scanOverlayLayout).visibility)
    }

    @Test
    fun exigencesScansWhenThePanelDropsAfterBluetoothCameBackOn() {
        val activity = launchApp()
        activity.open(R.id.exigencesExpertFragment, ExigencesExpertFragmentArgs(1).toBundle())
        val panel = scan(panelAddr)
        connect(panel)
        shadowOf(adapter).setEnabled(false)
        activity.open(R.id.exigencesExpertFragment, ExigencesExpertFragmentArgs(1).toBundle())
        shadowOf(adapter).setEnabled(true)
        shadowOf(panel).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        // After Bluetooth was turned off and back on, the dropped link starts exactly one new
        // scan, even though two screens were opened.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun derouleSendsTheStartStopAndEndOfCareFrames() {
        val deroule = launchApp().open(R.id.derouleSoinExpertFragment, DerouleSoinExpertFragmentArgs(1, 0, 4, 1).toBundle())
        val panel = scan(panelAddr)
        connect(panel)
        deroule.click(R.id.btnStart1Soin)
        // Start frame: treatment 1, command 1, 600 s remaining.
        assertArrayEquals(frame(1, 1, 600), written(panel))
        idle(1_000)
        deroule.click(R.id.btnStop1Soin)
        // The stop frame sends treatment 0 and command 2, as sendStopToDevice does.
        assertArrayEquals(frame(0, 2), written(panel))
        deroule.click(R.id.btnHomeSoinExpert)
        deroule.click(R.id.btnExpertOuiQuit)
        // Quitting through the confirm dialog sends command 3, end of care.
        assertArrayEquals(frame(0, 3), written(panel))
    }

    @Test
    fun homeResumesTheRunningTreatmentOnThePanelWhenItConnects() {
        val activity = launchApp()
        activity.open(R.id.exigencesExpertFragment, ExigencesExpertFragmentArgs(1).toBundle())
        val panel = scan(panelAddr)
        connect(panel)
        activity.open(R.id.homeFragment, HomeFragmentArgs(1, 0, 300_000L, true, 0).toBundle())
        // Home is opened with treatment 1 started and 300000 ms left while the link is already up,
        // so it sends 300000 / 1000 = 300 s.
        assertArrayEquals(frame(1, 1, 300), written(panel))
    }

    @Test
    fun logoAsksForTheMissingBluetoothPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launchApp()
        // Location was granted, so only the two Bluetooth permissions are requested, in the order
        // MainActivity.init lists them.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
