// Stand-in for the web container's callback to the page; the container overrides success/error to deliver the answer.
package android.taobao.windvane.jsbridge;

public class WVCallBackContext {

    public void success(WVResult result) {
    }

    public void error(WVResult result) {
    }
}
