/*
 * Runs the injected registration step before the launch step on each onCreate call, so the
 * receiver exists before the next activity starts.
 */
package com.valrenia.sdk.aethir;

final class AethirActivityDelegate {

    private final AethirRuntimeReceiverRegistrar registrar;
    private final AethirLauncher launcher;

    AethirActivityDelegate(AethirRuntimeReceiverRegistrar registrar, AethirLauncher launcher) {
        this.registrar = registrar;
        this.launcher = launcher;
    }

    void onCreate() {
        registrar.register();
        launcher.launch();
    }
}
