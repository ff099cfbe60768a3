package org.cocos2dx.javascript;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenveren.sdk.talkingSdk;
import com.fenveren.sdk.wxSdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    //当前运行的Activity
    public static AppActivity instance;
    //打开游戏的链接中的房间号
    public static String roomId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        roomId = roomIdFrom(getIntent());
        new wxSdk(this);
        new talkingSdk(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        roomId = roomIdFrom(intent);
    }

    private static String roomIdFrom(Intent intent) {
        Uri data = intent.getData();
        String roomId = data == null ? null : data.getQueryParameter("roomid");
        return roomId == null ? "" : roomId;
    }
}
