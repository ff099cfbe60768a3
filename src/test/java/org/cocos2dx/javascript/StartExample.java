package org.cocos2dx.javascript;

import com.fenveren.sdk.wxSdk;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeChatApiServer;

/**
 * The start, run by: mvn -B -q test -Dtest=StartExample. The app opens from a room link, the
 * game's scripts log in through WeChat and fetch the player's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        WeChatApiServer api = new WeChatApiServer("code-1", Game.player());
        Game.installWeChat();
        Game.launch("twosuhuang://room?roomid=802316");

        wxSdk.login();
        SendAuth.Req asked = (SendAuth.Req) Game.weChat().sent.get(0);
        System.out.println("WeChat was asked to sign in, scope " + asked.scope + "; the player agrees");
        Game.answerLogin(BaseResp.ERR_OK, "code-1");
        Game.awaitEvent("SNS_LOGIN_OK");
        wxSdk.sendGetUserInfo();
        Game.awaitEvent("SNS_REQUEST_SUCCESS");
        api.stop();

        System.out.println("events that reached the game: " + Game.events());
        System.out.println("player: " + wxSdk.getName() + ", sex " + wxSdk.getSex() + ", uid " + wxSdk.getUID()
                + ", openid " + wxSdk.getOpenid());
        System.out.println("avatar: " + wxSdk.getAvatarURL());
        System.out.println("room id: " + wxSdk.getRoomId());
    }
}
