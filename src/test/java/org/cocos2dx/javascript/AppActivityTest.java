package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import com.fenveren.sdk.wxSdk;
import com.tendcloud.tenddata.TalkingDataGA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsFromRoomLink() {
        AppActivity activity = Game.launch("twosuhuang://room?roomid=123456");

        assertSame(activity, AppActivity.instance);
        assertEquals("com.forwardgame.twosuhuang", activity.getPackageName());
        assertEquals("123456", wxSdk.getRoomId());
        assertEquals("YOUR_WECHAT_APP_ID", Game.weChat().registeredAppId);
        assertEquals("init YOUR_TALKINGDATA_APP_ID 微信 com.forwardgame.twosuhuang",
                ShadowLog.getLogsForTag(TalkingDataGA.TAG).get(0).msg);
    }

    @Test
    public void roomIdFollowsNewLinkAndIsEmptyWithoutOne() {
        AppActivity activity = Game.launch("twosuhuang://room?roomid=1");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("twosuhuang://room?roomid=2")));
        assertEquals("2", wxSdk.getRoomId());

        Game.launch(null);
        assertEquals("", wxSdk.getRoomId());
    }
}
