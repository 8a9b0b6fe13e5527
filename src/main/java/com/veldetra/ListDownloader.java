/*
 * Downloads the song list over HTTP on its own thread and hands the parsed entries to the
 * application. run shows a progress gauge, sends a GET to Config.getSongUrl, requires a 200 status
 * and a Content-Length from 0 to Config.maxFileSize, and reads exactly that many bytes. The body
 * is split on CRLF into at most 30 lines, each becoming a SongEntry stored in app.listNewSong
 * before the list screen is shown. Failures end in an alert shown once the display is no longer
 * busy, and the finally block closes the stream and HTTP connection that were obtained.
 */
package com.veldetra;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ListDownloader extends Thread {
    private KaraokeMain app = null;
    private Connection connection = null;
    private HttpConnection httpConnection = null;
    
    public ListDownloader(KaraokeMain midlet) {
	app = midlet;
    }

    /**
     * Polls every 50 ms until the display is free before showing the alert; an interrupt ends the
     * wait early and the alert is still shown.
     */
    private void showAlertWhenIdle(String title, String message) {
	try {
	    while (app.isDisplayBusy()) {
		Thread.sleep(50L);
	    }
	} catch (Exception e) {
	}
	app.showAlert(title, message);
    }
	
    public final void run() {
	String url = Config.getSongUrl;
		
	// When the display is busy, the gauge is skipped and the download goes ahead without it.
	if (!app.isDisplayBusy()) {
	    app.showGauge("Get list song",
		"Dang ket noi de tai danh sach bai hat..");
	}
	InputStream inputStream = null;
	try {
	    // Opened read-only, with the third argument asking for timeout exceptions.
	    this.connection = Connector.open(url, Connector.READ, true);
	    if (this.connection == null) {
		showAlertWhenIdle("Loi ket noi", 
		    "Khong ket noi duoc GPRS hoac duong dan download sai!");
		return;
	    }
		
	    this.httpConnection = (HttpConnection) connection;
	    httpConnection.setRequestMethod(HttpConnection.GET);
	    httpConnection.setRequestProperty("User-Agent", "KaraokeClient");
		
	    // Content-Length is read before the status check; without it the body is refused below
	    // even on a 200 response.
	    String contentLength =
		httpConnection.getHeaderField("Content-Length");
	    int responseCode = httpConnection.getResponseCode();
	    if (responseCode != HttpConnection.HTTP_OK) {
		showAlertWhenIdle("Loi ket noi", "Loi ket noi GPRS!" 
		    + " Response message: " 
		    + httpConnection.getResponseMessage());
		return;
	    }
	    	
	    inputStream = httpConnection.openInputStream();
	    if (inputStream == null || contentLength == null || 
		contentLength.equals("")) {
		showAlertWhenIdle("Loi ket noi", 
		    "Loi ket noi GPRS! Khong nhan duoc luong du lieu.");
		return;
	    }
		
	    // A non-numeric header makes parseInt throw NumberFormatException, which the outer generic
	    // catch turns into an alert.
	    int dataLength = Integer.parseInt(contentLength.trim());
	    if (dataLength < 0 || dataLength > Config.maxFileSize) {
		showAlertWhenIdle("Loi ket noi",
		    "Loi ket noi GPRS! Khong nhan duoc du lieu.");
		return;
	    }
	    byte[] byteData = new byte[dataLength];
	    int totalLength = 0;
	    int readLength = 0;
	    // Fills the buffer until it is full or the stream ends. A failed read ends the download with
	    // an alert.
	    while (true) {
		try {
		    readLength = inputStream.read(byteData, totalLength, 
			byteData.length - totalLength);
		} catch (IOException e) {
		    showAlertWhenIdle("Loi ket noi", "Loi ket noi GPRS!" 
			+ " Error: " + e.toString());
		    return;
		}
		// The check comes after the read, so once the buffer is full one more read of length 0 is
		// made before the loop stops; with 62000 bytes expected and reads of 40000 and 22000, the
		// third pass reads 0 bytes and exits.
		if (byteData.length - totalLength == 0 || readLength == -1) {
		    break;
		}
		totalLength += readLength;
	    }
		
	    // A zero Content-Length passes the range check, so an empty body is caught here, as is a
	    // body cut short of its Content-Length.
	    if (byteData.length == 0 || totalLength < byteData.length) {
		showAlertWhenIdle("Loi ket noi",
		    "Loi ket noi GPRS! Khong nhan duoc du lieu.");
		return;
	    }
		
	    // Bytes are decoded with the platform's default character encoding.
	    String dataString = new String(byteData);
	    try {
		// Thirty slots cap the list; lines past the thirtieth are dropped.
		String[] lineBuffer = {"", "", "", "", "", "", "", "", "", "", 
		    "", "", "", "", "", "", "", "", "", "", 
		    "", "", "", "", "", "", "", "", "", ""};
		int lineIndex = 0;
		String tempStr = dataString;
		int lineBreakIndex = tempStr.indexOf("\r\n");
		while (lineBreakIndex != -1 && lineIndex < lineBuffer.length) {
		    lineBuffer[lineIndex] = 
			tempStr.substring(0, lineBreakIndex);
		    tempStr = tempStr.substring(lineBreakIndex + 2);
		    // An empty line, as from two CRLFs in a row, is stored but not counted, so the next
		    // line overwrites its slot.
		    if (lineBreakIndex > 0) {
			lineIndex++;
		    }
		    lineBreakIndex = tempStr.indexOf("\r\n");
		}
		// Text after the last CRLF is kept as a final line; for "a\r\nb" the loop stores "a" and
		// this step adds "b", giving two entries.
		if (!tempStr.equals("") && lineBreakIndex == -1
		    && lineIndex < lineBuffer.length) {
		    lineBuffer[lineIndex] = tempStr;
		    lineIndex++;
		}
		
		if (lineIndex > 0) {
		    SongEntry[] listNewSong = 
			new SongEntry[lineIndex];
		    for (int i = 0; i < lineIndex; i++) {
			listNewSong[i] = new SongEntry(lineBuffer[i]);
		    }
		    // Luu mang bai hat
		    app.listNewSong = listNewSong;
		    // Waits until the display is free before switching to the list screen.
		    while (app.isDisplayBusy()) {
			Thread.sleep(50L);
		    }
		    app.showListNewSong();
		}
	    } catch (IllegalArgumentException e) {
		showAlertWhenIdle("Loi chuong trinh", 
		    "Loi chuong trinh! Error: " + e.toString());
	    } catch (Exception e) {
		showAlertWhenIdle("Loi chuong trinh", 
		    "Loi chuong trinh! Error: " + e.toString());
	    }
	} catch (IOException e) {
	    showAlertWhenIdle("Thong bao loi", 
	    "Loi chuong trinh! Error: " + e.toString());
	} catch (NullPointerException e) {
	    showAlertWhenIdle("Thong bao loi", 
		"Loi chuong trinh! Error: " + e.toString());
	} catch (Exception e) {
	    showAlertWhenIdle("Thong bao loi", 
		"Loi chuong trinh! Error: " + e.toString());
	} finally {
	    try {
		if (inputStream != null) {
		    inputStream.close();
		}
		if (this.httpConnection != null) {
		    this.httpConnection.close();
		}
	    } catch (IOException e) {
	    }
	}
    }
}
