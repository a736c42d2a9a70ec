/*
 * Wraps three step-related remote calls so that each builds a request object, marks it as needing
 * an ecode and a session, and passes it to the inherited startRequest. Each call is tagged with
 * its own request-type constant, and two of the three name an out-data class that the reply is
 * mapped into.
 */
package com.taobao.alijk.step.business;

import com.taobao.alijk.business.BaseRemoteBusiness;
import com.taobao.alijk.step.business.in.UploadStepData;
import com.taobao.alijk.step.business.in.UploadStepDataFromJk;
import com.taobao.alijk.step.business.out.GetLatestTargetStepsOutData;
import com.taobao.alijk.step.business.out.UploadStepToJkOutData;
import com.taobao.ecoupon.network.DianApiInData;
import com.taobao.ecoupon.network.business.RemoteBusiness;

public class StepBusiness extends BaseRemoteBusiness {
    /**
     * Request-type tags passed to startRequest, one per API, so a shared callback can tell which
     * reply arrived.
     */
    public final static int TYPE_API_GET_UPLOAD_STEPS_TO_JK = 1001;
    public final static int TYPE_API_GET_UPLOAD_STEPS_TO_JK_FROM_JKAPP = 1002;
    public final static int TYPE_API_GET_LATEST_TARGET_STEPS = 1003;

    /**
     * Remote API names sent as the request's API name, paired one-to-one with the type tags above.
     */
    private static final String API_GET_UPLOAD_STEPS_TO_JK = "mtop.alijk.fmhealth.user.step.uploadstepcountforhtml";
    private static final String API_GET_UPLOAD_STEPS_TO_JK_FROM_JKAPP = "mtop.briretec.day.step";
    private static final String API_GET_LATEST_TARGET_STEPS = "mtop.briretec.weekstep.getlatestexceptstep";

    /**
     * No result class is given, so the reply is not mapped to an
     * out-data object.
     */
    public RemoteBusiness uploadJKStep(final String deviceId, final int stepCount) {
        UploadStepData indata = new UploadStepData();
        indata.setAPI_NAME(API_GET_UPLOAD_STEPS_TO_JK);
        indata.setVERSION("1.0");
        indata.setNEED_ECODE(true);
        indata.setNEED_SESSION(true);
        // The device id and step count ride on the UploadStepData fields, not on the base request.
        indata.deviceId = deviceId;
        indata.stepCount = stepCount;
        return startRequest(indata, null, TYPE_API_GET_UPLOAD_STEPS_TO_JK);
    }

    /**
     * Sends a caller-built JSON string of step data; the reply maps to UploadStepToJkOutData.
     */
    public RemoteBusiness uploadJKStepFromJkApp(final String stepData) {
        UploadStepDataFromJk indata = new UploadStepDataFromJk();
        indata.setAPI_NAME(API_GET_UPLOAD_STEPS_TO_JK_FROM_JKAPP);
        indata.setVERSION("1.0");
        indata.setNEED_ECODE(true);
        indata.setNEED_SESSION(true);
        indata.stepData = stepData;
        return startRequest(indata, UploadStepToJkOutData.class, TYPE_API_GET_UPLOAD_STEPS_TO_JK_FROM_JKAPP);
    }

    /**
     * Takes no parameters beyond the logged-in session; the reply maps to
     * GetLatestTargetStepsOutData.
     */
    public RemoteBusiness getLastestTargetSteps() {
        DianApiInData indata = new DianApiInData();
        indata.setAPI_NAME(API_GET_LATEST_TARGET_STEPS);
        indata.setVERSION("1.0");
        indata.setNEED_ECODE(true);
        indata.setNEED_SESSION(true);
        return startRequest(indata, GetLatestTargetStepsOutData.class, TYPE_API_GET_LATEST_TARGET_STEPS);
    }
}
