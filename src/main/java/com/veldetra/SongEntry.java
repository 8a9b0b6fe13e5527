package com.veldetra;

/**
 * One song of a list: its name, its code at the karaoke service ("" when it has none) and whether
 * it is ticked for playing.
 */
public final class SongEntry {
    public String name = "";
    public String code = "";
    public boolean selected = false;

    /**
     * Takes one line of the new-song list, "name#code"; a line without '#' is all name.
     */
    public SongEntry(String line) {
	// The line is split at the first '#', so a code may itself hold '#'. "MuaXuan#1234" gives the
	// name MuaXuan and the code 1234.
	int idx = line.indexOf('#');
	if (idx == -1) {
	    this.name = line;
	} else {
	    this.name = line.substring(0, idx);
	    this.code = line.substring(idx + 1);
	}
    }

    public SongEntry(String name, String code) {
	this.name = name;
	this.code = code;
    }
}
