// Stand-in for the sign-in SDK's broadcast actions; a broadcast's action is the constant's name.
package com.taobao.login4android.broadcast;

public enum LoginAction {
    NOTIFY_LOGIN_SUCCESS,
    NOTIFY_LOGOUT
}
