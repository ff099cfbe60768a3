package com.forwardgame.twosuhuang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenveren.game.GameEvent;
import com.fenveren.sdk.wxSdk;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

//微信的回应从这里进入
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    //发出的请求: 0 登录, 1 分享
    public static int requestType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxSdk.wx_api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxSdk.wx_api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        if (requestType == 0) {
            if (resp.errCode == BaseResp.ERR_OK) {
                wxSdk.getAccessToken(((SendAuth.Resp) resp).code);
            } else {
                GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
            }
        }
        finish();
    }
}
