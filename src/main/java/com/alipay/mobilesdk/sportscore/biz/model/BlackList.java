package com.alipay.mobilesdk.sportscore.biz.model;

/**
 * The class declares no fields or methods and has no behaviour of its own.
 */
public class BlackList {
}
