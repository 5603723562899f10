/*
 * Checks connecting and writing against StandInDevice KEY-1, which is matched by the name KEY.
 * Each test first calls found(), which starts a continuous scan, waits for the find, and then
 * clears calls so that later checks see only link events. The tests cover a full connectAndSend
 * with its echoed reply; a rejected write; a connect that never completes until lastAttemptingTime
 * is moved back; connectOnly followed by send2ConenctedDevice on the same link; addTimeout during
 * a connect; and destroy followed by init while a reply is pending.
 */
package key.open.cn.blecontrollor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import java.util.List;

import key.open.cn.blecontrollor.stub.StandInDevice;
import key.open.cn.blecontrollor.util.ToHexUtil;

import org.junit.Test;

public class ConnectTest extends BleTestBase {
    /**
     * JUnit builds a new instance for each test, so each test registers its own device with the
     * scanner shadow before freshHelper runs.
     */
    private final StandInDevice device = new StandInDevice("KEY-1", "AA:00:00:00:00:01");
    private final Config config = new Config("KEY", null);
    /**
     * The device echoes what it receives, so the expected result is the hex of config.data.
     */
    private final String reply = "finishNotify:" + ToHexUtil.byte2hex(config.data);

    /** The device as a scan finds it. */
    private void found() throws InterruptedException {
        helper.addScanRules(config);
        helper.scanAllTheTime();
        assertTrue(waitFor("find:KEYnull:KEY-1"));
        calls.clear();
    }

    private List<BluetoothGatt> gatts() {
        return shadowOf(device.device).getBluetoothGatts();
    }

    @Test
    public void connectAndSendWritesInPacketsJoinsTheReplyAndDisconnects() throws Exception {
        found();
        helper.connectAndSend(config);
        // The second call comes straight after the first, and the test then expects exactly one
        // connectSuccess.
        helper.connectAndSend(config);
        assertTrue(waitFor("disconnect"));
        assertEquals(1, count("connectSuccess"));
        assertEquals(ToHexUtil.byte2hex(config.data), ToHexUtil.byte2hex(device.received.toByteArray()));
        // false here means writeSuccess stayed at exactly one through 500 ms of pumping, although
        // BleManager reports each of the two packets.
        assertFalse(runUntil(() -> count("writeSuccess") != 1, 500));
        assertEquals(1, count(reply));
        assertFalse(helper.getIsOperating());

        // With no indicate UUID, BleCallBack documents a result of "-1".
        config.indicate = null;
        calls.clear();
        helper.connectAndSend(config);
        assertTrue(waitFor("disconnect"));
        assertFalse(runUntil(() -> count("finishNotify:-1") != 1, 500));
    }

    @Test
    public void connectAndSendReportsARejectedWriteAndADeviceThatNeverConnects() throws Exception {
        found();
        // This flag is read inside the device's connection interceptor, so setting it before
        // connecting makes the next gatt reject writes.
        device.rejectWrites = true;
        helper.connectAndSend(config);
        assertTrue(waitFor("writeFailed"));
        assertFalse(calls.contains("writeSuccess"));

        // This flag is read in the device's delayed answer 50 ms after each attempt, so this
        // attempt is never answered.
        device.answerConnects = false;
        calls.clear();
        // The size of the shadow's gatt list marks the point before this attempt, so a larger list
        // shows that a new connect began.
        int attempts = gatts().size();
        helper.connectAndSend(config);
        assertTrue(runUntil(() -> gatts().size() > attempts, 5000));
        assertFalse(runUntil(() -> calls.contains("connectFailed"), 1000));
        // Moves the recorded attempt time 15000 ms into the past; the test then expects
        // connectFailed without any answer from the device.
        helper.lastAttemptingTime -= 15000;
        assertTrue(waitFor("connectFailed"));
        assertFalse(calls.contains("connectSuccess"));
    }

    @Test
    public void connectOnlyKeepsTheLinkForSend2ConnectedDevice() throws Exception {
        found();
        helper.connectOnly(config);
        assertTrue(waitFor("connectSuccess"));
        // connectOnly is expected to open the link without writing anything.
        assertEquals(0, device.received.size());

        helper.send2ConenctedDevice(config);
        assertTrue(waitFor(reply));
        assertTrue(waitFor("writeSuccess"));
        assertFalse(runUntil(() -> count("writeSuccess") != 1, 500));
        assertEquals(ToHexUtil.byte2hex(config.data), ToHexUtil.byte2hex(device.received.toByteArray()));
        assertFalse(calls.contains("disconnect"));
        // The last gatt in the list is the newest attempt, and it is expected to still be
        // connected after the send.
        assertTrue(shadowOf(gatts().get(gatts().size() - 1)).isConnected());
    }

    @Test
    public void aConnectThatEndsAfterAddTimeoutIsDropped() throws Exception {
        found();
        helper.connectAndSend(config);
        assertTrue(runUntil(() -> !gatts().isEmpty(), 5000));
        // Called as soon as a gatt exists, which is before the device's 50 ms answer can arrive.
        helper.addTimeout(config);
        assertFalse(helper.getIsOperating());
        assertTrue(waitFor("disconnect"));
        assertFalse(calls.contains("connectSuccess"));
        assertEquals(0, device.received.size());
    }

    @Test
    public void noReplyAfterDestroyAndTheHelperWorksAgainAfterInit() throws Exception {
        found();
        helper.connectAndSend(config);
        // destroy is timed to run as soon as isNotifying reads true.
        assertTrue(runUntil(() -> helper.isNotifying, 5000));
        helper.destroy(app);
        assertFalse(runUntil(() -> calls.toString().contains("finishNotify"), 1500));

        // The device still advertises and is still stored on the config, so init followed by
        // connectAndSend is expected to complete a full round trip without calling found() again.
        helper.init(app);
        helper.connectAndSend(config);
        assertTrue(waitFor(reply));
    }
}
