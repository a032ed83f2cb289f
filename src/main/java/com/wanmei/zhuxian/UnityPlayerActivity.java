package com.wanmei.zhuxian;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.wm.shh.zx.SDKService;

import jade.hosted.HostedArchive;
import jade.hosted.HostedResources;
import jade.hosted.HostedRoute;
import jade.hosted.ResourceSplash;

/**
 * The game's launcher activity. The game's resources are made ready first; the Unity player starts
 * only when HostedResources calls jadeInitUnityPlayer.
 */
public class UnityPlayerActivity extends Activity {
    // Read by HostedResources through getDeclaredField, so it must be declared here.
    protected UnityPlayer mUnityPlayer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SDKService(this);
        HostedResources.prepare(this, HostedRoute.origin());
    }

    /**
     * Called by HostedResources once the resources are ready: attaches the archive reader, starts
     * the player and covers it until the game reaches its login.
     */
    public void jadeInitUnityPlayer() {
        HostedArchive.beforeUnity();
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        addContentView(new ResourceSplash(this, 0), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
