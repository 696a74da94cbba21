// Stand-in for the Unity engine's UnityPlayer: only the member this library reads. Unity itself is not part of this project.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity Unity runs in; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;
}
