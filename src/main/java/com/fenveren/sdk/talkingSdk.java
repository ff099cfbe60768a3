/*
 * Forwards game analytics to the TalkingData game SDK. The constructor stores the activity and its
 * application context in static fields and initializes the SDK with a fixed app id and channel
 * name. It must run before any static method is used. The static methods then turn JSON strings
 * from the caller into a custom event's parameter map or an account record, or report item use.
 */
package com.fenveren.sdk;

import android.content.Context;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class talkingSdk{
	public static AppActivity activity;
    public static Context context;
	public talkingSdk(AppActivity _activity) 
	{
		activity = _activity;
		context = activity.getApplication();
		TalkingDataGA.init(context, "YOUR_TALKINGDATA_APP_ID", "微信");
	}
    
	public static void  onEvnet(String eventId,String labelParams) throws JSONException
	{
		// Invalid JSON throws JSONException here, before anything reaches TalkingData.
		JSONObject object = new JSONObject(labelParams);  
		
		Map<String ,Object> map =new HashMap<String ,Object>();  
		  
		//获取全部keys并放入到map中  
		
		Iterator<String> it = object.keys();  
		// Copies every top-level key with its value as parsed, so nested objects and arrays reach
		// the map as JSONObject or JSONArray rather than flattened. An empty object sends the
		// event with an empty map.
		while ( it.hasNext ()) { 
			  String key = it.next();  
			  map.put(key, object.get(key));  
		}  
		  
		//使用talkingdata的onEvent方法, 事件id, 参数  
		TalkingDataGA. onEvent (eventId, map);  
	}
	public static void  onUse(final String diamond)
	{
		// Integer.valueOf throws NumberFormatException when diamond is not a decimal integer
		// string, for example "5" works but "5.0" does not.
		TDGAItem.onUse("房卡",Integer.valueOf(diamond));
	}
	public static void  playerLogin(String param) throws JSONException
	{	
		JSONObject object = new JSONObject(param);  
		// getString throws JSONException if uid, name or sex is missing. In that case the account
		// may already be set but its later fields are not.
		TDGAAccount account = TDGAAccount.setAccount(object.getString("uid"));
		account.setAccountName(object.getString("name"));
		account.setAccountType(TDGAAccount.AccountType.REGISTERED);
		String sex = object.getString("sex");
		// The sex codes "0", "1" and "2" map to unknown, male and female. Any other value leaves
		// the gender unset. The values match the integer sex that wxSdk stores from the userinfo
		// response.
		if(sex.equals("0"))
		{
			account.setGender(TDGAAccount.Gender.UNKNOW);
		}else if(sex.equals("1"))
		{			
			account.setGender(TDGAAccount.Gender.MALE);
		}else if(sex.equals("2"))
		{
			account.setGender(TDGAAccount.Gender.FEMALE);
		}
	}
}
