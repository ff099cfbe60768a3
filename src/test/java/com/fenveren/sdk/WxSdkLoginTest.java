package com.fenveren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendAuth;

import java.util.Arrays;

import org.cocos2dx.javascript.Game;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.WeChatApiServer;

@RunWith(RobolectricTestRunner.class)
public class WxSdkLoginTest {
    private WeChatApiServer api;

    @Before
    public void start() throws Exception {
        api = new WeChatApiServer("code-1", Game.player());
        Game.installWeChat();
        Game.launch(null);
    }

    @After
    public void stop() {
        api.stop();
    }

    private static void logIn() throws InterruptedException {
        wxSdk.login();
        Game.answerLogin(BaseResp.ERR_OK, "code-1");
        Game.awaitEvent("SNS_LOGIN_OK");
    }

    @Test
    public void firstLoginAsksWeChatAndSavesTheToken() throws Exception {
        logIn();

        SendAuth.Req req = (SendAuth.Req) Game.weChat().sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertNotNull(Game.authInfo().getString("accessToken", null));
        assertEquals("oPlayer1", Game.authInfo().getString("openid", null));
        assertEquals("oPlayer1", wxSdk.getOpenid());
    }

    @Test
    public void refusedLoginAndUnknownCodeFail() throws Exception {
        wxSdk.login();
        Game.answerLogin(-4, null);
        Game.awaitEvent("SNS_LOGIN_FAILED");
        wxSdk.login();
        Game.answerLogin(BaseResp.ERR_OK, "code-2");
        Game.await(() -> Game.events().size() == 2);

        assertEquals(Arrays.asList("SNS_LOGIN_FAILED", "SNS_LOGIN_FAILED"), Game.events());
        assertNull(Game.authInfo().getString("accessToken", null));
    }

    @Test
    public void savedTokenLogsInAtOnce() throws Exception {
        logIn();
        Game.launch(null);
        wxSdk.login();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("SNS_LOGIN_OK", "SNS_LOGIN_OK"), Game.events());
        assertEquals(0, Game.weChat().sent.size());
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        logIn();
        String expired = Game.authInfo().getString("accessToken", null);
        Game.authInfo().edit().putLong("expireTime", 0).commit();
        Game.launch(null);
        wxSdk.login();
        Game.await(() -> Game.events().size() == 2);

        assertEquals(Arrays.asList("SNS_LOGIN_OK", "SNS_LOGIN_OK"), Game.events());
        assertNotEquals(expired, Game.authInfo().getString("accessToken", null));
        assertEquals(0, Game.weChat().sent.size());
    }

    @Test
    public void refusedRefreshClearsLoginAndAsksAgain() throws Exception {
        Game.authInfo().edit().putString("refreshToken", "stale").putString("openid", "oPlayer1").commit();
        Game.launch(null);
        wxSdk.login();
        Game.await(() -> Game.weChat().sent.size() == 1);

        assertEquals("snsapi_userinfo", ((SendAuth.Req) Game.weChat().sent.get(0)).scope);
        assertNull(Game.authInfo().getString("refreshToken", null));
        assertNull(wxSdk.getOpenid());
    }

    @Test
    public void profileIsFetchedAndKeptAfterRestart() throws Exception {
        logIn();
        wxSdk.sendGetUserInfo();
        Game.awaitEvent("SNS_REQUEST_SUCCESS");
        Game.launch(null);

        assertEquals("uPlayer1", wxSdk.getUID());
        assertEquals("A Fen", wxSdk.getName());
        assertEquals(2, wxSdk.getSex());
        assertEquals("https://wx.qlogo.cn/mmopen/aFen/132", wxSdk.getAvatarURL());
    }

    @Test
    public void profileWithBadTokenFails() throws Exception {
        Game.authInfo().edit().putString("accessToken", "bad").putString("openid", "oPlayer1").commit();
        Game.launch(null);
        wxSdk.sendGetUserInfo();
        Game.awaitEvent("SNS_REQUEST_FAILED");

        assertEquals("", wxSdk.getUID());
    }

    @Test
    public void logoutClearsLoginAlsoAfterRestart() throws Exception {
        logIn();
        wxSdk.sendGetUserInfo();
        Game.awaitEvent("SNS_REQUEST_SUCCESS");
        wxSdk.logout();
        Game.launch(null);

        assertNull(wxSdk.getOpenid());
        assertEquals("", wxSdk.getName());
        assertNull(Game.authInfo().getString("accessToken", null));
    }
}
