package com.veldetra;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Background thread that downloads one song over HTTP into a record store and adds it to the song
 * list: either for a song message "name#code" from the service, after asking whether to download
 * it now or keep it for later, or at once for a kept message. Every failure ends in an alert.
 */
public final class SongDownloader extends Thread {
    private KaraokeMain app = null;
    private MessageConnection connection = null;
    private String name = "";
    private String code = "";
    private String url = "";
    private int id = -1;

    public SongDownloader(KaraokeMain app, MessageConnection connection) {
	this.app = app;
	this.connection = connection;
    }

    public SongDownloader(KaraokeMain app, String name, String url, int id) {
	this.app = app;
	this.name = name;
	this.url = url;
	// The url must begin with Config.pushUrl; the code is what follows it, and a shorter url
	// throws here.
	this.code = url.substring(Config.pushUrl.length());
	this.id = id;
    }

    /**
     * Waits in 50 ms steps until no prompt holds the display.
     */
    static void waitUntilIdle(KaraokeMain app) {
	// An interrupt ends the wait early.
	try {
	    while (app.isDisplayBusy()) {
		Thread.sleep(50L);
	    }
	} catch (InterruptedException e) {
	}
    }

    private void alert(String title, String message) {
	waitUntilIdle(app);
	app.showAlert(title, message);
    }

    public final void run() {
	try {
	    if (connection != null) {
		// receive blocks until the waiting message arrives.
		String text = ((TextMessage) connection.receive()).getPayloadText();
		int idx = text.indexOf('#');
		if (idx == -1) {
		    alert("Loi ung dung", "Tin nhan khong dung dinh dang: " + text);
		    return;
		}
		name = text.substring(0, idx);
		code = text.substring(idx + 1);
		url = Config.pushUrl + code;
		waitUntilIdle(app);
		app.showDownloadSong(name, code);
		// 0 means the prompt has no answer yet, 2 means keep for later, and any other answer
		// downloads.
		while (app.getSubmitDownloadForm() == 0) {
		    Thread.sleep(50L);
		}
		if (app.getSubmitDownloadForm() == 2) {
		    // A kept message stores its "name#code" text as both its text and its url.
		    SongStore.addSmsItem(Config.songUrlStoreName, text, text);
		    app.songUrls = null;
		    app.showResumeScreen();
		    return;
		}
	    }
	    download();
	} catch (Exception e) {
	    alert("Loi ung dung", "Loi chuong trinh! Error: " + e.toString());
	}
    }

    private void download() throws Exception {
	// A name already in the list asks for another, until a free one is given or the download
	// is cancelled.
	for (int i = 0; i < app.ListSongName.length; i++) {
	    if (app.ListSongName[i].name.equals(name)) {
		waitUntilIdle(app);
		app.showRenameForm(name);
		while (!app.isSubmitRenameForm()) {
		    Thread.sleep(50L);
		}
		if (app.bCancelDownload) {
		    app.showResumeScreen();
		    return;
		}
		name = app.sNewSongName;
		// With the loop's i++ the scan restarts at 0, so each new name is checked against the
		// whole list again.
		i = -1;
	    }
	}
	app.showGauge("Download", "Dang tai bai hat " + name + " ...");
	HttpConnection http = null;
	InputStream inputStream = null;
	byte[] data;
	try {
	    // The third argument asks for timeout exceptions, so a stalled connection fails instead of
	    // hanging.
	    http = (HttpConnection) Connector.open(url, Connector.READ, true);
	    http.setRequestMethod(HttpConnection.GET);
	    http.setRequestProperty("User-Agent", "KaraokeClient");
	    if (http.getResponseCode() != HttpConnection.HTTP_OK) {
		alert("Loi ket noi", "Loi ket noi GPRS! Response message: "
		    + http.getResponseMessage());
		return;
	    }
	    String contentLength = http.getHeaderField("Content-Length");
	    // A missing length counts as -1. A length that is not a number throws, and run reports it.
	    int length = contentLength == null ? -1 : Integer.parseInt(contentLength.trim());
	    // The whole song is buffered, so its size must be known and within Config.maxFileSize.
	    if (length <= 0 || length > Config.maxFileSize) {
		alert("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc du lieu.");
		return;
	    }
	    data = new byte[length];
	    inputStream = http.openInputStream();
	    int total = 0;
	    int read = 0;
	    // The loop stops at the given length or at the end of the stream. A stream that ends early
	    // leaves total short.
	    while (total < length && (read = inputStream.read(data, total, length - total)) != -1) {
		total += read;
	    }
	    if (total < length) {
		alert("Loi ket noi", "Loi ket noi GPRS! Khong nhan duoc du lieu.");
		return;
	    }
	} finally {
	    // These closes also run on the early returns above.
	    if (inputStream != null) {
		inputStream.close();
	    }
	    if (http != null) {
		http.close();
	    }
	}
	// The bytes are saved before the list changes, so a failed save leaves the list as it was.
	if (!SongStore.saveSongData(name, data)) {
	    alert("Loi ung dung", "Khong luu duoc bai hat " + name);
	    return;
	}
	// The new song always goes last.
	SongEntry[] songs = new SongEntry[app.ListSongName.length + 1];
	System.arraycopy(app.ListSongName, 0, songs, 0, app.ListSongName.length);
	songs[songs.length - 1] = new SongEntry(name, code);
	app.ListSongName = songs;
	app.songStore.saveSongs(songs);
	// id is -1 except for a kept message, whose record is deleted only after the song is stored.
	if (id != -1 && SongStore.deleteSongUrl(id)) {
	    app.songUrls = null;
	}
	alert("Thong bao", "Da tai xong bai hat " + name);
    }
}
