/*
 * Holds the service addresses, the status codes and a few shared sizes and separators used by
 * network code. YES and NO are also the Message.what values that MsgWrapper.wrap sets, so handlers
 * test msg.what against them. TOP_5 to TOP_100 are plain counts.
 */
package com.xyz.app.constant;

/**
 * 网络服务常量
 */
public final class LesConst {

    // 服务地址：默认指向本机，测试与启动程序按后端实际端口改写
    public static String WEB_SERVICE_ROOT = "http://localhost:8080";
    public static String WEBSITE_ROOT = "http://localhost:8080/";

    // 返回状态
    public static final int YES = 1;
    public static final int NO = 0;

    // 失败时的消息键
    public static final String ERROR_404 = "error_404";
    public static final String ERROR_500 = "error_500";
    public static final String ERROR_MSG = "error_msg";
    public static final String LOGGED_IN = "logged_in";
    public static final String SUBMIT = "submit";

    public static final String MEMBER = "member";

    // 分隔符：都会交给 String.split，因此不含正则元字符
    public static final String OBJECT_SP = ",";
    public static final String VALUE_SP = "@@";

    public static final String TEXT_HTML = "text/html";
    public static final String UTF_8 = "utf-8";

    public static final int TOP_5 = 5;
    public static final int TOP_10 = 10;
    public static final int TOP_15 = 15;
    public static final int TOP_20 = 20;
    public static final int TOP_100 = 100;

    // 屏幕宽度，测量一次后共享
    public static int windowWidth = 0;
}
