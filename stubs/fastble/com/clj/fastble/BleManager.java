/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves: a small
 * replacement written from its callers in key.open.cn.blecontrollor.helper, with only the members
 * they call. It does the work on android.bluetooth; every callback arrives on the main looper.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static BleManager instance;

    private Application context;
    private BluetoothAdapter adapter;
    private Handler main;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout = 5000;
    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    private final Map<String, Link> links = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        main = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /**
     * A failed connect is tried again count times, interval ms apart, before it is reported.
     */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * Reports each matching device once, then the devices found when the rule's time-out or
     * cancelScan ends the scan. A scan that can't start is reported as started and ended empty.
     */
    public void scan(BleScanCallback callback) {
        // Here only a missing adapter or LE scanner stops the scan, and onScanFinished then
        // follows with an empty list. FastBle instead checks that Bluetooth is enabled and, when
        // it is not, calls only onScanStarted(false).
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            callback.onScanFinished(new ArrayList<>());
            return;
        }
        scan = new Scan(scanner, callback);
        callback.onScanStarted(true);
        scanner.startScan(null, new ScanSettings.Builder().build(), scan);
        main.postDelayed(scan, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scan != null) {
            scan.run();
        }
    }

    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        Link link = new Link(device, callback);
        links.put(device.getMac(), link);
        link.open(reConnectCount);
        return link.gatt;
    }

    /**
     * Asks the device to drop the link; onDisConnected follows with isActiveDisConnected true.
     */
    public void disconnect(BleDevice device) {
        Link link = links.get(device.getMac());
        if (link != null) {
            link.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            link.disconnect();
        }
    }

    /**
     * With split, the data goes in 20-byte packets, each written once the previous one is
     * acknowledged; onWriteSuccess follows each packet.
     */
    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, boolean split,
                      BleWriteCallback callback) {
        Link link = links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("no link or characteristic to write"));
            return;
        }
        // Empty data still produces one empty packet here, which is written and reported as a
        // success. FastBle rejects empty data with onWriteFailure before it writes anything.
        int size = split ? PACKET_SIZE : Math.max(data.length, 1);
        List<byte[]> packets = new ArrayList<>();
        int from = 0;
        do {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
            from += size;
        } while (from < data.length);
        link.writing = characteristic;
        link.packets = packets;
        link.written = 0;
        link.writeCallback = callback;
        link.writeNext();
    }

    public void indicate(BleDevice device, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        Link link = links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(uuidService, uuidIndicate);
        BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (config == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onIndicateFailure(new BleException("indication not supported"));
            return;
        }
        link.indications.put(characteristic.getUuid(), callback);
        config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!link.gatt.writeDescriptor(config)) {
            link.indications.remove(characteristic.getUuid());
            callback.onIndicateFailure(new BleException("indication not enabled"));
        }
    }

    public void stopIndicate(BleDevice device, String uuidService, String uuidIndicate) {
        Link link = links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(uuidService, uuidIndicate);
        if (characteristic == null) {
            return;
        }
        link.indications.remove(characteristic.getUuid());
        link.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(config);
        }
    }

    private void log(String message) {
        if (log) {
            Log.d("FastBle", message);
        }
    }

    private boolean matches(String name) {
        String[] names = scanRule.getDeviceNames();
        for (String wanted : names) {
            if (name != null && wanted != null && (scanRule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return names.length == 0;
    }

    /**
     * One running scan; run() ends it.
     */
    private class Scan extends ScanCallback implements Runnable {
        private final BluetoothLeScanner scanner;
        private final BleScanCallback callback;
        private final List<BleDevice> found = new ArrayList<>();

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result.getDevice(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            main.post(() -> {
                if (scan != this || !matches(device.getName())) {
                    return;
                }
                for (BleDevice seen : found) {
                    if (seen.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                found.add(device);
                callback.onScanning(device);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            main.post(this);
        }

        @Override
        public void run() {
            if (scan != this) {
                return;
            }
            scan = null;
            main.removeCallbacks(this);
            scanner.stopScan(this);
            callback.onScanFinished(found);
        }
    }

    /**
     * The GATT link to one device, from the first connect attempt until it drops. run() ends a
     * connect attempt that failed or timed out.
     */
    private class Link extends BluetoothGattCallback implements Runnable {
        private final BleDevice device;
        private final BleGattCallback callback;
        private final Map<UUID, BleIndicateCallback> indications = new HashMap<>();
        private final Runnable writeTimeout = () -> writeFailed("write timed out");
        private BluetoothGatt gatt;
        private int retriesLeft;
        private boolean connected;
        private boolean activeDisconnect;
        private BluetoothGattCharacteristic writing;
        private List<byte[]> packets;
        private int written;
        private BleWriteCallback writeCallback;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open(int retries) {
            retriesLeft = retries;
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this);
            main.postDelayed(this, connectOverTime);
        }

        @Override
        public void run() {
            main.removeCallbacks(this);
            gatt.close();
            if (links.get(device.getMac()) != this) {
                return;
            }
            if (retriesLeft > 0) {
                int retries = retriesLeft - 1;
                main.postDelayed(() -> {
                    if (links.get(device.getMac()) == this) {
                        open(retries);
                    }
                }, reConnectInterval);
            } else {
                links.remove(device.getMac());
                log("connect failed: " + device.getMac());
                callback.onConnectFail(device, new BleException("connect failed"));
            }
        }

        void disconnect() {
            activeDisconnect = true;
            if (connected) {
                gatt.disconnect();
            } else {
                links.remove(device.getMac());
                main.removeCallbacks(this);
                gatt.close();
            }
        }

        BluetoothGattCharacteristic find(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = connected ? gatt.getService(UUID.fromString(uuidService)) : null;
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        void writeNext() {
            writing.setValue(packets.get(written));
            main.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(writing)) {
                writeFailed("write rejected");
            }
        }

        void writeFailed(String why) {
            main.removeCallbacks(writeTimeout);
            BleWriteCallback failed = writeCallback;
            writeCallback = null;
            if (failed != null) {
                log(why);
                failed.onWriteFailure(new BleException(why));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) {
                        run();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!connected) {
                        run();
                        return;
                    }
                    connected = false;
                    links.remove(device.getMac(), this);
                    writeFailed("link lost");
                    callback.onDisConnected(activeDisconnect, device, g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    run();
                    return;
                }
                main.removeCallbacks(this);
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                if (g != gatt || writeCallback == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed("write failed: " + status);
                    return;
                }
                main.removeCallbacks(writeTimeout);
                BleWriteCallback done = writeCallback;
                byte[] packet = packets.get(written++);
                boolean more = written < packets.size();
                if (!more) {
                    writeCallback = null;
                }
                done.onWriteSuccess(written, packets.size(), packet);
                if (more && writeCallback == done) {
                    writeNext();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                BleIndicateCallback indicate = indications.get(descriptor.getCharacteristic().getUuid());
                if (g != gatt || indicate == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    indicate.onIndicateSuccess();
                } else {
                    indications.remove(descriptor.getCharacteristic().getUuid());
                    indicate.onIndicateFailure(new BleException("indication not enabled: " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            main.post(() -> {
                BleIndicateCallback indicate = indications.get(characteristic.getUuid());
                if (g == gatt && indicate != null) {
                    indicate.onCharacteristicChanged(value);
                }
            });
        }
    }
}
