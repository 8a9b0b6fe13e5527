/*
 * Draws a five-entry main menu and turns key releases and screen taps into the application's
 * actions. The menu image fills the screen, and the highlight image is drawn over the selected
 * row; its height also sets the row spacing. Arrow keys move the 1-based selectedIndex with
 * wraparound, FIRE or a number key runs an entry, and a tap selects and runs the entry under it.
 * In order, the entries open the main canvas, the manager, the new-song list, help, and exit; the
 * list is downloaded first when the application holds none yet.
 */
package com.veldetra;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    private KaraokeMain app = null;
    /**
     * 1-based: 1 is the top entry and itemCount the bottom.
     */
    private int selectedIndex = 1;
    private int itemCount = 5;
    private int itemHeight = 0;
    private int topOffset = Config.menuTopOffset;
    private Image menuImage;
    private Image menuRollImage;
	
    public MenuCanvas(KaraokeMain midlet) {
	this.app = midlet;
	try {
	    this.menuImage = Image.createImage("/imgs/menu.png");
	    this.menuRollImage = Image.createImage("/imgs/menu_roll.png");
	    this.itemHeight = this.menuRollImage.getHeight();
	} catch (IOException e) {
	}
    }
	
    protected final void paint(Graphics g) {
	g.setColor(255, 255, 255);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.drawImage(this.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	// With topOffset 34 and a 36-pixel highlight, entry 3 is highlighted at y = 34 + 2 * 36 = 106.
	g.drawImage(this.menuRollImage, 0, 
	    this.topOffset + (this.selectedIndex - 1) 
	    * this.itemHeight, Graphics.TOP | Graphics.LEFT);
    }
	
    protected final void keyReleased(int keyCode) {
	super.keyReleased(keyCode);
	// Number keys 1 to 5 act only by their number below, not by a game action a device maps to
	// them. UP and LEFT move up and wrap from the first entry to the last; DOWN and RIGHT wrap
	// from the last to the first.
	switch (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM5 ? 0 : getGameAction(keyCode)) {
	case Canvas.UP:
	    // Pre-decrement: from 1 the value reaches 0 and wraps to itemCount.
	    if (--this.selectedIndex == 0) {
		this.selectedIndex = this.itemCount;
	    }
	    break;
	case Canvas.LEFT:
	    if (--this.selectedIndex == 0) {
		this.selectedIndex = this.itemCount;
	    }
	    break;
	case Canvas.FIRE:
	    switch (this.selectedIndex) {
	    case 1:
		this.app.setActiveCanvas();
		break;
	    case 2:
		this.app.setActiveManage();
		break;
	    case 3:
		if (app.listNewSong == null) {
		    this.app.downloadListSong();
		} else {
		    this.app.showListNewSong();
		}
		break;
	    case 4:
		this.app.setActiveHelp();
		break;
	    case 5:
		this.app.exit();
		break;
	    }
	    break;
	case Canvas.DOWN:
	    // From 5 the increment reaches 6, which wraps to 1.
	    if (++this.selectedIndex >= this.itemCount + 1) {
		this.selectedIndex = 1;
	    }
	    break;
	case Canvas.RIGHT:
	    if (++this.selectedIndex >= this.itemCount + 1) {
		this.selectedIndex = 1;
	    }
	    break;
	}
	// Number keys 1 to 5 act directly.
	switch (keyCode) {
	case Canvas.KEY_NUM1:
	    this.app.setActiveCanvas();
	    break;
	case Canvas.KEY_NUM2:
	    this.app.setActiveManage();
	    break;
	case Canvas.KEY_NUM3:
	    if (app.listNewSong == null) {
		this.app.downloadListSong();
	    } else {
		this.app.showListNewSong();
	    }
	    break;
	case Canvas.KEY_NUM4:
	    this.app.setActiveHelp();
	    break;
	case Canvas.KEY_NUM5:
	    this.app.exit();
	    break;
	}
	// Repaints after every release so the highlight follows the new selection.
	repaint();
    }
	
    public final void pointerPressed(int x, int y) {
	for (int index = 0; index < itemCount; index++) {
	    int itemTop = topOffset + itemHeight * index;
	    // Both bounds are inclusive, and the loop stops at the first match, so a y on a row
	    // boundary goes to the upper row; with topOffset 34 and height 36, y = 70 selects entry 1.
	    if (y >= itemTop && y <= itemTop + itemHeight) {
		selectedIndex = index + 1;
		switch (index) {
		case 0:
		    this.app.setActiveCanvas();
		    break;
		case 1:
		    this.app.setActiveManage();
		    break;
		case 2:
		    if (app.listNewSong == null) {
			this.app.downloadListSong();
		    } else {
			this.app.showListNewSong();
		    }
		    break;
		case 3:
		    this.app.setActiveHelp();
		    break;
		case 4:
		    this.app.exit();
		    break;
		}
		// Stops after the first matching row; a tap above topOffset or below the last row does
		// nothing.
		break;
	    }
	}
    }
}
