/*
 * One-method callback for receiver registration; Aethir passes registerRuntimeReceiver.
 */
package com.valrenia.sdk.aethir;

interface AethirRuntimeReceiverRegistrar {

    void register();
}
