/*
 * Drives the karaoke player end to end, reading its private state through field(). It first checks
 * playback of the demo song with a deliberately broken "Hong" song queued after it. Then reload,
 * pause, volume, exit, the broken song's alert, and previous and next are each worked. Last comes
 * a song whose long title and three-byte lyric must be drawn without ending the play thread.
 */
package com.veldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayerTest extends Phone {

    /**
     * Presses at y 300, 5 pixels into the 40-pixel slot numbered by control. For example, control
     * 3 gives x 125. The test uses 0 for play or pause, 1 for reload, 2 for next, 3 for previous
     * and 5 for exit.
     */
    static void tap(int control) {
        display().pointerPressed(40 * control + 5, 300);
    }

    static int number(KaraokePlayerCanvas player, String name) {
        return ((Integer) field(player, name)).intValue();
    }

    static long elapsed(KaraokePlayerCanvas player) throws InterruptedException {
        // The pause lets the play thread advance its clock before the value is read.
        Thread.sleep(300);
        return ((Long) field(player, "elapsedMs")).longValue();
    }

    /**
     * The demo song plays with its title, clock and lyrics; reload and pause keep the lyrics in
     * time; volume, song end, next, previous, a broken song's message and exit act; a long title
     * and a letter the font lacks are drawn.
     */
    @Test
    public void playsTheSelectedSongsInTurn() throws Exception {
        boot();
        // Only six bytes of an "MThd" header are stored, so this song cannot be parsed and later
        // raises the "may be broken" alert.
        SongStore.saveSongData("Hong", new byte[] {'M', 'T', 'h', 'd', 0, 0});
        SongEntry broken = new SongEntry("Hong", "");
        broken.selected = true;
        app.ListSongName = new SongEntry[] {app.ListSongName[0], broken};
        key(Canvas.KEY_NUM1);
        KaraokePlayerCanvas player = await(KaraokePlayerCanvas.class);
        await(() -> player.playing, "the demo song");
        LyricData lyrics = (LyricData) field(player, "lyrics");
        assertEquals("Bai hat mau \\ Veldetra", lyrics.text);
        int clock = number(player, "totalSeconds");
        // The word two behind the current one is "La ", and the countdown clock has dropped by
        // about 2 seconds (delta 1).
        await(() -> number(player, "currentWord") >= 2, "the lyrics to move");
        assertEquals("La ", lyrics.lyricWords[number(player, "currentWord") - 2]);
        assertEquals(clock - 2, number(player, "totalSeconds"), 1);

        tap(1);
        await(() -> !player.playing, "reload");
        tap(0);
        await(() -> player.playing, "play from the start");
        // Under a second elapsed after reload and play shows the song restarted from zero.
        assertTrue(elapsed(player) < 1000);
        tap(0);
        await(() -> !player.playing, "pause");
        long paused = elapsed(player);
        Thread.sleep(1200);
        tap(0);
        await(() -> player.playing, "play again");
        // Had the 1200 ms pause been counted, elapsed would be at least paused + 1200.
        assertTrue(elapsed(player) < paused + 1000);
        // The key is held for 300 ms with a separate press and release, not key().
        display().keyPressed(player.getKeyCode(Canvas.DOWN));
        Thread.sleep(300);
        display().keyReleased(player.getKeyCode(Canvas.DOWN));
        await(() -> player.volume == 95, "volume down");

        key(player.getKeyCode(Canvas.LEFT));
        await(() -> number(player, "selectedControl") == 5, "the exit control");
        // The thread is captured before exit so the test can check it ends within 2 seconds.
        Thread thread = (Thread) field(player, "playThread");
        display().keyPressed(player.getKeyCode(Canvas.FIRE));
        Thread.sleep(300);
        display().keyReleased(player.getKeyCode(Canvas.FIRE));
        await(MenuCanvas.class);
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertTrue(current() instanceof MenuCanvas);
        key(Canvas.KEY_NUM1);
        // The old player reference is awaited, so the same canvas object is reused on return.
        await(() -> player.playing, "the demo song again");

        alert("Bai hat Hong Co the da bi hong");
        await(KaraokePlayerCanvas.class);
        thread = (Thread) field(player, "playThread");
        tap(0);
        key(player.getKeyCode(Canvas.FIRE));
        Thread.sleep(300);
        // Play and FIRE pressed on the broken song's screen leave the play thread running.
        assertTrue(thread.isAlive());
        tap(3);
        await(() -> player.playing, "the previous song");
        assertEquals(0, number(player, "currentSongIndex"));
        tap(2);
        // Next from the demo song reaches the broken song again and shows its name in the alert.
        alert("Hong");
        await(KaraokePlayerCanvas.class);
        tap(5);
        await(MenuCanvas.class);

        // A title with 129 spaces, and a syllable read as a letter above 255.
        int[] song = new int[153];
        // Delta 0 and a text meta event of length 0x81 0x04, a variable-length 132: "@T" plus the
        // 130 bytes set below. 7 + 130 = 137, where the tail starts.
        int[] head = {0, 0xFF, 1, 0x81, 4, '@', 'T'};
        System.arraycopy(head, 0, song, 0, head.length);
        for (int i = 0; i < 130; i++) {
            song[head.length + i] = i == 0 ? 'a' : ' ';
        }
        // A 3-byte lyric event, then a note-on and, 480 ticks later (0x83 0x60 = 3*128 + 96), its
        // note-off. It ends at 137 + 16 = 153.
        int[] tail = {0, 0xFF, 5, 3, 0xE1, 0xBA, 0xA1, 0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0};
        System.arraycopy(tail, 0, song, 137, tail.length);
        SongStore.saveSongData("Dai", StoreAndLyricsTest.midi(song));
        SongEntry dai = new SongEntry("Dai", "");
        dai.selected = true;
        app.ListSongName = new SongEntry[] {dai};
        key(Canvas.KEY_NUM1);
        await(() -> player.playing, "the long song");
        thread = (Thread) field(player, "playThread");
        Thread.sleep(300);
        // The thread is still alive, so drawing the long title and the letter did not stop
        // playback.
        assertTrue(thread.isAlive());
    }
}
