package key.open.cn.blecontrollor.helper;

/**
 * One per kind of device, written by the app: how a scan recognises the device, where to write,
 * what to write and how to read the reply. It keeps the device that a scan found.
 */
public abstract class BaseDeviceConfig {
    public enum ScanType { ByMac, ByName }

    private Object device;

    public Object getDevice() {
        return device;
    }

    public void setDevice(Object device) {
        this.device = device;
    }

    /**
     * Rules are kept by tag: a second config with the same tag replaces the first.
     */
    public abstract String getTag();

    public abstract String getName();

    /**
     * The MAC as ToHexUtil writes it, looked for inside the scan record when scanBy is ByMac.
     */
    public abstract String getMac();

    public abstract ScanType scanBy();

    public abstract String getUUID_SERVICE();

    public abstract String getUUID_CHARACTERISTIC();

    /**
     * Null when the device has no indicate characteristic.
     */
    public abstract String getUUID_INDICAT();

    public abstract byte[] generateData();

    public abstract String analysisBackData(byte[] data);
}
