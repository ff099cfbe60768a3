/*
 * Wraps WeChat login and sharing behind static state shared by all methods. The constructor
 * creates and registers the API object and reloads saved tokens and profile from the "authInfo"
 * preferences. It must run before any static method, since each one uses wx_api or activity.
 * login() reuses an unexpired token, refreshes it with the refresh token, or sends a new
 * authorization request. getAccessToken exchanges an authorization code for tokens, and
 * sendGetUserInfo fetches the profile with them. Network calls run on new threads, write the
 * static fields, persist them through saveAuthInfo and report the outcome as GameEvent codes.
 * Share methods set WXEntryActivity.requestType to 1, and the authorization request sets it to 0.
 */
package com.fenveren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.forwardgame.twosuhuang.wxapi.WXEntryActivity;
import com.fenveren.game.GameEvent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class wxSdk {
	public static IWXAPI wx_api;
	
    public static AppActivity activity;
    public static Context context;
    
    private static final String K_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String K_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Side length in pixels of the square share thumbnail. createScaledBitmap stretches non-square
     * images to fit it.
     */
    private static final int THUMB_SIZE = 150;
    
    private static String accessToken;
    private static String refreshToken;
    private static String openid;
    /**
     * Absolute expiry in epoch milliseconds, already moved 60 seconds earlier than the server's
     * value. The value 0, as after loading with nothing saved or after clearAuthInfo, is always
     * treated as expired.
     */
    private static long expireTime;
    
    private static String uid;
    private static String screenName;
    /**
     * Holds the integer sex from the userinfo response and defaults to 0.
     */
    private static int gender;
    private static String avatarURL;
    
    private static String TAG="WeChat";
    private static String code_;
    public wxSdk(AppActivity _activity) 
	{
		activity = _activity;		
		context = activity.getApplication();
		wx_api = WXAPIFactory.createWXAPI(activity, K_APP_ID, true);
		wx_api.registerApp(K_APP_ID);
		loadAuthInfo();
	}
    //分享文本到微信会话，type为1时分享到朋友圈
    public static void Share(final String content,final int type)
    {
    	if(!checkWX()) return;
    	WXEntryActivity.requestType = 1;
    	WXTextObject textObj = new WXTextObject();
    	textObj.text = content;
    	WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = content;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        // 0: 会话, 1: 朋友圈
        req.scene = 0;
        
        // Any type other than 1, including 0 or negative values, stays in scene 0.
        if(type == 1)
        {
        	 req.scene = 1;
        }       
        wx_api.sendReq(req);
    }
  //分享图片到微信会话，type为1时分享到朋友圈
    public static void ShareImg(final String imgFn,final int type)
    {
    	if(!checkWX()) return;
    	WXEntryActivity.requestType = 1;
    	// decodeFile returns null when the path is missing or not a decodable image. The toast is
    	// posted through runOnUiThread because the caller may not be on the UI thread.
    	Bitmap bmp = BitmapFactory.decodeFile(imgFn);
    	if(bmp == null)
    	{
    		activity.runOnUiThread(new Runnable()
            {
                public void run() 
                {
                    Toast.makeText(activity.getApplicationContext(), "分享失败，请重新分享", Toast.LENGTH_SHORT).show();
                }
            });
    		return;
    	}
        WXImageObject imgObj = new WXImageObject(bmp);  
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail is scaled from bmp before bmp.recycle() releases the full bitmap's pixels,
        // so the two steps must stay in this order.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = 0;
        if(type == 1)
        {
        	 req.scene = 1;
        }    
        wx_api.sendReq(req);
    }   
    //分享url到微信会话，type为1时分享到朋友圈
    public static void ShareUrl(final String param,final int type) throws JSONException, IOException
    {
    	if(!checkWX()) return;
    	WXEntryActivity.requestType = 1;
    	
    	// The JSON must contain url, title and desc, otherwise getString throws JSONException to
    	// the caller before any request is built.
    	JSONObject object = new JSONObject(param);  
    	WXWebpageObject web = new WXWebpageObject();
    	web.webpageUrl = object.getString("url");
    	WXMediaMessage msg = new WXMediaMessage(web);
    	msg.title = object.getString("title");
    	msg.description = object.getString("desc");
    	// The thumbnail is always the bundled share_icon.png, loaded as a classpath resource,
    	// whatever page is shared.
    	InputStream imageStream = activity.getClass().getResourceAsStream("/res/drawable/share_icon.png");
    	msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeStream(imageStream), true);
    	imageStream.close();
	
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = 0;
        if(type == 1)
        {
        	 req.scene = 1;
        }    
        wx_api.sendReq(req);
    }
    private static String buildTransaction(final String type) {
    	// Builds the transaction as the type followed by the current milliseconds, so "text"
    	// becomes "text" plus the digits of the clock. A null type yields the digits alone.
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    	
    }
    public static boolean checkWX(){
    	// When WeChat is not installed, shows a toast on the UI thread and returns false, and
    	// every share and login path stops early.
    	if(!wx_api.isWXAppInstalled())
    	{
    		activity.runOnUiThread(new Runnable()
            {
                public void run() 
                {
                    Toast.makeText(activity.getApplicationContext(), "请先安装微信！", Toast.LENGTH_SHORT).show();
                }
            });
    		return false;
    	}     
    	return true;
    }
    
    private static void clearAuthInfo() {
    	accessToken = null;
    	refreshToken = null;
    	expireTime = 0;
    	openid = null;
    	
    	// Profile fields are reset to the same defaults that loadAuthInfo uses, so a later load
    	// after logout reads the same empty state.
    	uid = "";
    	screenName = "";
    	gender = 0;
    	avatarURL = "";
    	
    	// Persisting at once means the next launch also starts logged out. It also means
    	// sendAuthRequest, called right after this from refreshAccessToken, sees a null
    	// refreshToken and falls through to a fresh authorization.
    	saveAuthInfo();
    }  
    private static void loadAuthInfo() {
    	// Reads AppActivity.instance rather than the activity field, so that instance must already
    	// exist when the constructor runs. The file name "authInfo" must match saveAuthInfo.
    	SharedPreferences pref = AppActivity.instance.getSharedPreferences("authInfo", Context.MODE_PRIVATE);
    	
    	accessToken = pref.getString("accessToken", null);
    	refreshToken = pref.getString("refreshToken", null);
    	openid = pref.getString("openid", null);
    	expireTime = pref.getLong("expireTime", 0);
    	
    	uid = pref.getString("uid",  "");
    	screenName = pref.getString("screenName", "");
    	gender = pref.getInt("gender",  0);
    	avatarURL = pref.getString("avatarURL",  "");
    }
  //保存令牌到本地
    private static void saveAuthInfo() {
    	SharedPreferences.Editor pref = AppActivity.instance.getSharedPreferences("authInfo", Context.MODE_PRIVATE).edit();
    	
    	pref.putString("accessToken", accessToken);
    	pref.putString("refreshToken", refreshToken);
    	pref.putLong("expireTime", expireTime);
    	pref.putString("openid", openid);
    	
    	pref.putString("uid", uid);
    	pref.putString("screenName", screenName);
    	pref.putInt("gender", gender);
    	pref.putString("avatarURL", avatarURL);
    	
    	// commit() writes synchronously and is also reached from the network worker threads.
    	pref.commit();
    }
    public static String getUID() {
    	return uid;
    }
    
    public static String getName() {
    	return screenName;
    }
    public static String getRoomId() {
    	return AppActivity.roomId;
    }
    public static int getSex() {
    	return gender;
    }
    
    public static String getAvatarURL() {
    	return avatarURL;
    }
    public static String getOpenid() {
    	return openid;
    }
    //向微信发送登录授权请求  
    public static void login() {
    	sendAuthRequest();
    }
    //清除本地保存的授权信息
    public static void logout() {
    	clearAuthInfo();
    }
  //微信授权码请求发送
    private static void sendAuthRequest() {
    	if(!checkWX()) return;
    	
		Date curDate = new Date(System.currentTimeMillis());
		Date expDate = new Date(expireTime);
		// A token counts as valid only when it is non-null and the current time is before
		// expireTime. With expireTime 0 the comparison fails, so the refresh or authorization
		// branch is taken.
		if(accessToken != null && curDate.compareTo(expDate) < 0) {
			// Reports success at once, with no network request and no user-info fetch.
			GameEvent.send(GameEvent.SNS_LOGIN_OK);
		} else if(refreshToken != null) {
			// Refreshing happens asynchronously. On failure it clears the saved state and
			// re-enters this method, which then sends a new authorization request.
			refreshAccessToken();
		} else {
			WXEntryActivity.requestType = 0;
			SendAuth.Req req = new SendAuth.Req();
			// The scope asks for user-info permission, which sendGetUserInfo relies on. The state
			// value is fixed.
			req.scope = "snsapi_userinfo"; 
			req.state = "macau";
			wx_api.sendReq(req);
		}
    	
	}
    
    public static void sendGetUserInfo() {
		// Depends on accessToken and openid already set by a login path. Results arrive only as
		// GameEvent codes sent from this worker thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String apiURL = 
			    			"https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken
			    			+ "&openid=" + openid;
					URL url = new URL(apiURL);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					
					conn.connect();
					int statusCode = conn.getResponseCode();
					Log.i(TAG, "get userinfo responseCode: " + statusCode);
					if(statusCode == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						// Only the first line of the body is read, so the response JSON is
						// expected on a single line.
						String info = reader.readLine();
						reader.close();
						
						JSONObject jobj = new JSONObject(info);
						// uid is taken from unionid. A missing unionid, nickname, sex or
						// headimgurl throws, and the catch reports SNS_REQUEST_FAILED without
						// saving anything.
						uid = jobj.getString("unionid");
						screenName = jobj.getString("nickname");
						gender = jobj.getInt("sex");
						avatarURL = jobj.getString("headimgurl");
						// Rewrites an avatar URL ending in "/0" to end in "/132". For example,
						// ".../abc/0" becomes ".../abc/132". Other URLs, and the empty string, are
						// kept unchanged.
						if(!avatarURL.equals("") && avatarURL.substring(avatarURL.length() - 2).equals("/0")) {
							avatarURL = avatarURL.substring(0, avatarURL.length() - 2) + "/132"; 
						}
						
						saveAuthInfo();
						GameEvent.send(GameEvent.SNS_REQUEST_SUCCESS);
					} else {
						GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
					}
					conn.disconnect();
				} catch (Exception e) {
					GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
				}
			}
		}).start();
		
    }
    public static void getAccessToken(final String code) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Sends the app id, the secret and the one-time code to the OAuth token
                    // endpoint.
                    String apiURL = 
                    		"https://api.weixin.qq.com/sns/oauth2/access_token?"
                    		+ "appid=" + K_APP_ID
                    		+ "&secret=" + K_APP_SECRET
                    		+ "&code=" + code
                    		+ "&grant_type=authorization_code";
                	URL url = new URL(apiURL);
                	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                	conn.setConnectTimeout(5000);
                	conn.setReadTimeout(10000);
                	
                	conn.connect();
                	int statusCode = conn.getResponseCode();
                	Log.i(TAG, "get access_token responseCode: " + statusCode);
                	if(statusCode == HttpURLConnection.HTTP_OK) {
	                	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                	String info = reader.readLine();
	                	reader.close();
	                	
	                	JSONObject jobj = new JSONObject(info);
	                	accessToken = jobj.getString("access_token");
	                	openid = jobj.getString("openid");
	                	refreshToken = jobj.getString("refresh_token");
	                	// Subtracts 60 seconds from expires_in, converts to milliseconds and adds
	                	// the current time. For example, expires_in 7200 gives 7140 × 1000 =
	                	// 7,140,000 ms after now.
	                	expireTime = jobj.getLong("expires_in") - 60;
	                	expireTime = expireTime * 1000 + System.currentTimeMillis();
	            		
	                	if(accessToken == null) {
	                		Log.e(TAG, "No token!");
	                		GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
	                		conn.disconnect();
	                		return;
	                	}
	                	
	                	if(openid == null) {
	                		Log.e(TAG, "No openid!");
	                		GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
	                		conn.disconnect();
	                		return;
	                	}
                	
	                	// Tokens are saved before SNS_LOGIN_OK is sent, so listeners reacting to
	                	// the event see the stored values.
	                	saveAuthInfo();
	                	GameEvent.send(GameEvent.SNS_LOGIN_OK);
                	} else {
                		// A non-200 status leaves the previous fields untouched. Missing JSON keys
                		// throw instead, and the catch also reports SNS_LOGIN_FAILED.
                		GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
                	}
                	conn.disconnect();
                } catch (Exception e) {
                    System.out.print(e);
                    GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
                }
            }
        }).start();
        
    }
    private static void refreshAccessToken() {
    	new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Unlike getAccessToken, the refresh request sends the app id and refresh
                    // token only, with no secret.
                    String apiURL = 
                    		"https://api.weixin.qq.com/sns/oauth2/refresh_token?"
                    		+ "appid=" + K_APP_ID 
                    		+ "&grant_type=refresh_token"
                    		+ "&refresh_token=" + refreshToken;
                	URL url = new URL(apiURL);
                	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                	conn.setConnectTimeout(5000);
                	conn.setReadTimeout(10000);
                	
                	conn.connect();
                	int statusCode = conn.getResponseCode();
                	Log.i(TAG, "get access_token responseCode: " + statusCode);
                	if(statusCode == HttpURLConnection.HTTP_OK) {
	                	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                	String info = reader.readLine();
	                	reader.close();
	                	
	                	JSONObject jobj = new JSONObject(info);
	                	// Parses the same fields and applies the same 60-second expiry margin as
	                	// getAccessToken.
	                	accessToken = jobj.getString("access_token");
	                	openid = jobj.getString("openid");
	                	refreshToken = jobj.getString("refresh_token");
	                	expireTime = jobj.getLong("expires_in") - 60;
	                	expireTime = expireTime * 1000 + System.currentTimeMillis();
	            		
	                	if(accessToken == null) {
	                		Log.e(TAG, "No token!");
	                		GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
	                		conn.disconnect();
	                		return;
	                	}
	                	
	                	if(openid == null) {
	                		Log.e(TAG, "No openid!");
	                		GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
	                		conn.disconnect();
	                		return;
	                	}
                	
	                	saveAuthInfo();
	                	GameEvent.send(GameEvent.SNS_LOGIN_OK);
                	} else {
                		// Any non-200 status or exception discards all saved auth data and
                		// restarts login. Because refreshToken is now null, sendAuthRequest sends
                		// a new authorization request from this worker thread.
                		clearAuthInfo();
                		sendAuthRequest();
                	}
                	conn.disconnect();
                } catch (Exception e) {
                	clearAuthInfo();
                	sendAuthRequest();
                }
            }
        }).start();
    }
}
