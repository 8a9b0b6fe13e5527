/*
 * Routes Back, Stop and OK commands from a list screen to the application, acting on selectedItem.
 * sentMode picks the target: when true, Back reopens the sent items and Stop deletes the item from
 * them; when false, the song URL list is used and OK also downloads the item.
 */
package com.veldetra;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ListCommandListener implements CommandListener {
    private KaraokeMain app = null;
    SmsItem selectedItem = null;
    public boolean sentMode = true;

    public ListCommandListener(KaraokeMain app) {
	this.app = app;
    }

    public final void commandAction(Command command, Displayable displayable) {
	if (this.sentMode) {
	    // Other command types are ignored, and OK does nothing in sent mode.
	    switch(command.getCommandType()) {
	    case Command.BACK:
		this.app.showSentItems();
		break;
	    case Command.STOP:
		this.app.delSendItem(selectedItem);
		break;
	    }
	} else {
	    switch(command.getCommandType()) {
	    case Command.BACK:
		this.app.showSongUrl();
		break;
	    case Command.STOP:
		this.app.delSongUrl(selectedItem);
		break;
	    case Command.OK:
		this.app.downloadSongFromUrl(selectedItem);
		break;
	    }
	}
    }
	
}
