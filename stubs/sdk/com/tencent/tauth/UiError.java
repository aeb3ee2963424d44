// Stand-in for the Tencent (QQ) SDK's UiError: the type of IUiListener.onError's argument (the stand-in never fails).
package com.tencent.tauth;

public class UiError {
}
