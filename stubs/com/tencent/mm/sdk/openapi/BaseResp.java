// Stand-in for WeChat's SDK: WeChat's answer; errCode is ERR_OK when the user went along.
package com.tencent.mm.sdk.openapi;

public class BaseResp {
    public static final int ERR_OK = 0;

    public int errCode;
}
