/*
 * Receives BTNfcReader's notices that the Bluetooth link connected or disconnected.
 */
package com.obviza.ccid;

public interface BTEventListener {
	  void onConnected();
	  void onDisConnected();
}
