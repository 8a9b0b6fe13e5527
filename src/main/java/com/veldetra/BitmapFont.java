/*
 * Renders text with an 8-by-16 bitmap font read from a bundled resource. The constructor copies
 * each byte of the resource into glyphData, one entry per byte, so each glyph takes 16 consecutive
 * entries, one per pixel row. drawText walks each character's 16 rows and, for every set bit,
 * draws a block of scaleX by scaleY pixels, shifting each later character right by spacing.
 */
package com.veldetra;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    int scaleX = 1;
    int scaleY = 1;
    int spacing = 0;
    /**
     * Sized 0x1001 entries, which is 256 glyphs of 16 rows plus one.
     */
    private int[] glyphData = new int[0x1001];

    public BitmapFont() {
	int index = 0;
	int charCode = 0;
	InputStream is = this.getClass().getResourceAsStream("/Test.kar");
	try {
	    while ((charCode = is.read()) != -1) {
		this.glyphData[index] = charCode;
		index++;
	    }
	    is.close();
	} catch (IOException e) {
	}
    }

    /**
     * Draws one pixel as a line whose two ends coincide.
     */
    private static void drawPixel(Graphics g, int x, int y) {
	g.drawLine(x, y, x, y);
    }

    public final void drawText(Graphics g, int x, int y, String s) {
	if (s.equals("")) {
	    return;
	}
		
	// The character code times 16 picks the glyph, so 'A' (65) starts at entry 1040; a character
	// above 255 has no glyph and is left blank.
	for (int charIndex = 0; charIndex < s.length(); charIndex++) {
	    // Each character after the first is shifted right by spacing.
	    int spacingAdjustment = charIndex * this.spacing;
	    for (int row = 0; row < 16; row++) {
		int glyphByte = s.charAt(charIndex) > 255 ? 0
		    : this.glyphData[(s.charAt(charIndex) << 4) + row];
		// The mask reads from the high bit down, so bit 0 is the leftmost column; a row byte of
		// 0x81 lights columns 0 and 7.
		int[] bitmask = {128, 64, 32, 16, 8, 4, 2, 1};
		char[] bitValues = new char[8];
		for (int bit = 0; bit < 8; bit++) {
		    if ((glyphByte & bitmask[bit]) == bitmask[bit]) {
			bitValues[bit] = 49;
		    } else {
			bitValues[bit] = 48;
		    }
		}

		for (int bit = 0; bit < 8; bit++) {
		    if (bitValues[bit] == 49) {
					
			for (int dx = 0; dx < this.scaleX; dx++) {
			    // With scaleX 2 and spacing 3, the character at charIndex 2 starts at x + 32 + 6 =
			    // x + 38, and its bit 1 covers x + 40 and x + 41.
			    int px = x + (charIndex << 3) * this.scaleX 
				+ bit * this.scaleX + dx + spacingAdjustment;
			    // Rows start one pixel above y; at scaleY 3, row r begins at y - 1 + 3r.
			    int py = y - 1 + row * this.scaleY;
			    drawPixel(g, px, py);
							
			    for (int dy = 0; dy < this.scaleY; dy++) {
				drawPixel(g, px, py + dy);
			    }
			}
		    }
		}
	    }
	}
    }
}
