/*
 * Declares three constants, NoTimes, ThreeTimes and AllTimes, with no fields or methods.
 */
package key.open.cn.blecontrollor.po;

public enum ScanTime {
    NoTimes, ThreeTimes, AllTimes
}
