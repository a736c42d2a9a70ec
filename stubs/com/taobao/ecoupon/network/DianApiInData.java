// Stand-in for the request layer's request data: API name, version and flags; subclasses add public data fields.
package com.taobao.ecoupon.network;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class DianApiInData implements IMTOPDataObject {

    private String API_NAME;
    private String VERSION;
    private boolean NEED_ECODE;
    private boolean NEED_SESSION;

    public String getAPI_NAME() {
        return API_NAME;
    }

    public void setAPI_NAME(String API_NAME) {
        this.API_NAME = API_NAME;
    }

    public String getVERSION() {
        return VERSION;
    }

    public void setVERSION(String VERSION) {
        this.VERSION = VERSION;
    }

    public boolean isNEED_ECODE() {
        return NEED_ECODE;
    }

    public void setNEED_ECODE(boolean NEED_ECODE) {
        this.NEED_ECODE = NEED_ECODE;
    }

    public boolean isNEED_SESSION() {
        return NEED_SESSION;
    }

    public void setNEED_SESSION(boolean NEED_SESSION) {
        this.NEED_SESSION = NEED_SESSION;
    }
}
