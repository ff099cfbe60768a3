package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.fenveren.sdk.wxSdk;
import com.forwardgame.twosuhuang.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WeChatApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests and the example do as Android, the game's scripts and WeChat. */
public class Game {
    /** Android opens the app from link, or from the launcher when link is null. */
    public static AppActivity launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /** What wxSdk saved of the login. */
    public static SharedPreferences authInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("authInfo", Context.MODE_PRIVATE);
    }

    public static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WeChatApp.PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The player that WeChat's sign-in API knows. */
    public static JSONObject player() throws JSONException {
        return new JSONObject().put("openid", "oPlayer1").put("unionid", "uPlayer1")
                .put("nickname", "A Fen").put("sex", 2).put("headimgurl", "https://wx.qlogo.cn/mmopen/aFen/0");
    }

    /** WeChat answers the login request at WXEntryActivity. */
    public static void answerLogin(int errCode, String code) {
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.answer(errCode, code)).setup();
    }

    public static WeChatApp weChat() {
        return (WeChatApp) wxSdk.wx_api;
    }

    /** What a stand-in logged under tag. */
    public static List<String> logs(String tag) {
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    /** The events that reached the game's scripts, by name. */
    public static List<String> events() {
        List<String> events = new ArrayList<String>();
        for (String script : logs(Cocos2dxJavascriptJavaBridge.TAG)) {
            events.add(script.replaceAll(".*\"(\\w+)\".*", "$1"));
        }
        return events;
    }

    /** Runs the UI thread until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void awaitEvent(String event) throws InterruptedException {
        await(() -> events().contains(event));
    }
}
