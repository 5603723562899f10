/*
 * Scans for BLE devices that match registered configs and reports each match through bleCallBack,
 * in a mode kept in scanTime: AllTimes rescans 200 ms after each 5 s scan, ThreeTimes runs a short
 * series that ends with endScan. Each scan filters on the names of all registered configs, then
 * matches results by MAC inside the scan record hex or by name substring, records them per config,
 * sets the device on the config and calls find 100 ms later. interruptScan and continueScan let a
 * subclass stop scanning while it talks to a device and restore the saved mode afterwards; while
 * getIsOperating is true, scan waits in 200 ms steps.
 */
package key.open.cn.blecontrollor.helper;

import android.annotation.SuppressLint;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import key.open.cn.blecontrollor.po.ScanTime;
import key.open.cn.blecontrollor.util.ToHexUtil;

public abstract class d extends b {
    /**
     * Keyed by tag, so adding a config whose tag is already present replaces the earlier one.
     */
    private Map<String, BaseDeviceConfig> scanDeviceConfig = new HashMap<>();
    /**
     * Matches of the current scan; cleared when a scan starts and passed to endScan when one ends.
     */
    private final Map<BaseDeviceConfig, List<BleDevice>> availableDeviceList = new HashMap<>();
    private Boolean isScaning = false;
    private Disposable scanSubscription;
    /**
     * NoTimes makes scanTask do nothing, so no scan runs until a mode is chosen.
     */
    private ScanTime scanTime = ScanTime.NoTimes;
    /**
     * Mode saved by pauseScanTime and put back by continueScan.
     */
    private ScanTime lastScanTime;
    /**
     * Incremented by every scan start; ends a ThreeTimes series once it exceeds 3.
     */
    private int scanCount = 0;
    /**
     * Empty AllTimes scans since the last busy report; it is never reset by a scan that finds
     * something.
     */
    private int scanRest = 0;
    /**
     * Consecutive empty scans; the third in a row calls disable and starts the count again.
     */
    private int nullTimes = 0;

    protected d() {}

    @Override
    public void pause() {
        // Also drops every scan rule, so configs must be added again before scanning resumes.
        super.pause();
        this.cancelScanScript();
        pauseScanTime();
        BleManager.getInstance().cancelScan();
        this.isScaning = false;
        scanDeviceConfig.clear();
        availableDeviceList.clear();
    }

    /**
     * 添加扫描的匹配规则
     */
    protected void addScanRules(BaseDeviceConfig scanner) {
        if (scanner != null) {
            this.scanDeviceConfig.put(scanner.getTag(), scanner);
        }
    }


    /**
     * 设置扫描的次数为3次，如果已经设置为无限次的话则保持不变
     */
    protected void scanSettingTimes() {
        if (scanTime == ScanTime.AllTimes) {
            return;
        }
        // scanCount starts at 0 and each start increments it; a finished scan schedules the next
        // after 800 ms while the count is 3 or less, so a series is four scans, after the fourth
        // (count 4) endScan is called.
        scanTime = ScanTime.ThreeTimes;
        this.scanCount = 0;
        this.cancelScanScript();
        this.scanTask(200);
    }

    /**
     * 延迟delayMS毫秒后进行一次扫描
     */
    private void scanTask(long delayMS) {
        // The mode is checked only here, at scheduling time; a task already scheduled runs even if
        // the mode changes, unless cancelScanScript disposes it.
        if(!active){
            return;
        }
        if (this.scanTime == ScanTime.NoTimes) {
            return;
        }
        this.scanSubscription = Observable
                .just(true)
                .subscribeOn(Schedulers.io())
                .delay(delayMS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(delay -> {
                    scan();
                });
    }

    /**
     * 所有时刻都保持扫描
     */
    protected void scanAllTheTime() {
        this.scanTime = ScanTime.AllTimes;
        this.cancelScanScript();
        this.scanRest = 0;
        this.scanTask(200);
    }

    /**
     * 扫描纯软件方法
     */
    private void scan() {
        synchronized (isScaning) {
            if (isScaning) {
                return;
            }
            // While the subclass is busy, the scan is put off by 200 ms rather than dropped,
            // keeping the loop alive.
            if (getIsOperating()) {
                this.scanTask(200);
                return;
            }
            isScaning = true;
        }
        List<String> nameList = new ArrayList<>();
        for (BaseDeviceConfig scanConfig : scanDeviceConfig.values()) {
            nameList.add(scanConfig.getName());
        }
        BleScanRuleConfig bleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, nameList.toArray(new String[0]))   // 只扫描指定广播名的设备
                .setScanTimeOut(5000)              // 扫描超时时间
                .setAutoConnect(false)
                .build();
        BleManager.getInstance().initScanRule(bleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                scanCount++;
                synchronized (availableDeviceList) {
                    availableDeviceList.clear();
                }
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onScanning(BleDevice bleDevice) {
                // Each result is checked against every config, so one device can be recorded and
                // reported for several configs.
                for (final BaseDeviceConfig scanConfig : scanDeviceConfig.values()) {
                    if (scanConfig.scanBy() == BaseDeviceConfig.ScanType.ByMac) {
                        // The MAC is searched as text in the hex form of the raw scan record, so
                        // it must be given in the form byte2hex produces.
                        String content = ToHexUtil.byte2hex(bleDevice.getScanRecord());
                        if (content == null || scanConfig == null || scanConfig.getMac() == null) {
                            continue;
                        }
                        if (content.contains(scanConfig.getMac())) {
                            addAvailableDevice(scanConfig, bleDevice);
                            Observable.just(bleDevice).delay(100, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(delay -> {
                                        scanConfig.setDevice(bleDevice);
                                        if (bleCallBack != null) {
                                            bleCallBack.find(scanConfig, bleDevice);
                                        }
                                        // In ThreeTimes mode a MAC match ends the series by
                                        // pausing the mode; a name match does not.
                                        if (scanTime == ScanTime.ThreeTimes) {
                                            cancelScanScript();
                                            pauseScanTime();
                                        }
                                    });

                        }
                    } else if (scanConfig.scanBy() == BaseDeviceConfig.ScanType.ByName) {
                        if (bleDevice.getName() != null && bleDevice.getName().contains(scanConfig.getName())) {
                            addAvailableDevice(scanConfig, bleDevice);
                            Observable.just(bleDevice).delay(100, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(delay -> {
                                        scanConfig.setDevice(bleDevice);
                                        if (bleCallBack != null) {
                                            bleCallBack.find(scanConfig, bleDevice);
                                        }
                                    });
                        }
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Freed before anything else, so a scan scheduled from here is not turned away as
                // overlapping.
                isScaning = false;
                if (scanResultList != null && scanResultList.size() > 0) {
                    nullTimes = 0;
                } else {
                    nullTimes++;
                }

                if (nullTimes >= 3) {
                    nullTimes = 0;
                    if (bleCallBack != null) {
                        bleCallBack.disable();
                    }
                }

                if (scanTime == ScanTime.AllTimes) {
                    if (bleCallBack != null) {
                        bleCallBack.endScan(availableDeviceList);
                    }
                    // Example: the 51st empty AllTimes scan makes scanRest 51, reports busy and
                    // resets it to 0.
                    if (scanResultList.size() == 0) {
                        scanRest++;
                    }
                    if (scanRest > 50) {
                        scanRest = 0;
                        if (bleCallBack != null) {
                            bleCallBack.busy();
                        }
                    }
                    scanTask(200);
                } else if (scanTime == ScanTime.ThreeTimes) {
                    if (scanCount > 3) {
                        scanCount = 0;
                        if (bleCallBack != null) {
                            bleCallBack.endScan(availableDeviceList);
                        }
                    } else {
                        scanTask(800);
                    }
                }

            }
        });
    }

    /**
     * Polled by scan before each scan starts; c returns its isOperating flag.
     */
    public abstract boolean getIsOperating();

    /**
     * Creates the config's list on its first match and then appends, so a device seen several
     * times appears several times.
     */
    private void addAvailableDevice(BaseDeviceConfig scanner, BleDevice device) {
        List<BleDevice> deviceList = availableDeviceList.get(scanner);
        if (deviceList == null) {
            deviceList = new ArrayList<>();
            availableDeviceList.put(scanner, deviceList);
        }
        deviceList.add(device);
    }

    private void cancelScanScript() {
        if (this.scanSubscription != null && !this.scanSubscription.isDisposed()) {
            this.scanSubscription.dispose();
        }
        this.scanSubscription = null;
    }

    private void pauseScanTime() {
        this.lastScanTime = scanTime;
        this.scanTime = ScanTime.NoTimes;
    }

    private void restorScanTime() {
        this.scanTime = this.lastScanTime;
    }


    public void interruptScan() {
        // The mode is saved before being set to NoTimes, so continueScan can restore it.
        this.pauseScanTime();
        this.cancelScanScript();
        BleManager.getInstance().cancelScan();
    }

    public void continueScan() {
        this.restorScanTime();
        if (this.scanTime == ScanTime.AllTimes) {
            scanTask(200);
        } else if (this.scanTime == ScanTime.ThreeTimes) {
            // A ThreeTimes series that has already run its four scans is not restarted.
            if (this.scanCount <= 3) {
                scanTask(200);
            }
        }
    }
}
