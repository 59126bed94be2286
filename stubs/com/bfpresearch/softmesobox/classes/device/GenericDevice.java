/*
 * Stand-in for the panel maker's device library, which can't be had here: a small working
 * connection to the LED panel over Bluetooth LE (GATT), with only the members that the app calls.
 */
package com.bfpresearch.softmesobox.classes.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import androidx.lifecycle.MutableLiveData;
import java.nio.ByteBuffer;
import java.util.UUID;

public class GenericDevice {
    // The panel's service and the characteristic that takes its frames
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    private final MutableLiveData<Boolean> connected = new MutableLiveData<>(false);
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean isUp = newState == BluetoothProfile.STATE_CONNECTED;
            if (isUp) {
                gatt.discoverServices();
            } else {
                characteristic = null;
            }
            connected.postValue(isUp);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
        }
    };

    public MutableLiveData<Boolean> isConnected() {
        return connected;
    }

    public void connect(Context context, BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
        }
        characteristic = null;
        gatt = device.connectGatt(context, false, callback);
    }

    // Writes the ten values of a frame, in order, each as a 4-byte big-endian int.
    @SuppressWarnings("deprecation")
    public void sendPanel1(int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9, int v10) {
        if (characteristic == null) {
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(40);
        for (int value : new int[] {v1, v2, v3, v4, v5, v6, v7, v8, v9, v10}) {
            frame.putInt(value);
        }
        characteristic.setValue(frame.array());
        gatt.writeCharacteristic(characteristic);
    }
}
