package com.veldetra;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the order SMS, the song code and in gift mode the friend's number, to the karaoke
 * service; a sent message is kept, a failed one offers to send again.
 */
public final class SmsSenderTask implements Runnable {
    private KaraokeMain app = null;

    public SmsSenderTask(KaraokeMain app) {
	this.app = app;
    }

    public final void run() {
	// isSending is cleared on both paths before waiting for the display.
	app.isSending = true;
	String text = app.targetNumber;
	if (app.giftMode) {
	    // The gift payload is the code, a space, then the number, e.g. "3456 0911".
	    text = text + " " + app.giftPhone;
	}
	MessageConnection connection = null;
	try {
	    connection = (MessageConnection) Connector.open("sms://" + Config.smsNumber);
	    TextMessage message = 
		(TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
	    message.setPayloadText(text);
	    connection.send(message);
	    // Only a message whose send returned is kept, with an empty url.
	    SongStore.addSmsItem(Config.sentItemStoreName, text, "");
	    app.sentItems = null;
	    app.giftMode = false;
	    app.isSending = false;
	    // The result is shown only once no prompt holds the display, so it does not replace one.
	    SongDownloader.waitUntilIdle(app);
	    app.showAlert("Thong bao", "Da gui tin nhan thanh cong!");
	} catch (Exception e) {
	    app.isSending = false;
	    SongDownloader.waitUntilIdle(app);
	    app.notifyForm.deleteAll();
	    app.notifyForm.append("Gui tin khong thanh cong! Ban co muon gui lai?");
	    app.messageBusy = true;
	    app.display.setCurrent(app.notifyForm);
	} finally {
	    // A failure to close is ignored, since the outcome has already been shown.
	    try {
		if (connection != null) {
		    connection.close();
		}
	    } catch (Exception e) {
	    }
	}
    }
}
