/*
 * Holds the application's shared settings as mutable statics: screen and menu layout sizes, the
 * download size limit, record store names, service endpoints, and a helper that formats the
 * current local time.
 */
package com.veldetra;

import java.util.Calendar;

public final class Config {
    public static String demoFileName = "File-demo";
    public static String demoCodeName = "Code-demo";
    public static String codePrefix = "VASC_";
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int menuItemHeight = 36;
    public static int menuTopOffset = 34;
    /**
     * Upper bound in bytes that ListDownloader accepts for a Content-Length.
     */
    public static int maxFileSize = 62000;
    public static String myListStoreName = "MyList";
    public static String volumeStoreName = "Volume";
    public static String songUrlStoreName = "SongUrl";
    public static String sentItemStoreName = "SentItem";
    /**
     * The karaoke service's SMS number: orders and gifts are sent to it.
     */
    public static String smsNumber = "8177";
    public static String pushUrl = 
    "http://media.example/karaoke/pushkaraoke?auth=";
    /**
     * ListDownloader requests this URL unchanged to fetch the song list.
     */
    public static String getSongUrl = 
    "http://media.example/karaoke/getkaraokesong?";

    /**
     * Builds day/month/year hour:minute:second with no zero padding; Calendar months count from 0,
     * hence the +1, so month index 2 prints as 3 and minute 5 prints as 5, not 05.
     */
    public static String getTimestamp() {
	Calendar calendar = Calendar.getInstance();
	String stringDay = Integer.toString(calendar.get(Calendar.DATE));
	String stringDate = stringDay + "/" 
	    + (calendar.get(Calendar.MONTH) + 1) + "/" 
	    + calendar.get(Calendar.YEAR);
	String currentDate = stringDate + " " + calendar.get(Calendar.HOUR_OF_DAY) 
	    + ":" + calendar.get(Calendar.MINUTE) + ":" + 
	    calendar.get(Calendar.SECOND);
	return currentDate;
    }
}
