/*
 * Checks how LyricData turns a stored MIDI song into title text, syllables and millisecond times.
 * It also checks the status codes of load: 0 for a good song, 2 for a broken one, 3 for a missing
 * one. SongStore round trips are covered too: song lists with their ticks, and kept SMS items
 * deleted by id. midi() builds the test songs, and load() stores one under "Song" and opens it by
 * code.
 */
package com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreAndLyricsTest extends Phone {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** A one-track MIDI file, division 480, of the given event bytes. */
    static byte[] midi(int... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Format 0, one track, division 480 as bytes 0x01 and 0xE0. Only the low byte of the track
        // length is written, so this holds for at most 251 event bytes.
        int[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 480 >> 8, 480 & 0xFF,
            'M', 'T', 'r', 'k', 0, 0, 0, events.length + 4};
        for (int b : head) {
            out.write(b);
        }
        for (int b : events) {
            out.write(b);
        }
        // The end-of-track meta event is the 4 bytes counted in the track length.
        for (int b : new int[] {0, 0xFF, 0x2F, 0}) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static int load(byte[] song) {
        SongStore.saveSongData("Song", song);
        return new LyricData().load(Config.codePrefix + "Song#7");
    }

    /** Titles, line marks, notes in running status and a tempo change. */
    @Test
    public void syllablesAreTimedByTheTempoInForce() {
        LyricData lyrics = new LyricData();
        // Division 480 at the default 500000 µs per quarter note puts "A" at tick 480 = 500 ms.
        // The tempo meta 0x03D090 (250000 µs) at 1000 ms times "/B" at 1000 ms. "C", 480 ticks
        // later, lands at 1000 + 250 = 1250 ms. The note-off is a running-status note-on with
        // velocity 0.
        SongStore.saveSongData("Song", midi(
            0, 0xFF, 1, 4, '@', 'T', 'O', 'n', 0, 0xFF, 1, 4, '@', 'T', 'T', 'w',
            0, 0xFF, 1, 3, '@', 'L', 'E', 0, 0x90, 60, 100,
            0x83, 0x60, 0xFF, 5, 1, 'A', 0, 60, 0,
            0x83, 0x60, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0, 0xFF, 5, 2, '/', 'B',
            0x83, 0x60, 0xFF, 1, 1, 'C'));
        assertEquals(0, lyrics.load(Config.codePrefix + "Song#7"));
        assertEquals("On \\ Tw", lyrics.text);
        // The "/" before B is dropped and the word before it, A, ends in "\r". The last word, C,
        // ends in "\r" as well.
        assertArrayEquals(new String[] {"A\r", "B", "C\r"}, lyrics.lyricWords);
        assertArrayEquals(new long[] {500, 1000, 1250}, lyrics.lyricTimes);
        assertEquals(3, lyrics.wordCount);
    }

    @Test
    public void brokenSongsGiveTwoAndMissingOnesThree() {
        // A RIFF header instead of MThd, and a text event claiming 9 bytes with only 1 present,
        // both count as broken.
        assertEquals(2, load(new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 6}));
        byte[] cut = midi(0, 0xFF, 1, 9, 'A');
        assertEquals(2, load(cut));
        assertEquals(3, new LyricData().load("/none.mid"));
        assertEquals(3, new LyricData().load(Config.codePrefix + "None#1"));
        assertEquals(0, new LyricData().load("/demo.mid"));
    }

    @Test
    public void theSongListKeepsItsTicks() {
        // "a#1" splits into name "a" and code "1", while "b" gets an empty code, which gives the
        // "b " in the expected string.
        SongEntry[] songs = {new SongEntry("a#1"), new SongEntry("b"), new SongEntry("c", "3")};
        songs[0].selected = true;
        songs[2].selected = true;
        SongStore store = new SongStore();
        store.saveSongs(songs);
        SongEntry[] loaded = SongStore.loadSongs("demo.mid", "1000");
        assertEquals("a1b c3", loaded[0].name + loaded[0].code + loaded[1].name + loaded[1].code + " "
            + loaded[2].name + loaded[2].code);
        assertArrayEquals(new int[] {0, 2}, store.loadSelectedIndexes());
        // Saving an empty list makes loadSongs fall back to the default song given as its first
        // argument.
        store.saveSongs(new SongEntry[0]);
        assertEquals("demo.mid", SongStore.loadSongs("demo.mid", "1000")[0].name);
    }

    @Test
    public void keptMessagesAreDeletedByTheirId() {
        // This relies on no song URLs having been kept since the class booted.
        assertEquals(0, SongStore.loadSongUrls().length);
        SongStore.addSmsItem(Config.songUrlStoreName, "A#1", "A#1");
        SongStore.addSmsItem(Config.songUrlStoreName, "B#2", "B#2");
        SmsItem[] items = SongStore.loadSongUrls();
        assertEquals("A#1", items[0].url);
        SongStore.deleteSongUrl(items[0].id);
        // A second delete of the same id finds nothing and returns false.
        assertFalse(SongStore.deleteSongUrl(items[0].id));
        items = SongStore.loadSongUrls();
        assertEquals(1, items.length);
        assertEquals("B#2", items[0].text);
    }
}
