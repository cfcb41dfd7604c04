package com.unity3d.player;

import android.app.Activity;

// Stand-in for Unity's engine activity, which is not rebuilt here. It is a plain
// Activity: ModelingActivity uses only the lifecycle and key dispatch it inherits.
public class UnityPlayerActivity extends Activity {
}
