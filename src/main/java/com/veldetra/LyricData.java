package com.veldetra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * One karaoke song (.kar, a Standard MIDI File with text): its "@T" title lines, its syllables
 * with their start times in ms, and the whole file for the player.
 */
public final class LyricData {
    /**
     * The title lines joined with " \ ", where the player breaks the title.
     */
    public String text = "";
    /**
     * The number of syllables.
     */
    public int wordCount = 0;
    /**
     * Start time in ms of each syllable, at the same index as lyricWords.
     */
    public long[] lyricTimes = new long[0];
    /**
     * The syllables; one that ends a line ends with '\r'.
     */
    public String[] lyricWords = new String[0];
    /**
     * Null until a load succeeds; it then reads the same bytes the lyrics came from.
     */
    public InputStream inputStream = null;

    private byte[] data;
    private int pos;

    /**
     * Loads "/x.mid" from the jar, or any other url, "store#code", from the record store named
     * before '#'. Returns 0 when loaded, 1 when out of memory, 2 when not a MIDI file or broken,
     * 3 on a read error.
     */
    public int load(String url) {
	// Everything is reset first, so a failed load leaves an empty song and never the previous
	// song's words.
	text = "";
	wordCount = 0;
	lyricTimes = new long[0];
	lyricWords = new String[0];
	inputStream = null;
	try {
	    if (url.startsWith("/")) {
		InputStream is = getClass().getResourceAsStream(url);
		if (is == null) {
		    return 3;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		// Reading stops at -1, which is the end of the stream, and also on a read of 0 bytes.
		while ((read = is.read(buffer)) > 0) {
		    bytes.write(buffer, 0, read);
		}
		is.close();
		data = bytes.toByteArray();
	    } else {
		int idx = url.indexOf('#');
		// Only the store name before '#' is used; the code after it does not pick the record.
		RecordStore store = RecordStore.openRecordStore(
		    idx == -1 ? url : url.substring(0, idx), false);
		// The song is always record 1, the first record of a store that SongStore.saveSongData has
		// just recreated.
		data = store.getRecord(1);
		store.closeRecordStore();
	    }
	} catch (OutOfMemoryError e) {
	    return 1;
	} catch (Exception e) {
	    return 3;
	}
	try {
	    parse();
	} catch (OutOfMemoryError e) {
	    return 1;
	} catch (Exception e) {
	    return 2;
	}
	// The stream is made only after a successful parse, so a broken file never reaches the player.
	inputStream = new ByteArrayInputStream(data);
	return 0;
    }

    private int readByte() {
	// Masking turns the signed byte into 0..255. Reading past the end throws, and load reports
	// that as 2.
	return data[pos++] & 0xFF;
    }

    private int readInt(int bytes) {
	int value = 0;
	for (int i = 0; i < bytes; i++) {
	    value = (value << 8) | readByte();
	}
	return value;
    }

    /**
     * MIDI variable-length number: 7 bits a byte, with the high bit set on every byte but the
     * last. Example: 0x81 0x48 gives 1*128 + 72 = 200.
     */
    private int readVarLen() {
	int value = 0;
	int b;
	do {
	    b = readByte();
	    value = (value << 7) | (b & 0x7F);
	} while ((b & 0x80) != 0);
	return value;
    }

    private boolean readTag(String tag) {
	for (int i = 0; i < 4; i++) {
	    if (readByte() != tag.charAt(i)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Reads every track's text, lyric and tempo events, then orders them by tick and turns ticks
     * into ms by the header's division and the tempo in force.
     */
    private void parse() throws Exception {
	pos = 0;
	if (!readTag("MThd")) {
	    throw new Exception("not MIDI");
	}
	int headerEnd = readInt(4);
	// The header's own length moves pos past any header bytes beyond the three fields read below.
	headerEnd += pos;
	// The format field is read only to skip it.
	readInt(2);
	int tracks = readInt(2);
	int division = readInt(2);
	pos = headerEnd;
	// Each event is {tick, tempo in us a quarter note or -1, index of its text}.
	Vector events = new Vector();
	Vector texts = new Vector();
	for (int t = 0; t < tracks; t++) {
	    if (!readTag("MTrk")) {
		throw new Exception("no track");
	    }
	    int end = readInt(4);
	    end += pos;
	    long tick = 0;
	    int status = 0;
	    while (pos < end) {
		tick += readVarLen();
		int b = readByte();
		if (b == 0xFF) {
		    int type = readByte();
		    int length = readVarLen();
		    if (type == 0x51) {
			// A tempo event is 3 bytes of microseconds a quarter note. readInt has already moved
			// pos past them, so only the rest of length is skipped.
			addEvent(events, new long[] {tick, readInt(3), -1});
			length -= 3;
		    } else if (type == 0x01 || type == 0x05) {
			addEvent(events, new long[] {tick, -1, texts.size()});
			// The text bytes are decoded with the platform's default encoding.
			texts.addElement(new String(data, pos, length));
		    }
		    pos += length;
		} else if (b == 0xF0 || b == 0xF7) {
		    pos += readVarLen();
		} else {
		    // Channel messages only; any other byte below 0xF0 is taken as a channel message too.
		    if (b < 0x80) {
			// Running status: this byte is the first data byte.
			pos--;
			b = status;
		    }
		    status = b;
		    int kind = b & 0xF0;
		    // Program change and channel pressure carry one data byte; the other channel messages
		    // carry two.
		    pos += (kind == 0xC0 || kind == 0xD0) ? 1 : 2;
		}
	    }
	    // The chunk length, not the events, decides where the next track starts.
	    pos = end;
	}
	// Skipping by a length can leave pos past the data without any read failing; this catches a
	// file cut short.
	if (pos > data.length) {
	    throw new Exception("short file");
	}
	// Ticks a second for a SMPTE division (frames a second times ticks a frame).
	long ticksPerSecond = (division & 0x8000) == 0 ? 0
	    : (256 - (division >> 8)) * (division & 0xFF);
	// Example: division 0xE728 gives (256 - 231) * 40 = 1000 ticks a second. The tempo is 500000
	// us a quarter note, the MIDI default, until a tempo event.
	long tempo = 500000;
	long lastTick = 0;
	long micros = 0;
	Vector words = new Vector();
	Vector times = new Vector();
	StringBuffer title = new StringBuffer();
	for (int i = 0; i < events.size(); i++) {
	    long[] event = (long[]) events.elementAt(i);
	    if (ticksPerSecond == 0) {
		// Example: 480 ticks at division 480 and tempo 500000 add 500000 us.
		micros += (event[0] - lastTick) * tempo / division;
	    } else {
		micros += (event[0] - lastTick) * 1000000L / ticksPerSecond;
	    }
	    // Time is advanced before a tempo event takes effect, so the span up to it is counted at
	    // the old tempo.
	    lastTick = event[0];
	    if (event[2] == -1) {
		tempo = event[1];
		continue;
	    }
	    String word = (String) texts.elementAt((int) event[2]);
	    // Text starting with '@' is never a syllable; of these, only "@T" lines are kept, in the
	    // title.
	    if (word.startsWith("@")) {
		if (word.startsWith("@T")) {
		    title.append(title.length() == 0 ? "" : " \\ ").append(word.substring(2));
		}
		continue;
	    }
	    // '/' starts a new line and '\' a new verse: the word before ends its line.
	    if (word.startsWith("/") || word.startsWith("\\")) {
		endLine(words);
		word = word.substring(1);
	    }
	    // A bare '/' or '\' only ends the line before it and adds no syllable.
	    if (word.length() > 0) {
		words.addElement(word);
		times.addElement(new Long(micros / 1000));
	    }
	}
	// The last syllable of the song always ends a line.
	endLine(words);
	wordCount = words.size();
	lyricWords = new String[wordCount];
	lyricTimes = new long[wordCount];
	for (int i = 0; i < wordCount; i++) {
	    lyricWords[i] = (String) words.elementAt(i);
	    lyricTimes[i] = ((Long) times.elementAt(i)).longValue();
	}
	text = title.toString();
    }

    /**
     * Adds an event after every event of its tick or before, so that tracks merge in time order.
     */
    private static void addEvent(Vector events, long[] event) {
	// The search runs back from the end, so an event goes after any event of the same tick. Within
	// a track, file order is kept, and at equal ticks an earlier track comes first.
	int i = events.size();
	while (i > 0 && ((long[]) events.elementAt(i - 1))[0] > event[0]) {
	    i--;
	}
	events.insertElementAt(event, i);
    }

    /**
     * Marks the last syllable as a line end. The '\r' is added only once, and an empty list is
     * left as it is.
     */
    private static void endLine(Vector words) {
	if (words.size() > 0) {
	    String last = (String) words.lastElement();
	    if (!last.endsWith("\r")) {
		words.setElementAt(last + "\r", words.size() - 1);
	    }
	}
    }
}
