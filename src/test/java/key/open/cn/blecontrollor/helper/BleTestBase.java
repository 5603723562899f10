/*
 * Gives each test a new helper by using reflection to null c's static mBleHelper field before
 * calling getInstance, then installs the recording callback and calls init. Tests call helper
 * methods, pump the main looper with runUntil, and check the ordered strings in calls through
 * waitFor and count; the maps passed to endScan are kept in rounds. After each test it waits up to
 * three seconds for getIsOperating to turn false and then pauses the helper. Config is a rule that
 * scans by name when its MAC is null and by MAC otherwise.
 */
package key.open.cn.blecontrollor.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import key.open.cn.blecontrollor.stub.StandInDevice;
import key.open.cn.blecontrollor.util.ToHexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh helper per test, with a callback that records each call, and a clock that drives Rx's
 * real-time delays and the main looper's own time together (the looper runs about 20 times faster).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks may arrive from threads other than the test's. contains locks
     * the list by itself, but streaming over it does not, which is why count holds the list's
     * lock.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * This list is not synchronized. Each entry is a shallow copy of the map endScan received: the
     * map is new, but its lists are the ones the helper passed.
     */
    protected final List<Map<BaseDeviceConfig, List<BleDevice>>> rounds = new ArrayList<>();
    protected c helper;

    @Before
    public void freshHelper() throws Exception {
        // getDeclaredField reaches the field even when it is private. If the field is renamed, it
        // throws NoSuchFieldException and every test fails in setup.
        Field instance = c.class.getDeclaredField("mBleHelper");
        instance.setAccessible(true);
        instance.set(null, null);
        helper = c.getInstance();
        helper.setBleCallBack(new Recorder());
        helper.init(app);
    }

    /** Lets a write's last timer fire here, not in the next test. */
    @After
    public void stop() throws InterruptedException {
        // The result is ignored, so a helper that is still busy after 3000 ms is paused anyway.
        runUntil(() -> !helper.getIsOperating(), 3000);
        helper.pause();
    }

    /** Runs until the condition holds or maxMs of real time pass; returns the condition. */
    protected boolean runUntil(BooleanSupplier condition, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        // Each pass runs everything posted to the main looper within 50 ms of its time, then
        // sleeps 2 ms of wall time. With maxMs of 1000, that allows at most 500 passes, so up to
        // 25 s of looper time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
        // The condition is checked again here, so a condition that became true during the last
        // pass still returns true.
        return condition.getAsBoolean();
    }

    protected boolean waitFor(String call) throws InterruptedException {
        // This is an exact match against a whole recorded string, with 10 s of real time allowed.
        return runUntil(() -> calls.contains(call), 10000);
    }

    protected long count(String call) {
        synchronized (calls) {
            // Holds the list's lock while streaming, so callbacks can't add entries during the
            // count.
            return calls.stream().filter(call::equals).count();
        }
    }

    /** A config for the stand-in's service; its reply is read as hex. */
    protected static class Config extends BaseDeviceConfig {
        final String name;
        final String mac;
        /**
         * Setting this to null in a test models a device with no indicate characteristic.
         */
        String indicate = StandInDevice.INDICATE;
        /**
         * The payload is 28 bytes, so in BleManager's split mode it goes as one 20-byte packet
         * followed by an 8-byte packet.
         */
        byte[] data = "0123456789abcdefghijklmnopqr".getBytes();

        Config(String name, String mac) {
            this.name = name;
            this.mac = mac;
        }

        /**
         * A null MAC is concatenated as the text "null", which gives tags such as KEYnull that the
         * tests' find strings spell out.
         */
        @Override public String getTag() { return name + mac; }
        @Override public String getName() { return name; }
        @Override public String getMac() { return mac; }
        @Override public ScanType scanBy() { return mac == null ? ScanType.ByName : ScanType.ByMac; }
        @Override public String getUUID_SERVICE() { return StandInDevice.SERVICE; }
        @Override public String getUUID_CHARACTERISTIC() { return StandInDevice.WRITE; }
        @Override public String getUUID_INDICAT() { return indicate; }
        @Override public byte[] generateData() { return data; }
        /**
         * The reply is returned as upper-case hex, so tests can compare it with byte2hex of data.
         */
        @Override public String analysisBackData(byte[] reply) { return ToHexUtil.byte2hex(reply); }
    }

    /** Records each call as "name" or "name:config" (find: the device's name; finishNotify: the result). */
    private class Recorder implements BleCallBack {
        /**
         * Recorded as "find:" + tag + ":" + device name, for example "find:KEYnull:KEY-1".
         */
        @Override public void find(BaseDeviceConfig config, BleDevice device) { calls.add("find:" + config.getTag() + ":" + device.getName()); }
        @Override public void endScan(Map<BaseDeviceConfig, List<BleDevice>> devices) {
            rounds.add(new HashMap<>(devices));
            calls.add("endScan");
        }
        @Override public void disable() { calls.add("disable"); }
        @Override public void busy() { calls.add("busy"); }
        @Override public void connectSuccess(BaseDeviceConfig config) { calls.add("connectSuccess"); }
        @Override public void connectFailed(BaseDeviceConfig config) { calls.add("connectFailed"); }
        @Override public void disconnect(BaseDeviceConfig config) { calls.add("disconnect"); }
        @Override public void writeSuccess(BaseDeviceConfig config) { calls.add("writeSuccess"); }
        @Override public void writeFailed(BaseDeviceConfig config) { calls.add("writeFailed"); }
        @Override public void finishNotify(BaseDeviceConfig config, String result) { calls.add("finishNotify:" + result); }
    }
}
