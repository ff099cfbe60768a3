package com.fenveren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tendcloud.tenddata.TalkingDataGA;

import java.util.List;

import org.cocos2dx.javascript.Game;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalkingSdkTest {
    @Before
    public void start() {
        Game.launch(null);
        ShadowLog.reset();
    }

    private static List<String> reports() {
        return Game.logs(TalkingDataGA.TAG);
    }

    @Test
    public void eventCarriesEveryKeyAndValueAndBadJsonThrows() throws JSONException {
        talkingSdk.onEvnet("enterRoom", "{\"room\":\"802316\",\"players\":4}");

        assertEquals(1, reports().size());
        String report = reports().get(0);
        assertTrue(report, report.startsWith("onEvent enterRoom {"));
        assertTrue(report, report.contains("room=802316") && report.contains("players=4"));
        assertThrows(JSONException.class, () -> talkingSdk.onEvnet("enterRoom", "room=802316"));
    }

    @Test
    public void itemUse() {
        talkingSdk.onUse("3");

        assertEquals("[onUse 房卡 3]", reports().toString());
    }

    @Test
    public void playerLoginWithEachSex() throws JSONException {
        talkingSdk.playerLogin("{\"uid\":\"u1\",\"name\":\"A Fen\",\"sex\":\"1\"}");
        talkingSdk.playerLogin("{\"uid\":\"u2\",\"name\":\"B\",\"sex\":\"2\"}");
        talkingSdk.playerLogin("{\"uid\":\"u3\",\"name\":\"C\",\"sex\":\"0\"}");

        assertEquals("[account u1, account u1 name A Fen, account u1 type REGISTERED, account u1 gender MALE, "
                + "account u2, account u2 name B, account u2 type REGISTERED, account u2 gender FEMALE, "
                + "account u3, account u3 name C, account u3 type REGISTERED, account u3 gender UNKNOW]",
                reports().toString());
    }
}
