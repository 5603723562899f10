/*
 * Checks the helper's scan modes against devices registered with Robolectric's LE scanner shadow,
 * using that shadow's list of active scans to tell whether a scan is running. A bounded scan by
 * name is expected to report each match in four rounds and end once. A bounded scan by MAC is
 * expected to stop at the first match without calling endScan. A continuous scan that finds
 * nothing is expected to call disable after three empty rounds and then keep going. The last test
 * checks that interruptScan, continueScan, pause and init start and stop the scanner.
 */
package key.open.cn.blecontrollor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.clj.fastble.data.BleDevice;

import java.util.List;

import key.open.cn.blecontrollor.stub.StandInDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class ScanTest extends BleTestBase {

    private ShadowBluetoothLeScanner scanner() {
        // This is the same adapter from which BleManager and StandInDevice get the scanner.
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner());
    }

    private boolean scanStarts() throws InterruptedException {
        // Allows 2 s of real time; tests negate the result to show that no scan starts within that
        // window.
        return runUntil(() -> !scanner().getActiveScans().isEmpty(), 2000);
    }

    @Test
    public void boundedScanReportsEveryDeviceOfARuleAfterTheFourthRound() throws Exception {
        new StandInDevice("KEY-1", "AA:00:00:00:00:01");
        new StandInDevice("KEY-2", "AA:00:00:00:00:02");
        // This is the non-matching name; the rule's list is expected to hold only KEY-1 and KEY-2.
        new StandInDevice("OTHER", "AA:00:00:00:00:03");
        Config keys = new Config("KEY", null);
        helper.addScanRules(keys);
        helper.scanSettingTimes();

        assertTrue(waitFor("endScan"));
        assertEquals(1, rounds.get(0).size());
        List<BleDevice> found = rounds.get(0).get(keys);
        assertEquals(2, found.size());
        assertFalse(scanStarts());
        // Each device is expected to be reported once per round, four times in all.
        assertEquals(4, count("find:KEYnull:KEY-1"));
        assertEquals(4, count("find:KEYnull:KEY-2"));
        // The device stored on the config is expected to be one of the two found.
        assertTrue(found.contains((BleDevice) keys.getDevice()));
    }

    @Test
    public void boundedScanStopsOnAMacMatch() throws Exception {
        StandInDevice lock = new StandInDevice("LOCK-7", "11:22:33:44:55:66");
        // The MAC is given in byte2hex form, with no colons, matching the six MAC bytes that
        // StandInDevice puts in its scan record.
        Config byMac = new Config("LOCK", "112233445566");
        helper.addScanRules(byMac);
        helper.scanSettingTimes();

        assertTrue(waitFor("find:LOCK112233445566:LOCK-7"));
        // Compares the underlying BluetoothDevice objects by identity, not the BleDevice wrappers.
        assertSame(lock.device, ((BleDevice) byMac.getDevice()).getDevice());
        assertTrue(runUntil(() -> scanner().getActiveScans().isEmpty(), 2000));
        assertFalse(scanStarts());
        // A MAC match is expected to end the scan without a round report.
        assertFalse(calls.contains("endScan"));
    }

    @Test
    public void continuousScanReportsEachRoundAndDisableAfterThreeEmptyOnes() throws Exception {
        helper.addScanRules(new Config("KEY", null));
        helper.scanAllTheTime();

        assertTrue(waitFor("disable"));
        assertEquals(3, count("endScan"));
        assertTrue(rounds.get(0).isEmpty());
        // A fourth round within 3 s shows that the continuous scan goes on after disable.
        assertTrue(runUntil(() -> count("endScan") == 4, 3000));
    }

    @Test
    public void interruptAndContinueScanAndPause() throws Exception {
        new StandInDevice("KEY-1", "AA:00:00:00:00:01");
        helper.addScanRules(new Config("KEY", null));
        helper.scanAllTheTime();
        assertTrue(scanStarts());

        helper.interruptScan();
        // Checked without pumping the looper, so the scanner is expected to stop at once.
        assertTrue(scanner().getActiveScans().isEmpty());
        assertFalse(scanStarts());
        helper.continueScan();
        assertTrue(scanStarts());

        helper.pause();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertFalse(scanStarts());
        helper.init(app);
        calls.clear();
        helper.scanAllTheTime();
        assertTrue(waitFor("endScan"));
        // The round after init is expected to be empty, even though KEY-1 still advertises.
        assertTrue(rounds.get(rounds.size() - 1).isEmpty());
    }
}
