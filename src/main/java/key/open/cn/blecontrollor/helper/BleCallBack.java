package key.open.cn.blecontrollor.helper;

import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.Map;

/**
 * The app's callback. Scan results come from d, connect and write results from c.
 */
public interface BleCallBack {
    void find(BaseDeviceConfig config, BleDevice device);

    /**
     * The devices found in the round, by the rule they matched.
     */
    void endScan(Map<BaseDeviceConfig, List<BleDevice>> devices);

    /**
     * Three rounds in a row found nothing.
     */
    void disable();

    /**
     * More than 50 empty rounds in continuous mode.
     */
    void busy();

    void connectSuccess(BaseDeviceConfig config);

    void connectFailed(BaseDeviceConfig config);

    void disconnect(BaseDeviceConfig config);

    void writeSuccess(BaseDeviceConfig config);

    void writeFailed(BaseDeviceConfig config);

    /**
     * The reply as config.analysisBackData made it, or "-1" when the device has no indicate
     * characteristic.
     */
    void finishNotify(BaseDeviceConfig config, String result);
}
