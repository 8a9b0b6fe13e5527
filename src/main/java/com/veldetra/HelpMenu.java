/*
 * Shows two forms on the application's display: a fixed help text and an error message. The class
 * is the command listener for both; leaving help returns to the application's active menu, while
 * leaving the error form exits the application. Each call builds a new form, and commandAction
 * tells the two exit commands apart by reference.
 */
package com.veldetra;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpMenu implements CommandListener {
    private KaraokeMain app = null;
    private Form helpForm = null;
    private Form errorForm = null;
    private Command exitHelpCommand = null;
    private Command exitErrorCommand = null;
    private String helpText = "Xin lien he so dien thoai 18000000 de duoc" +
	" tro giup.\nMien phi cuoc goi doi voi cac thue bao mang Vinaphone" + 
	" va Mobifone";

    public HelpMenu(KaraokeMain app) {
	this.app = app;
	// The help exit command is created once and reused on every help form, while showError creates
	// a new one on each call.
	this.exitHelpCommand = new Command("Thoat", Command.EXIT, 1);
    }

    public final void showHelp() {
	this.helpForm = new Form("Tro giup");
	this.helpForm.addCommand(this.exitHelpCommand);
	this.helpForm.append(this.helpText);
	Display display = Display.getDisplay(this.app);
	display.setCurrent(this.helpForm);
	this.helpForm.setCommandListener(this);
    }
    
    /**
     * The error form shows the message and an exit command that quits the whole application.
     */
    public final void showError(String error) {
	this.errorForm = new Form("Error !!!");
	this.errorForm.append(error);
	this.exitErrorCommand = new Command("Thoat", Command.EXIT, 1);
	this.errorForm.addCommand(this.exitErrorCommand);
	Display display = Display.getDisplay(this.app);
	display.setCurrent(this.errorForm);
	this.errorForm.setCommandListener(this);
    }

    /**
     * Both checks compare references, so only the command objects held in the fields match; until
     * showError runs, exitErrorCommand is null and nothing matches it.
     */
    public final void commandAction(Command c, Displayable s) {
	if (c == this.exitHelpCommand) {
	    this.app.setActiveMenu();
	}
	if (c == this.exitErrorCommand) {
	    this.app.exit();
	}
    }
}
