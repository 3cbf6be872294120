// Stand-in for the Unity engine, which loads the plug-in: Unity sets currentActivity to the activity the game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    /**
     * Null unless assigned.
     */
    public static Activity currentActivity;
}
