package com.veldetra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The phone's record stores: the song list with its ticks (MyList, one record a song), the volume
 * (Volume, record 1 as decimal text), sent messages (SentItem) and song messages kept for later
 * (SongUrl), one record a message, and each downloaded song's bytes (Config.codePrefix + name).
 */
public final class SongStore {

    public SongStore() {
    }

    /**
     * Opens the named store, creating it when missing; null when it cannot be opened.
     */
    public static RecordStore openRecordStore(String name) {
	try {
	    // true creates a missing store, so even a read leaves an empty store behind. The caller
	    // must close it.
	    return RecordStore.openRecordStore(name, true);
	} catch (Exception e) {
	    return null;
	}
    }

    private static void close(RecordStore store) {
	try {
	    store.closeRecordStore();
	} catch (Exception e) {
	}
    }

    /**
     * The ids of a store's records in the order they were added.
     */
    private static int[] recordIds(RecordStore store) throws Exception {
	// The enumeration's order is not fixed, while RMS hands out record ids in increasing order.
	// Sorting the ids therefore restores the order of adding.
	RecordEnumeration e = store.enumerateRecords(null, null, false);
	int[] ids = new int[e.numRecords()];
	for (int i = 0; i < ids.length; i++) {
	    ids[i] = e.nextRecordId();
	}
	e.destroy();
	// Sorted by id, which is the order of adding.
	for (int i = 1; i < ids.length; i++) {
	    for (int j = i; j > 0 && ids[j - 1] > ids[j]; j--) {
		int t = ids[j];
		ids[j] = ids[j - 1];
		ids[j - 1] = t;
	    }
	}
	return ids;
    }

    /**
     * The saved song list; only the demo song, ticked by the caller, when none is saved.
     */
    public static SongEntry[] loadSongs(String demoFile, String demoCode) {
	SongEntry[] songs = readSongs();
	if (songs == null || songs.length == 0) {
	    // Used when the store is empty or unreadable; a null demo code becomes "".
	    songs = new SongEntry[] {new SongEntry(demoFile, demoCode == null ? "" : demoCode)};
	}
	return songs;
    }

    /**
     * Null when the store cannot be opened or any record cannot be read, so one bad record loses
     * the whole list.
     */
    private static SongEntry[] readSongs() {
	RecordStore store = openRecordStore(Config.myListStoreName);
	if (store == null) {
	    return null;
	}
	try {
	    int[] ids = recordIds(store);
	    SongEntry[] songs = new SongEntry[ids.length];
	    for (int i = 0; i < ids.length; i++) {
		DataInputStream in = new DataInputStream(
		    new ByteArrayInputStream(store.getRecord(ids[i])));
		// The record layout is the name in UTF, the code in UTF, then the tick; it must match
		// saveSongs.
		songs[i] = new SongEntry(in.readUTF(), in.readUTF());
		songs[i].selected = in.readBoolean();
	    }
	    return songs;
	} catch (Exception e) {
	    return null;
	} finally {
	    close(store);
	}
    }

    /**
     * The positions of the ticked songs in the saved list; null when none is saved.
     */
    public int[] loadSelectedIndexes() {
	// Positions are in the saved list, which can differ from a list held in memory.
	SongEntry[] songs = readSongs();
	if (songs == null) {
	    return null;
	}
	int count = 0;
	for (int i = 0; i < songs.length; i++) {
	    if (songs[i].selected) {
		count++;
	    }
	}
	int[] indexes = new int[count];
	count = 0;
	for (int i = 0; i < songs.length; i++) {
	    if (songs[i].selected) {
		indexes[count++] = i;
	    }
	}
	return indexes;
    }

    /**
     * Replaces the saved list, with its ticks, by the given songs.
     */
    public boolean saveSongs(SongEntry[] songs) {
	try {
	    // Deleting the store first makes the ids, and so the order read back, follow the array.
	    RecordStore.deleteRecordStore(Config.myListStoreName);
	} catch (Exception e) {
	}
	try {
	    for (int i = 0; i < songs.length; i++) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(songs[i].name);
		out.writeUTF(songs[i].code);
		out.writeBoolean(songs[i].selected);
		// Stops at the first record that cannot be added.
		if (!addRecord(Config.myListStoreName, bytes.toByteArray())) {
		    return false;
		}
	    }
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Adds one record to the named store; false when it cannot.
     */
    private static boolean addRecord(String storeName, byte[] data) {
	RecordStore store = openRecordStore(storeName);
	if (store == null) {
	    return false;
	}
	try {
	    store.addRecord(data, 0, data.length);
	    return true;
	} catch (Exception e) {
	    return false;
	} finally {
	    close(store);
	}
    }

    /**
     * Drops the songs flagged at their position, with their stored bytes, saves the list and
     * returns the rest.
     */
    public SongEntry[] removeSelected(boolean[] flags, SongEntry[] songs) {
	int count = 0;
	for (int i = 0; i < songs.length; i++) {
	    // Songs past the end of flags are kept.
	    if (i >= flags.length || !flags[i]) {
		count++;
	    }
	}
	SongEntry[] rest = new SongEntry[count];
	count = 0;
	for (int i = 0; i < songs.length; i++) {
	    if (i >= flags.length || !flags[i]) {
		rest[count++] = songs[i];
	    } else {
		try {
		    // Each dropped song's own store goes too; a missing store is ignored.
		    RecordStore.deleteRecordStore(Config.codePrefix + songs[i].name);
		} catch (Exception e) {
		}
	    }
	}
	// The rest is returned whether or not saving it worked.
	saveSongs(rest);
	return rest;
    }

    /**
     * Stores a downloaded song's bytes under Config.codePrefix + name, replacing any before.
     */
    public static boolean saveSongData(String name, byte[] data) {
	try {
	    // Deleting first leaves the new store with this one record, id 1, which is the record
	    // LyricData.load reads.
	    RecordStore.deleteRecordStore(Config.codePrefix + name);
	} catch (Exception e) {
	}
	return addRecord(Config.codePrefix + name, data);
    }

    /**
     * The volume saved on exit; 100 when none is saved.
     */
    public static int loadSavedVolume() {
	RecordStore store = openRecordStore(Config.volumeStoreName);
	if (store == null) {
	    return 100;
	}
	try {
	    // Record 1 holds decimal text; unreadable or non-numeric content also gives 100.
	    return Integer.parseInt(new String(store.getRecord(1)));
	} catch (Exception e) {
	    return 100;
	} finally {
	    close(store);
	}
    }

    /**
     * Keeps one message in the named store with the current time; false when it cannot.
     */
    public static boolean addSmsItem(String storeName, String text, String url) {
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    out.writeUTF(text);
	    // The record layout is text, time, then url; it must match loadSmsItems.
	    out.writeUTF(Config.getTimestamp());
	    out.writeUTF(url);
	    return addRecord(storeName, bytes.toByteArray());
	} catch (IOException e) {
	    return false;
	}
    }

    private static SmsItem[] loadSmsItems(String storeName) {
	RecordStore store = openRecordStore(storeName);
	if (store == null) {
	    return null;
	}
	try {
	    int[] ids = recordIds(store);
	    SmsItem[] items = new SmsItem[ids.length];
	    for (int i = 0; i < ids.length; i++) {
		DataInputStream in = new DataInputStream(
		    new ByteArrayInputStream(store.getRecord(ids[i])));
		// The record id is kept so that deleteSmsItem removes exactly this message.
		items[i] = new SmsItem(ids[i], in.readUTF(), in.readUTF(), in.readUTF());
	    }
	    return items;
	} catch (Exception e) {
	    return null;
	} finally {
	    close(store);
	}
    }

    private static boolean deleteSmsItem(String storeName, int id) {
	RecordStore store = openRecordStore(storeName);
	if (store == null) {
	    return false;
	}
	try {
	    // An id already deleted throws, and the result is false.
	    store.deleteRecord(id);
	    return true;
	} catch (Exception e) {
	    return false;
	} finally {
	    close(store);
	}
    }

    public static SmsItem[] loadSentItems() {
	return loadSmsItems(Config.sentItemStoreName);
    }

    public static SmsItem[] loadSongUrls() {
	return loadSmsItems(Config.songUrlStoreName);
    }

    public static boolean deleteSentItem(int id) {
	return deleteSmsItem(Config.sentItemStoreName, id);
    }

    public static boolean deleteSongUrl(int id) {
	return deleteSmsItem(Config.songUrlStoreName, id);
    }
}
