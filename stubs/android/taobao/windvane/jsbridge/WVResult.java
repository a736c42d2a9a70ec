// Stand-in for the web container's result object.
package android.taobao.windvane.jsbridge;

import org.json.JSONObject;

public class WVResult {

    private JSONObject mData = new JSONObject();

    public void setData(JSONObject data) {
        mData = data;
    }

    public String toJsonString() {
        return mData.toString();
    }
}
