// Stand-in for the request layer's callback; both calls come on the main thread with the request's type.
package com.taobao.ecoupon.network;

import com.taobao.ecoupon.network.business.RemoteBusiness;

import mtopsdk.mtop.domain.MtopResponse;

public interface IRemoteBusinessRequestListener {

    void onError(RemoteBusiness remoteBusiness, Object context, int requestType, MtopResponse response);

    void onSuccess(RemoteBusiness remoteBusiness, Object context, int requestType, Object data);
}
