/*
 * Boots the app, reaches help by arrow keys and fire, by number key 4 and by a tap, then plays the
 * demo, lowers its volume, exits and boots again to see the volume kept.
 */
package com.veldetra;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MainMenuTest extends Phone {

    /** Start, help and back by keys, number keys and touch; exit keeps a changed volume. */
    @Test
    public void menuReachesHelpEveryWayAndExitKeepsTheVolume() throws Exception {
        boot();
        MenuCanvas menu = await(MenuCanvas.class);
        // Three moves down reach the fourth menu item, help.
        for (int i = 0; i < 3; i++) {
            key(menu.getKeyCode(Canvas.DOWN));
        }
        key(menu.getKeyCode(Canvas.FIRE));
        screen("Tro giup");
        command("Thoat");
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM4);
        screen("Tro giup");
        command("Thoat");
        await(MenuCanvas.class);
        // The point falls 10 pixels into the fourth row: the top offset plus three row heights.
        display().pointerPressed(100, Config.menuTopOffset + 3 * Config.menuItemHeight + 10);
        screen("Tro giup");
        command("Thoat");

        await(MenuCanvas.class);
        key(Canvas.KEY_NUM1);
        KaraokePlayerCanvas player = await(KaraokePlayerCanvas.class);
        await(() -> player.playing, "the demo song");
        display().keyPressed(player.getKeyCode(Canvas.DOWN));
        Thread.sleep(300);
        display().keyReleased(player.getKeyCode(Canvas.DOWN));
        // Holding down for 300 ms takes the volume from its default of 100 to 95.
        await(() -> player.volume == 95, "volume down");
        display().pointerPressed(205, 300);
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM5);
        screen("Launcher");
        // The second boot keeps the file RMS, since the store directory is deleted only on the
        // first boot.
        boot();
        assertEquals(95, ((KaraokePlayerCanvas) field(app, "canvasScreen")).volume);
    }
}
