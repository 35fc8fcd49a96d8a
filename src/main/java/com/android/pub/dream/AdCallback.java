package com.android.pub.dream;

/**
 * 广告的回调, 由宿主应用实现
 */
public interface AdCallback {
}
