// Stand-in for the Weibo SDK's UiError: the type of WbAuthListener.onError's argument (the stand-in never fails).
package com.sina.weibo.sdk.common;

public class UiError {
}
