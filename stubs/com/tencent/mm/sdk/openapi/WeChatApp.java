// Stand-in for the WeChat app as the SDK reaches it: it counts as installed only while the
// package com.tencent.mm is, keeps the requests that it is sent in `sent`, and turns an answer
// Intent (made by answer()) into a response for WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class WeChatApp implements IWXAPI {
    public static final String PACKAGE = "com.tencent.mm";
    private static final String ERR_CODE = "errCode";
    private static final String CODE = "code";

    private final Context context;
    public String registeredAppId;
    public final List<BaseReq> sent = new ArrayList<BaseReq>();

    WeChatApp(Context context) {
        this.context = context;
    }

    /** WeChat's answer to a login: the code when errCode is ERR_OK, else null. */
    public static Intent answer(int errCode, String code) {
        return new Intent().putExtra(ERR_CODE, errCode).putExtra(CODE, code);
    }

    @Override
    public boolean registerApp(String appId) {
        registeredAppId = appId;
        return isWXAppInstalled();
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        sent.add(req);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra(ERR_CODE)) {
            return false;
        }
        BaseResp resp = new BaseResp();
        if (intent.hasExtra(CODE)) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(CODE);
            resp = auth;
        }
        resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ERR_OK);
        handler.onResp(resp);
        return true;
    }
}
