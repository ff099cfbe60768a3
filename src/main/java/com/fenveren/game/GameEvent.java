package com.fenveren.game;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

//把SDK的结果交给游戏脚本
public class GameEvent {
    public static final int SNS_LOGIN_OK = 0;
    public static final int SNS_LOGIN_FAILED = 1;
    public static final int SNS_REQUEST_SUCCESS = 2;
    public static final int SNS_REQUEST_FAILED = 3;

    private static final String[] NAMES = {"SNS_LOGIN_OK", "SNS_LOGIN_FAILED", "SNS_REQUEST_SUCCESS", "SNS_REQUEST_FAILED"};

    public static void send(int event) {
        final String script = "cc.eventManager.dispatchCustomEvent(\"" + NAMES[event] + "\");";
        AppActivity.instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
