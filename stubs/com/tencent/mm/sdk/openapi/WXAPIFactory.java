// Stand-in for WeChat's SDK: hands out the WeChat app stand-in.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChatApp(context);
    }
}
