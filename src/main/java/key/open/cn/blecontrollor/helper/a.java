package key.open.cn.blecontrollor.helper;

/**
 * The log switch that c hands to BleManager.enableLog.
 */
public class a {
    public static boolean a = false;
}
