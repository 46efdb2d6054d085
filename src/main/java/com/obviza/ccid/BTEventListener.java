package com.obviza.ccid;

public abstract interface BTEventListener {
	  public abstract void onConnected();
	  public abstract void onDisConnected();
}
