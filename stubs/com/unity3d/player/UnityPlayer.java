// Stand-in for Unity's UnityPlayer: Unity is a whole engine and is not served here. It only logs
// what Unity would receive, under one fixed tag, so a run shows it and tests read it with ShadowLog.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
	}
}
