/*
 * One-method callback for starting the next screen; Aethir passes launchGame.
 */
package com.valrenia.sdk.aethir;

interface AethirLauncher {

    void launch();
}
