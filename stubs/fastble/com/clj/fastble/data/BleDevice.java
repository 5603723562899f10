package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan, with the raw advertisement bytes it sent.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
