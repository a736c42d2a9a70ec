// Stand-in for the mtop SDK's answer: the API, its return code and message.
package mtopsdk.mtop.domain;

public class MtopResponse {

    private final String api;
    private final String retCode;
    private final String retMsg;

    public MtopResponse(String api, String retCode, String retMsg) {
        this.api = api;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    public String getApi() {
        return api;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }
}
