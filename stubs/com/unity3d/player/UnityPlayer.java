/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it only holds the game's
 * current activity, as the plug-in reads it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
