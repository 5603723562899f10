package key.open.cn.blecontrollor.helper;

import android.app.Application;
import android.content.Context;

import com.clj.fastble.BleManager;

/**
 * Base of the helper: the active flag that every "paused" check reads, and the app's callback.
 */
public abstract class b {
    /**
     * True after init, false after pause.
     */
    protected volatile boolean active = false;
    protected BleCallBack bleCallBack;

    public void setBleCallBack(BleCallBack bleCallBack) {
        this.bleCallBack = bleCallBack;
    }

    public void init(Context ctx) {
        BleManager.getInstance().init((Application) ctx.getApplicationContext());
        active = true;
    }

    public void pause() {
        active = false;
    }

    /**
     * Ends the helper's work: scans and links stop as in pause.
     */
    public void destroy(Context ctx) {
        pause();
    }
}
