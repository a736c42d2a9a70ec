package com.taobao.alijk.business;

import com.taobao.alijk.GlobalConfig;
import com.taobao.ecoupon.network.DianApiInData;
import com.taobao.ecoupon.network.IRemoteBusinessRequestListener;
import com.taobao.ecoupon.network.business.RemoteBusiness;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * Base of the remote calls: starts a request and hands its answer, with the request's type, to the
 * listener set here. After destroy no answer reaches the listener.
 */
public class BaseRemoteBusiness {

    private IRemoteBusinessRequestListener mListener;

    private final IRemoteBusinessRequestListener mDispatcher = new IRemoteBusinessRequestListener() {
        @Override
        public void onError(RemoteBusiness remoteBusiness, Object context, int requestType, MtopResponse response) {
            if (mListener != null) {
                mListener.onError(remoteBusiness, context, requestType, response);
            }
        }

        @Override
        public void onSuccess(RemoteBusiness remoteBusiness, Object context, int requestType, Object data) {
            if (mListener != null) {
                mListener.onSuccess(remoteBusiness, context, requestType, data);
            }
        }
    };

    public void setRemoteBusinessRequestListener(IRemoteBusinessRequestListener listener) {
        mListener = listener;
    }

    /**
     * @param outClass the class the answer's data becomes, or null when the answer is not needed
     * @param type     passed back to the listener to tell which call answered
     */
    protected RemoteBusiness startRequest(DianApiInData inData, Class<?> outClass, int type) {
        return RemoteBusiness.build(GlobalConfig.getApplication(), inData)
                .registerListener(mDispatcher)
                .startRequest(type, outClass);
    }

    public void destroy() {
        mListener = null;
    }
}
