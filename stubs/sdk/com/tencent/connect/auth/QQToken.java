// Stand-in for the Tencent (QQ) SDK's QQToken: the token handed to QQShare and UserInfo (the stand-ins use nothing
// from it, so it holds nothing).
package com.tencent.connect.auth;

public class QQToken {
}
