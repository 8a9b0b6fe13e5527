/*
 * These tests act as a user through the Phone helpers to order songs by code and answer the
 * service's song message in each way: download now, rename when the name is taken, keep for later,
 * delete, or fail. The app and its file-backed record stores are booted once for the class, so
 * songs and kept messages from one test stay for the next. lastSong reads the newest list entry to
 * check what a download added.
 */
package com.veldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest extends Phone {

    /**
     * Booting once means every test here shares one running app and its stores.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** Orders a song by its code; the service's song message then asks to download it. */
    static void order(String code) throws InterruptedException {
        app.setActiveMenu();
        manage(1);
        // Entry 1 of the manage list opens the form for adding a song by code.
        screen("Them bai hat");
        type(code);
        // The code goes out as an SMS; the next prompt comes from the service's song message, and
        // the "thanh cong" alert before it is dismissed by Phone.showing.
        command("Gui tin");
        screen("Tai bai hat");
    }

    /**
     * SongDownloader.download appends each new song at the end of the list, so the last entry is
     * the newest, joined as in the song message, e.g. "MuaXuan#1234".
     */
    static String lastSong() {
        SongEntry song = app.ListSongName[app.ListSongName.length - 1];
        return song.name + "#" + song.code;
    }

    static void received() throws InterruptedException {
        app.setActiveMenu();
        manage(5);
        screen("Tin da nhan");
    }

    /** Downloaded now: the song is stored, joins the list and plays. */
    @Test
    public void aSongMessageDownloadedNowPlays() throws Exception {
        order("1234");
        command("Tai");
        alert("Da tai xong bai hat MuaXuan");
        assertEquals("MuaXuan#1234", lastSong());
        manage(0);
        // The form's first item lists the songs; ticking only the last row plays just the
        // downloaded song.
        ChoiceGroup choices = (ChoiceGroup) await(Form.class).get(0);
        boolean[] ticks = new boolean[choices.size()];
        ticks[ticks.length - 1] = true;
        choices.setSelectedFlags(ticks);
        command("Hat");
        KaraokePlayerCanvas player = await(KaraokePlayerCanvas.class);
        LyricData lyrics = (LyricData) field(player, "lyrics");
        // "Mua xuan" is the title that LyricData.parse builds from the file's "@T" lines, so it
        // proves the new file was the one loaded.
        await(() -> player.playing && lyrics.text.equals("Mua xuan"), "the downloaded song");
        PlayerTest.tap(5);
        await(MenuCanvas.class);
    }

    /** A name already in the list asks for another, each time, until a free one is given. */
    @Test
    public void eachDownloadOfAKnownNameWaitsForItsOwnName() throws Exception {
        order("3456");
        command("Tai");
        alert("Da tai xong bai hat BienNho");
        // BienNho is now taken, so this download asks for another name.
        order("3456");
        command("Tai");
        screen("Ten bai hat");
        type("Bien2");
        command("Doi ten");
        alert("Da tai xong bai hat Bien2");
        // Bien2 is taken too, so the rename loop in download starts over and asks again.
        order("3456");
        command("Tai");
        screen("Ten bai hat");
        type("Bien2");
        command("Doi ten");
        screen("Ten bai hat");
        type("Bien3");
        command("Doi ten");
        alert("Da tai xong bai hat Bien3");
        assertEquals("Bien3#3456", lastSong());
        order("3456");
        command("Tai");
        screen("Ten bai hat");
        // Declining the rename ends the download without adding a song, so the last entry stays
        // Bien3.
        command("Khong tai");
        await(MenuCanvas.class);
        assertEquals("Bien3#3456", lastSong());
    }

    /** Kept for later: listed in received messages, downloaded or deleted from its details. */
    @Test
    public void aKeptSongMessageIsDownloadedOrDeleted() throws Exception {
        order("2345");
        // Keeping the message for later stores it and shows a list whose entry 5 lists the
        // received messages, each row shown as the message text.
        command("De sau");
        await(List.class);
        pick(5);
        screen("Tin da nhan");
        int row = Arrays.asList(rows()).indexOf("QueHuong#2345");
        pick(row);
        screen("Tin nhan ve");
        // A kept message is downloaded with its record id, so a successful download also deletes
        // it from the received list.
        command("Tai bai hat");
        alert("Da tai xong bai hat QueHuong");
        assertEquals("QueHuong#2345", lastSong());
        screen("Tin nhan ve");
        command("Quay lai");
        screen("Tin da nhan");
        assertTrue(!Arrays.asList(rows()).contains("QueHuong#2345"));
        order("2345");
        command("De sau");
        await(List.class);
        pick(5);
        screen("Tin da nhan");
        pick(Arrays.asList(rows()).indexOf("QueHuong#2345"));
        screen("Tin nhan ve");
        command("Xoa");
        await(() -> current() instanceof List && !Arrays.asList(rows()).contains("QueHuong#2345"),
            "the message to be deleted");
    }

    /** An HTTP error or a song over the size limit ends in an alert. */
    @Test
    public void failedDownloadsEndInAnAlert() throws Exception {
        // Writing these straight to the store skips ordering; clearing songUrls makes the app read
        // the list again.
        SongStore.addSmsItem(Config.songUrlStoreName, "Bad#9999", "Bad#9999");
        SongStore.addSmsItem(Config.songUrlStoreName, "Big#1234", "Big#1234");
        app.songUrls = null;
        received();
        pick(Arrays.asList(rows()).indexOf("Bad#9999"));
        screen("Tin nhan ve");
        command("Tai bai hat");
        alert("Response message: Not Found");
        // Code 1234 names a real song, so only this lowered limit can make its size fail; the
        // limit is set back afterwards.
        Config.maxFileSize = 100;
        received();
        pick(Arrays.asList(rows()).indexOf("Big#1234"));
        screen("Tin nhan ve");
        command("Tai bai hat");
        alert("Khong nhan duoc du lieu");
        Config.maxFileSize = 62000;
    }
}
