package com.fenveren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WeChatApp;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Game;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WxSdkShareTest {
    @Before
    public void start() {
        Game.installWeChat();
        Game.launch(null);
    }

    private static SendMessageToWX.Req sent(int index) {
        return (SendMessageToWX.Req) Game.weChat().sent.get(index);
    }

    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void textGoesToChatOrMoments() {
        wxSdk.Share("来打牌", 0);
        wxSdk.Share("来打牌", 1);

        assertEquals(0, sent(0).scene);
        assertEquals(1, sent(1).scene);
        assertEquals("来打牌", ((WXTextObject) sent(1).message.mediaObject).text);
        assertEquals("来打牌", sent(1).message.description);
    }

    @Test
    public void imageWithThumbnail() throws Exception {
        File file = new File(AppActivity.instance.getCacheDir(), "score.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        wxSdk.ShareImg(file.getPath(), 1);

        SendMessageToWX.Req req = sent(0);
        assertEquals(1, req.scene);
        Bitmap image = decode(((WXImageObject) req.message.mediaObject).imageData);
        assertEquals(400, image.getWidth());
        Bitmap thumb = decode(req.message.thumbData);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    @Test
    public void linkWithShareIcon() throws Exception {
        wxSdk.ShareUrl("{\"url\":\"https://example.com/room/802316\",\"title\":\"二所皇\",\"desc\":\"房间 802316\"}", 0);

        SendMessageToWX.Req req = sent(0);
        assertEquals(0, req.scene);
        assertEquals("https://example.com/room/802316", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("二所皇", req.message.title);
        assertEquals("房间 802316", req.message.description);
        assertEquals(120, decode(req.message.thumbData).getWidth());
    }

    @Test
    public void withoutWeChatNothingIsSent() throws Exception {
        shadowOf(AppActivity.instance.getPackageManager()).removePackage(WeChatApp.PACKAGE);
        wxSdk.Share("来打牌", 0);
        wxSdk.ShareImg("score.png", 0);
        wxSdk.ShareUrl("{}", 0);
        wxSdk.login();

        Game.await(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(ShadowToast.showedToast("请先安装微信！"));
        assertEquals(0, Game.weChat().sent.size());
    }
}
