/*
 * Runs the helper once, end to end, against one StandInDevice named DOOR-1, using a config that
 * asks to scan by the name DOOR. The callback prints every event it gets, and the first find
 * starts connectAndSend for the matched config. The test drives time itself by idling the paused
 * main looper in 50 ms steps until a disconnect or connect failure sets done, or until 20 seconds
 * of wall time pass. It asserts nothing, so it only fails on an exception, and it ends with pause
 * and destroy.
 */
package key.open.cn.blecontrollor.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import key.open.cn.blecontrollor.stub.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, under Robolectric, against the stand-in device: scan for a door by name, connect
 * and send to it, print every callback. Run: mvn -B test -Dtest=BleHelperExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleHelperExample {
    /**
     * find can fire more than once for one device (ScanTest expects four finds per device in a
     * bounded scan), so this flag lets only the first find start a connect.
     */
    private boolean connecting;
    /**
     * Set by connectFailed or disconnect, which ends the driving loop before its 20 s limit.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Constructing the device is enough, since its constructor registers a scan result with
        // the LE scanner shadow; no reference needs to be kept.
        new StandInDevice("DOOR-1", "C0:FF:EE:00:00:01");
        BaseDeviceConfig door = new BaseDeviceConfig() {
            @Override public String getTag() { return "door"; }
            @Override public String getName() { return "DOOR"; }
            // A null MAC is acceptable because scanBy returns ByName, and the MAC is only read
            // under ByMac.
            @Override public String getMac() { return null; }
            @Override public ScanType scanBy() { return ScanType.ByName; }
            @Override public String getUUID_SERVICE() { return StandInDevice.SERVICE; }
            @Override public String getUUID_CHARACTERISTIC() { return StandInDevice.WRITE; }
            @Override public String getUUID_INDICAT() { return StandInDevice.INDICATE; }
            // This gives 21 bytes, one more than the 20-byte packet size BleManager uses for split
            // writes.
            @Override public byte[] generateData() { return "open the door, please".getBytes(); }
            // StandInDevice indicates each written packet back as it was written, so the printed
            // reply is built from this sentence's own bytes.
            @Override public String analysisBackData(byte[] data) { return new String(data); }
        };
        c helper = c.getInstance();
        helper.setBleCallBack(new BleCallBack() {
            @Override public void find(BaseDeviceConfig config, BleDevice device) {
                System.out.println("find: " + device.getName() + " " + device.getMac());
                if (!connecting) {
                    connecting = true;
                    helper.connectAndSend(config);
                }
            }
            @Override public void endScan(Map<BaseDeviceConfig, List<BleDevice>> devices) { System.out.println("endScan: " + devices.size()); }
            @Override public void disable() { System.out.println("disable"); }
            @Override public void busy() { System.out.println("busy"); }
            @Override public void connectSuccess(BaseDeviceConfig config) { System.out.println("connectSuccess"); }
            @Override public void connectFailed(BaseDeviceConfig config) { System.out.println("connectFailed"); done = true; }
            @Override public void disconnect(BaseDeviceConfig config) { System.out.println("disconnect"); done = true; }
            @Override public void writeSuccess(BaseDeviceConfig config) { System.out.println("writeSuccess"); }
            @Override public void writeFailed(BaseDeviceConfig config) { System.out.println("writeFailed"); }
            @Override public void finishNotify(BaseDeviceConfig config, String result) { System.out.println("finishNotify: " + result); }
        });
        helper.init(app);
        helper.addScanRules(door);
        // This is the bounded mode that ScanTest expects to end with a single endScan after four
        // rounds.
        helper.scanSettingTimes();
        long end = System.currentTimeMillis() + 20000;
        // Robolectric runs posted main-looper work only when idled. Each pass advances looper time
        // by 50 ms but real time by only a little over 2 ms, so looper-driven timeouts run well
        // ahead of the wall clock.
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
        helper.pause();
        helper.destroy(app);
    }
}
