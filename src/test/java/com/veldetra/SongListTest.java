/*
 * Exercises the song-selection form on a list of four entries, one with an empty name. It checks
 * the bulk tick commands and that ticks survive leaving the app and booting again. Deleting the
 * ticked songs must also remove their stored data, and "Hat" with nothing ticked raises an alert.
 */
package com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SongListTest extends Phone {

    /**
     * Reads the tick flags of the ChoiceGroup that is the first item of the current Form.
     */
    static boolean[] ticks() {
        ChoiceGroup choices = (ChoiceGroup) ((Form) current()).get(0);
        boolean[] flags = new boolean[choices.size()];
        choices.getSelectedFlags(flags);
        return flags;
    }

    /**
     * Select all, deselect all, invert, a tick by hand, save across a restart, delete, sing, add; a
     * song with no name is not listed and keeps its place.
     */
    @Test
    public void ticksAreSavedAndTheTickedSongsDeleted() throws Exception {
        boot();
        SongStore.saveSongData("A", new byte[] {1});
        // The nameless first entry is not listed, so four entries give three rows. The demo entry
        // starts ticked.
        app.ListSongName = new SongEntry[] {new SongEntry("", "9"), app.ListSongName[0], new SongEntry("A", "1"),
            new SongEntry("B", "2")};
        manage(0);
        Form form = await(Form.class);
        assertArrayEquals(new boolean[] {true, false, false}, ticks());
        command("Chon toan bo");
        assertArrayEquals(new boolean[] {true, true, true}, ticks());
        command("Bo chon toan bo");
        assertArrayEquals(new boolean[] {false, false, false}, ticks());
        command("Dao nguoc chon");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        command("Luu ds chon");
        command("Thoat");
        await(javax.microedition.lcdui.List.class);
        pick(6);
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM5);
        // Menu item 6, then key 5, lead out of the app to the launcher, so the next boot reloads
        // the saved ticks.
        screen("Launcher");

        boot();
        manage(0);
        await(Form.class);
        assertArrayEquals(new boolean[] {false, true, true}, ticks());
        command("Xoa bai da chon");
        assertEquals(1, ticks().length);
        assertEquals("demo.mid", ((ChoiceGroup) ((Form) current()).get(0)).getString(0));
        // The two deleted songs are gone, but the unlisted nameless entry is kept, so two entries
        // remain stored.
        assertEquals(2, SongStore.loadSongs("x", "").length);
        // Song A's own record store is removed along with its entry.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("VASC_A"));
        command("Them bai");
        screen("Them bai hat");
        command("Quay lai");
        await(javax.microedition.lcdui.List.class);
        pick(0);
        await(Form.class);
        command("Hat");
        alert("Xin chon bai hat truoc khi play");
    }
}
