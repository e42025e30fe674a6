package com.ralsazo.android;

import android.app.Activity;
import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's link to the Unity player: messages to the game, its activity and its assets.
 */
public class Extension {
	public static void SendMessage(String Object, String Method, String Message)
	{
		UnityPlayer.UnitySendMessage(Object, Method, Message);
	}
	
	public static Activity GetUnityActivity()
	{
		return UnityPlayer.currentActivity;
	}
	
	public static AssetManager GetAssetManager()
	{
		return GetUnityActivity().getAssets();
	}
}
