/*
 * Runs one BLE exchange at a time on top of the scanning in d: connectAndSend or connectOnly marks
 * the helper busy, stops scanning and connects through BleManager 500 ms later, retrying every 100
 * ms until 15 s have passed since the attempt began. On a connect it subscribes to the indication
 * characteristic when the config names one, and connectAndSend then writes the config's data and
 * disconnects a second after the last packet. send2ConenctedDevice writes over a link that stays
 * open. Indicated chunks are joined in a shared list and handed over by NotifyHandler one second
 * after the first chunk, back into finishNotify, which lets the config decode them. isOperating
 * blocks new operations and the scan loop, and is cleared when a connection gives up, drops, times
 * out or a write ends.
 */
package key.open.cn.blecontrollor.helper;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import key.open.cn.blecontrollor.util.ToHexUtil;

/**
 * Implements NotifyCallback so that NotifyHandler, which holds this object only as a callback, can
 * hand finished replies back to finishNotify.
 */
public class c extends d implements NotifyCallback {

    /**
     * GATT returned by the latest connect call; destroyGatt closes it before each new attempt and
     * when an operation is abandoned.
     */
    private BluetoothGatt mGatt;
    private static c mBleHelper;
    private NotifyHandler notifyHandler = new NotifyHandler();
    /**
     * Reply buffer shared by reference with NotifyHandler through setup; indication callbacks
     * write to it under a lock on the list itself, and handleMessage copies it out.
     */
    private final ArrayList<Byte> result = new ArrayList<>();
    /**
     * Volatile because BLE and Rx callbacks write it while d's scan reads it through
     * getIsOperating, postponing each scan by 200 ms for as long as it is true.
     */
    private volatile boolean isOperating = false;
    /**
     * True from the first indicated chunk of a reply until finishNotify; decides whether a new
     * chunk clears the buffer and starts a reply or is appended to the current one.
     */
    protected volatile boolean isNotifying = false;
    /**
     * Pending delayed write; cancelOperateScript disposes it, so a write still inside its 100 ms
     * delay never starts.
     */
    private Disposable operatingScript;
    private int writingTimes = 0;
    /**
     * MACs of devices whose attempt addTimeout abandoned; connect callbacks test each entry with
     * contains and, on a match, drop the late result and clear the whole set.
     */
    private Set<String> timeoutMacs = new HashSet<>();
    /**
     * Start of the current operation; onConnectFail keeps retrying only while less than 15 s have
     * passed since this moment.
     */
    protected long lastAttemptingTime = 0;


    /**
     * Lazily creates the single shared instance, so the BleManager settings in the constructor are
     * applied on first use.
     */
    public static c getInstance() {
        if (mBleHelper == null) {
            mBleHelper = new c();
        }
        return mBleHelper;
    }

    @Override
    public boolean getIsOperating() {
        return this.isOperating;
    }

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        this.notifyHandler = new NotifyHandler();

    }


    @Override
    public void pause() {
        // After d stops scanning and forgets its rules, drops any half-joined reply, frees the
        // busy flag, closes the GATT, disconnects every device and cancels a write still waiting.
        super.pause();
        this.result.clear();
        isOperating = false;
        destroyGatt(null);
        BleManager.getInstance().disconnectAllDevice();
        cancelOperateScript();
    }

    @Override
    public void destroy(Context ctx) {
        super.destroy(ctx);
        // Releasing drops pending finish messages, and with them the reply being joined, so the
        // next reply starts afresh. Nulling the handler forces it to be recreated on the next
        // init or connect.
        if (this.notifyHandler != null) {
            // The handler is static and holds its own references, so releasing it before nulling
            // keeps a finish already queued from reaching finishNotify.
            this.notifyHandler.release();
            this.notifyHandler = null;
        }
        this.isNotifying = false;
    }

    /**
     * 蓝牙通用连接方式——发送——回应 之后断开
     */
    protected void connectAndSend(BaseDeviceConfig config) {
        // The config's device must already be set, as d does when a scan matches; removing its MAC
        // first keeps this new attempt from being discarded as an old timeout.
        timeoutMacs.remove(((BleDevice) config.getDevice()).getMac());
        // A call made while another operation runs is ignored without any callback.
        if (this.isOperating) {
            return;
        }
        isOperating = true;
        destroyGatt(null);
        if (this.notifyHandler == null) {
            this.notifyHandler = new NotifyHandler();
        }
        // Binds the handler to this config and the shared buffer, so a reply is decoded by the
        // config being connected.
        this.notifyHandler.setup(config, this.result, this);
        lastAttemptingTime = System.currentTimeMillis();
        interruptScan();
        // interruptScan has saved the scan mode and stopped scanning; the connect runs 500 ms
        // later on a Handler of the calling thread's looper.
        new Handler().postDelayed(() -> reConnect(config) , 500);
    }

    /**
     * 只连接
     */
    protected void connectOnly(BaseDeviceConfig config) {
        // Same set-up as connectAndSend, but reConnectOnly never writes; data can be written
        // afterwards with send2ConenctedDevice over the open link.
        timeoutMacs.remove(((BleDevice) config.getDevice()).getMac());
        if (this.isOperating) {
            return;
        }
        isOperating = true;
        destroyGatt(null);
        if (this.notifyHandler == null) {
            this.notifyHandler = new NotifyHandler();
        }
        this.notifyHandler.setup(config, this.result, this);
        lastAttemptingTime = System.currentTimeMillis();
        interruptScan();
        new Handler().postDelayed(() -> reConnectOnly(config) , 500);
    }

    /**
     * Makes one connect call with callbacks that retry, register for replies, write and report.
     * Example: attempt begun at t=0; a failure at 14.9 s re-posts itself after 100 ms, a failure
     * at 15.2 s gives up. These retries come on top of the reconnect count set on BleManager in
     * the constructor.
     */
    private void reConnect(final BaseDeviceConfig config) {
        this.mGatt = BleManager.getInstance().connect((BleDevice) config.getDevice(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                timeoutMacs.remove(config.getMac());
            }

            @Override
            public void onConnectFail(BleDevice device, BleException ex) {
                destroyGatt(null);
                if (Math.abs(System.currentTimeMillis() - lastAttemptingTime) < 15 * 1000 && active) {
                    new Handler().postDelayed(() -> reConnect(config) , 100);
                } else {
                    // Giving up: the busy flag is freed and scanning resumes before any report, so
                    // a caller reacting to connectFailed finds the helper idle.
                    isOperating = false;
                    continueScan();
                    Iterator<String> it = timeoutMacs.iterator();
                    while (it.hasNext()) {
                        String entry = it.next();
                        // A device abandoned by addTimeout gets no connectFailed; the set is
                        // cleared for the next attempt.
                        if (entry.contains(device.getMac())) {
                            Log.e("BLE_ERR", "Already time out");
                            timeoutMacs.clear();
                            isOperating = false;
                            return;
                        }
                    }
                    Observable.just(device)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(dev -> {
                                if (bleCallBack != null) {
                                    bleCallBack.connectFailed(config);
                                }
                            });
                }
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // A connect that completes after addTimeout gave up on this device is disconnected
                // at once and reported nowhere.
                Iterator<String> it = timeoutMacs.iterator();
                while (it.hasNext()) {
                    String entry = it.next();
                    if (entry.contains(device.getMac())) {
                        Log.e("BLE_ERR", "Already time out");
                        timeoutMacs.clear();
                        isOperating = false;
                        BleManager.getInstance().disconnect(device);
                        return;
                    }
                }
                // When active is false the link is dropped and nothing is reported.
                if (!active) {
                    isOperating = false;
                    BleManager.getInstance().disconnect(device);
                    return;
                }
                // Indications are registered before the write is scheduled, so a reply sent right
                // after the write is caught in the buffer.
                registerDataBack(config, device);

                Observable.just(device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dev -> {
                            if (bleCallBack != null) {
                                bleCallBack.connectSuccess(config);
                            }
                            writingTimes = 0;
                            // Runs on the main thread after connectSuccess, so the caller learns
                            // of the connection before the write begins.
                            send(config);
                        });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Closes this GATT and the stored one, stops indications and reports disconnect;
                // this is also the path a disconnect made by send after the write would take.
                destroyGatt(gatt);
                isOperating = false;
                unregister(config, device);
                Observable.just(device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dev -> {
                            if (bleCallBack != null) {
                                bleCallBack.disconnect(config);
                            }
                        });
            }
        });
    }

    /**
     * Identical to reConnect except that a successful connect only registers for replies and
     * reports connectSuccess; the link is kept open.
     */
    private void reConnectOnly(final BaseDeviceConfig config) {
        this.mGatt = BleManager.getInstance().connect((BleDevice) config.getDevice(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                timeoutMacs.remove(config.getMac());
            }

            @Override
            public void onConnectFail(BleDevice device, BleException ex) {
                destroyGatt(null);
                if (Math.abs(System.currentTimeMillis() - lastAttemptingTime) < 15 * 1000 && active) {
                    new Handler().postDelayed(() -> reConnectOnly(config) , 100);
                } else {
                    isOperating = false;
                    continueScan();
                    Iterator<String> it = timeoutMacs.iterator();
                    while (it.hasNext()) {
                        String entry = it.next();
                        if (entry.contains(device.getMac())) {
                            Log.e("BLE_ERR", "Already time out");
                            timeoutMacs.clear();
                            isOperating = false;
                            return;
                        }
                    }
                    Observable.just(device)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(dev -> {
                                if (bleCallBack != null) {
                                    bleCallBack.connectFailed(config);
                                }
                            });
                }
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                Iterator<String> it = timeoutMacs.iterator();
                while (it.hasNext()) {
                    String entry = it.next();
                    if (entry.contains(device.getMac())) {
                        Log.e("BLE_ERR", "Already time out");
                        timeoutMacs.clear();
                        isOperating = false;
                        BleManager.getInstance().disconnect(device);
                        return;
                    }
                }
                if (!active) {
                    isOperating = false;
                    BleManager.getInstance().disconnect(device);
                    return;
                }
                registerDataBack(config, device);

                Observable.just(device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dev -> {
                            if (bleCallBack != null) {
                                bleCallBack.connectSuccess(config);
                            }
                        });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                destroyGatt(gatt);
                isOperating = false;
                unregister(config, device);
                Observable.just(device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dev -> {
                            if (bleCallBack != null) {
                                bleCallBack.disconnect(config);
                            }
                        });
            }
        });
    }


    /**
     * Ends the operation and closes the GATT, and marks the device's MAC in timeoutMacs so that a
     * connect result arriving later is dropped. Scanning and callbacks are left untouched.
     */
    protected void addTimeout(BaseDeviceConfig config) {
        timeoutMacs.add(((BleDevice) config.getDevice()).getMac());
        isOperating = false;
        destroyGatt(null);
    }

    /**
     * Writes on an existing link without connecting; on success the link and the scan state are
     * left as they are.
     */
    public void send2ConenctedDevice(BaseDeviceConfig config) {
        sendAndKeepConnecting(config);
    }

    /**
     * After 100 ms on the main thread, writes generateData() with split on, which cuts the data
     * into packets. Once the last packet is written, scanning resumes at once. The link stays up
     * for 1 s, so replies indicated in that second still reach the buffer, and then all devices
     * are disconnected.
     */
    private void send(final BaseDeviceConfig config) {
        this.operatingScript = Observable
                .just(0)
                .subscribeOn(Schedulers.io())
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // If active went false during the 100 ms delay, nothing is written and no
                    // callback runs.
                    if(!active){
                        return;
                    }
                    // Passing true asks BleManager to split the data, so onWriteSuccess reports
                    // once per packet with current and total.
                    BleManager.getInstance().write(
                            (BleDevice) config.getDevice(),
                            config.getUUID_SERVICE(),
                            config.getUUID_CHARACTERISTIC(),
                            config.generateData(),
                            true,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    System.out.println("send success" + current + "/" + total + ":" + ToHexUtil.byte2hex(justWrite));
                                    // Each packet reports here; the write is done after the last one.
                                    if (current < total) {
                                        return;
                                    }
                                    continueScan();
                                    Observable.just(0).delay(1000, TimeUnit.MILLISECONDS)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(done -> {
                                                // Runs 1 s after the last packet: disconnects every
                                                // device, frees the busy flag, then reports
                                                // writeSuccess.
                                                BleManager.getInstance().disconnectAllDevice();
                                                isOperating = false;
                                                if (bleCallBack != null) {
                                                    bleCallBack.writeSuccess(config);
                                                }
                                                // Without an indication characteristic no reply can
                                                // arrive, so finishNotify is sent at once with "-1"
                                                // to close the exchange.
                                                if (config.getUUID_INDICAT() == null) {
                                                    if (bleCallBack != null) {
                                                        bleCallBack.finishNotify(config, "-1");
                                                    }
                                                }
                                                cancelOperateScript();
                                            });
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {
                                    // A failure tears down at once, with no 1 s wait, reports
                                    // writeFailed plus "-1" when no reply is expected, and resumes
                                    // scanning.
                                    BleManager.getInstance().disconnectAllDevice();
                                    isOperating = false;
                                    if (bleCallBack != null) {
                                        bleCallBack.writeFailed(config);
                                    }
                                    if (config.getUUID_INDICAT() == null) {
                                        if (bleCallBack != null) {
                                            bleCallBack.finishNotify(config, "-1");
                                        }
                                    }
                                    cancelOperateScript();
                                    continueScan();
                                }
                            }
                    );
                });

    }

    /**
     * Same write as send, but success neither disconnects nor resumes scanning; only a failed
     * write disconnects every device.
     */
    private void sendAndKeepConnecting(final BaseDeviceConfig config) {
        this.operatingScript = Observable
                .just(0)
                .subscribeOn(Schedulers.io())
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    if(!active){
                        return;
                    }
                    BleManager.getInstance().write(
                            (BleDevice) config.getDevice(),
                            config.getUUID_SERVICE(),
                            config.getUUID_CHARACTERISTIC(),
                            config.generateData(),
                            true,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    System.out.println("send success" + current + "/" + total + ":" + ToHexUtil.byte2hex(justWrite));
                                    // Each packet reports here; the write is done after the last one.
                                    if (current < total) {
                                        return;
                                    }
                                    Observable.just(0).delay(1000, TimeUnit.MILLISECONDS)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(done -> {
                                                // The link stays up after this, so indicated replies
                                                // keep flowing into the buffer.
                                                isOperating = false;
                                                if (bleCallBack != null) {
                                                    bleCallBack.writeSuccess(config);
                                                }
                                                if (config.getUUID_INDICAT() == null) {
                                                    if (bleCallBack != null) {
                                                        bleCallBack.finishNotify(config, "-1");
                                                    }
                                                }
                                                cancelOperateScript();
                                            });
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {
                                    BleManager.getInstance().disconnectAllDevice();
                                    isOperating = false;
                                    if (bleCallBack != null) {
                                        bleCallBack.writeFailed(config);
                                    }
                                    if (config.getUUID_INDICAT() == null) {
                                        if (bleCallBack != null) {
                                            bleCallBack.finishNotify(config, "-1");
                                        }
                                    }
                                    cancelOperateScript();
                                }
                            }
                    );
                });

    }

    @Override
    public void finishNotify(BaseDeviceConfig configer, byte[] bs) {
        this.isNotifying = false;
        if (bleCallBack != null) {
            this.bleCallBack.finishNotify(configer, configer.analysisBackData(bs));
        }
    }

    /**
     * Runs on the main looper; message 0 is posted 1 s after the first chunk of a reply. Example:
     * chunks at 0, 300 and 700 ms are joined and reported at 1000 ms; a chunk at 1200 ms clears
     * the buffer and starts the next reply.
     */
    private static class NotifyHandler extends Handler {
        private ArrayList<Byte> result;
        private NotifyCallback callback;
        private BaseDeviceConfig config;

        public NotifyHandler() {
            super(Looper.getMainLooper());
        }

        public void setup(BaseDeviceConfig cfger, ArrayList<Byte> rst, NotifyCallback callback) {
            this.result = rst;
            this.callback = callback;
            this.config = cfger;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.result == null) {
                if (callback != null) {
                    this.callback.finishNotify(config, null);
                }
                return;
            }
            // Copies the buffer into a fresh array, so the callback receives a snapshot that later
            // chunks cannot change.
            byte[] bak = new byte[result.size()];
            for (int i = 0; i < result.size(); i++) {
                bak[i] = result.get(i);
            }
            if (callback != null) {
                this.callback.finishNotify(config, bak);
            }
        }

        public void release() {
            // Clearing all pending messages means a reply still inside its 1 s window is never
            // reported.
            this.removeCallbacksAndMessages(null);
            this.removeCallbacks(null);
            this.removeMessages(0);
        }
    }

    /**
     * 注册数据返回的通知
     */
    private void registerDataBack(final BaseDeviceConfig config, final BleDevice bleDevice) {
        // Without a device or an indication characteristic nothing is registered, and the exchange
        // ends with finishNotify "-1" from the write path instead.
        if (bleDevice == null) {
            return;
        }
        if (config.getUUID_INDICAT() == null) {
            return;
        }
        BleManager.getInstance().indicate(
                bleDevice,
                config.getUUID_SERVICE(),
                config.getUUID_INDICAT(),
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // The first chunk of a reply clears what the previous one left and arms
                        // the single 1 s finish message; later chunks only append until
                        // finishNotify clears isNotifying.
                        if (!isNotifying) {
                            synchronized (result) {
                                result.clear();
                                for (byte b : data) {
                                    result.add(b);
                                }
                            }
                            isNotifying = true;
                            notifyHandler.sendEmptyMessageDelayed(0, 1000);
                        } else {
                            synchronized (result) {
                                for (byte b : data) {
                                    result.add(b);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Mirrors registerDataBack: nothing to stop when no indication characteristic was configured.
     */
    private void unregister(BaseDeviceConfig config, final BleDevice bleDevice) {
        if (config.getUUID_INDICAT() == null) {
            return;
        }
        BleManager.getInstance().stopIndicate(bleDevice, config.getUUID_SERVICE(), config.getUUID_INDICAT());
    }

    /**
     * With a GATT, closes it and the stored one, then keeps the given one as mGatt; with null,
     * closes the stored GATT but keeps the reference.
     */
    protected void destroyGatt(BluetoothGatt g) {
        if (g != null) {
            g.disconnect();
            g.close();
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
            }
            mGatt = g;
        } else {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
            }
        }
    }

    /**
     * Disposing also nulls the field, so calling this twice, or with nothing pending, does
     * nothing.
     */
    private void cancelOperateScript() {
        if (operatingScript != null && !operatingScript.isDisposed()) {
            operatingScript.dispose();
        }
        operatingScript = null;
    }


    protected c() {
        // Applied once through getInstance: BleManager retries a failed connect 3 times 900 ms
        // apart, gives a connect 3 s and any other operation 5 s.
        BleManager.getInstance().enableLog(a.a)
                .setReConnectCount(3, 900)
                .setOperateTimeout(5000);
        BleManager.getInstance().setConnectOverTime(3000);
    }

}
