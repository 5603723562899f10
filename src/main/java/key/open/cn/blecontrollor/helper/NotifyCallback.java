/*
 * Passes a config together with the raw reply bytes to a listener.
 */
package key.open.cn.blecontrollor.helper;

public interface NotifyCallback {
    void finishNotify(BaseDeviceConfig config, byte[] data);
}
