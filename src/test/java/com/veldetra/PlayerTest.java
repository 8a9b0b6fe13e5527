package com.veldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayerTest extends Phone {

    static void tap(int control) {
        display().pointerPressed(40 * control + 5, 300);
    }

    static int number(KaraokePlayerCanvas player, String name) {
        return ((Integer) field(player, name)).intValue();
    }

    /**
     * The demo song plays with its title, clock and lyrics; pause, volume, song end, next,
     * previous, a broken song's message and exit act.
     */
    @Test
    public void playsTheSelectedSongsInTurn() throws Exception {
        boot();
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
        await(() -> number(player, "currentLine") >= 2, "the lyrics to move");
        assertEquals("La ", lyrics.lyricWords[number(player, "currentLine") - 2]);
        assertEquals(clock - 2, number(player, "totalSeconds"), 1);

        tap(0);
        await(() -> !player.playing, "pause");
        tap(0);
        await(() -> player.playing, "play again");
        display().keyPressed(player.getKeyCode(Canvas.DOWN));
        Thread.sleep(300);
        display().keyReleased(player.getKeyCode(Canvas.DOWN));
        await(() -> player.volume == 95, "volume down");

        key(player.getKeyCode(Canvas.LEFT));
        await(() -> number(player, "selectedControl") == 5, "the exit control");
        Thread thread = (Thread) field(player, "playThread");
        display().keyPressed(player.getKeyCode(Canvas.FIRE));
        Thread.sleep(300);
        display().keyReleased(player.getKeyCode(Canvas.FIRE));
        await(MenuCanvas.class);
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertTrue(current() instanceof MenuCanvas);
        key(Canvas.KEY_NUM1);
        await(() -> player.playing, "the demo song again");

        alert("Bai hat Hong Co the da bi hong");
        await(KaraokePlayerCanvas.class);
        tap(3);
        await(() -> player.playing, "the previous song");
        assertEquals(0, number(player, "currentSongIndex"));
        tap(2);
        alert("Hong");
        await(KaraokePlayerCanvas.class);
        tap(5);
        await(MenuCanvas.class);
    }
}
