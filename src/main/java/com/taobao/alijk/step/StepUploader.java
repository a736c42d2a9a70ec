/*
 * Uploads step counts to the server through StepBusiness using a single lazily created instance.
 * uploadStepToJk sends the device utdid with a raw count. uploadStepToJkFromJkApp sends the JSON
 * body built by Utils.getUploadStepJSON and remembers an optional listener. For background
 * uploads, uploadCurentStepToJk asks the sports context for today's steps, and its callback
 * chooses a path from isTaobaoEnv and the login session. The constructor registers the instance as
 * the StepBusiness listener, so results arrive in onSuccess and onError.
 */
package com.taobao.alijk.step;

import android.content.Context;

import com.alibaba.analytics.core.device.Device;
import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.taobao.alijk.GlobalConfig;
import com.taobao.alijk.step.business.StepBusiness;
import com.taobao.alijk.step.business.out.UploadStepToJkOutData;
import com.taobao.diandian.util.TaoLog;
import com.taobao.ecoupon.network.IRemoteBusinessRequestListener;
import com.taobao.ecoupon.network.business.RemoteBusiness;
import com.taobao.login4android.Login;

import mtopsdk.mtop.domain.MtopResponse;

public class StepUploader implements IRemoteBusinessRequestListener{

    private static final String TAG = "AlijkStepUploader";

    private static StepUploader sInstance = null;
    /**
     * Field initialisers run before the constructor body, so mContext is already set when getUtdid
     * reads it.
     */
    private Context mContext = GlobalConfig.getApplication();
    private StepBusiness mBusiness = new StepBusiness();
    private String mDeviceId;
    private StepCounter.GetStepsListener mAlijkStepListener;
    private GetStepsListener mAlipayStepListener;

    /**
     * Created on the first call and reused afterwards, with no locking.
     */
    public static StepUploader getInstance() {
        if (sInstance == null) {
            sInstance = new StepUploader();
        }
        return sInstance;
    }

    private StepUploader() {
        mBusiness.setRemoteBusinessRequestListener(this);
        mDeviceId = Device.getDevice(mContext).getUtdid();
        mAlipayStepListener = new GetStepsListener() {
            @Override
            public void onStepsGet(final int alipayStep) {
                TaoLog.Loge(TAG, "onStepsGet before upload:" + alipayStep);
                // Negative counts are dropped without an upload; the sports context reports
                // failure as -1, which THWStepsWVBridge also checks for.
                if (alipayStep >= 0) {
                    if (StepConfig.getInstance().isTaobaoEnv()) {
                        getInstance().uploadStepToJk(alipayStep);
                    } else {
                        // Outside isTaobaoEnv, the upload happens only with a valid login session;
                        // otherwise the count is silently dropped.
                        if (Login.checkSessionValid()) {
                            // Passing null clears any earlier listener, so a background upload
                            // reports its result to nobody.
                            getInstance().uploadStepToJkFromJkApp(null, alipayStep);
                        }
                    }
                }
            }
        };
    }

    public void uploadStepToJk(int step) {
        TaoLog.Logw(TAG, "upload step from Taobao: " + step + ", deviceId: " + mDeviceId);
        mBusiness.uploadJKStep(mDeviceId, step);
    }

    public void uploadStepToJkFromJkApp(StepCounter.GetStepsListener listener, int step) {
        TaoLog.Logw(TAG, "upload step from AlijkApp: " + step + ", deviceId: " + mDeviceId);
        // Only one listener is held. A later call replaces it, so the listener in place when a
        // success arrives is the one notified.
        mAlijkStepListener = listener;
        mBusiness.uploadJKStepFromJkApp(Utils.getUploadStepJSON(step));
    }

    public void uploadCurentStepToJk() {
        TaoLog.Logw(TAG, "backupgroud upload step start");
        SportsCoreFactory.getSportsContext().getCurrentDailySteps(mContext, mAlipayStepListener);
    }

    @Override
    public void onError(RemoteBusiness remoteBusiness, Object context, int requestType, MtopResponse mtopResponse) {
        TaoLog.Logw(TAG, "upload step fail, error: " + mtopResponse.getRetMsg());
    }

    @Override
    public void onSuccess(RemoteBusiness remoteBusiness, Object context, int requestType, Object data) {
        TaoLog.Logw(TAG, "upload step success:");
        // The data of a successful upload is expected to be UploadStepToJkOutData; a null result
        // skips the callback.
        UploadStepToJkOutData outdata = (UploadStepToJkOutData)data;
        if (outdata != null) {
            TaoLog.Logw(TAG, "return server step:" + outdata.actualSteps);
            // 后台上传时没有监听者
            if (mAlijkStepListener != null) {
                mAlijkStepListener.onServerStepsReturn(Integer.valueOf(outdata.actualSteps));
            }
        }
    }

}
