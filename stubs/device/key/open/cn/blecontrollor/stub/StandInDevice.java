/*
 * Stand-in for a BLE device, which can't be had here, built on Robolectric's Bluetooth shadows
 * for the tests and the example. It advertises its name and a scan record that carries its MAC;
 * connected, it offers one service with a write and an indicate characteristic, and answers each
 * write by indicating the written bytes back. It can leave connects unanswered and reject writes.
 */
package key.open.cn.blecontrollor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String INDICATE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every byte written to the write characteristic. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public boolean answerConnects = true;
    public boolean rejectWrites = false;

    /**
     * Advertises from now on to every scan: the name, and the MAC's six bytes as manufacturer data.
     */
    public StandInDevice(String name, String mac) {
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        byte[] record = new byte[name.length() + 10];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        record[name.length() + 2] = 7;
        record[name.length() + 3] = (byte) 0xFF;
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            record[name.length() + 4 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Signal strength is fixed at -50 and the timestamp at 0, unlike a real scan, which
        // reports measured values.
        shadowOf(manager.getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    }

    private void connecting(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(UUID.fromString(INDICATE),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicate.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(indicate);
        if (rejectWrites) {
            shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        }
        Handler main = new Handler(Looper.getMainLooper());
        BluetoothGattCallback app = shadow.getGattCallback();
        // Only these four events are passed on to the app's callback; any other event, such as a
        // read or an MTU change, falls to the empty defaults of BluetoothGattCallback and is lost,
        // where a real link would deliver it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            private boolean indicating;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                indicating = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] data = characteristic.getValue().clone();
                received.write(data, 0, data.length);
                app.onCharacteristicWrite(g, characteristic, status);
                // The echo comes 10 ms after the write, and only once a descriptor write has
                // enabled indications and the link is still connected.
                main.postDelayed(() -> {
                    if (indicating && shadow.isConnected()) {
                        indicate.setValue(data);
                        app.onCharacteristicChanged(g, indicate, data);
                    }
                }, 10);
            }
        });
        // A device answers a moment later, and not after the app has closed the attempt.
        main.postDelayed(() -> {
            if (answerConnects && !shadow.isClosed()) {
                shadow.notifyConnection(device.getAddress());
            }
        }, 50);
    }
}
