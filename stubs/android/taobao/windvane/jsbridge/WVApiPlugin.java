// Stand-in for the web container's plugin base class.
package android.taobao.windvane.jsbridge;

import android.content.Context;

public abstract class WVApiPlugin {

    /** Set by the container before execute is called. */
    protected Context mContext;

    public void initialize(Context context) {
        mContext = context;
    }

    public abstract boolean execute(String action, String params, WVCallBackContext callback);
}
