/*
 * Trampoline activity that registers the runtime broadcast receiver, starts the app's launch
 * activity, and then finishes at once, so it never stays on screen. AethirActivityDelegate fixes
 * the order of those steps.
 */
package com.valrenia.sdk.aethir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Aethir 启动器页面。
 *
 * <p>创建时先注册 Aethir 广播接收器，再启动应用的启动页，然后结束自身。
 * 如果启动页就是本页面，则不会重复启动。
 */
public class Aethir extends Activity {

    private final AethirActivityDelegate delegate = new AethirActivityDelegate(
            () -> AethirBroadcastReceiver.registerRuntimeReceiver(Aethir.this),
            Aethir.this::launchGame);

    private void launchGame() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            return;
        }

        // Stops when the manifest's launch activity is this class; otherwise it would start
        // another copy of itself.
        if (launchIntent.getComponent() != null && getClass().getName().equals(launchIntent.getComponent().getClassName())) {
            return;
        }

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保证广播接收器被注册，然后把控制权交给启动页。
        delegate.onCreate();
        finish();
    }
}
