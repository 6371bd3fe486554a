/*
 * Stand-in for the Unity game's activity, which is not rebuilt here: starting it makes it the
 * current activity that the plug-in's static calls use.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
