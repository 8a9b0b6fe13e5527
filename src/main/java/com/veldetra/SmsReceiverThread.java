package com.veldetra;

/**
 * Opens the SMS receiver off the UI thread when a push SMS started the MIDlet; the waiting message
 * then reaches the app as its listener.
 */
public final class SmsReceiverThread extends Thread {
    private KaraokeMain app = null;

    public SmsReceiverThread(KaraokeMain app) {
	this.app = app;
    }

    public final void run() {
	// openReceiver runs on this thread, so whoever starts it returns at once.
	app.openReceiver();
    }
}
