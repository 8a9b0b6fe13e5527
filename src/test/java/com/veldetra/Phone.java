package com.veldetra;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import standin.ContentService;

/** Boots KaraokeMain in MicroEmulator's Headless with the stand-ins, and acts as its user. */
abstract class Phone {
    static ContentService service;
    static KaraokeMain app;
    private static boolean wiped;

    /** Starts the MIDlet as the host does, with a file RMS that outlives a restart. */
    static void boot() throws Exception {
        // Only the first boot in the JVM wipes the stores and starts the service. A later boot
        // sees earlier data, as the volume check relies on.
        if (!wiped) {
            wiped = true;
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
            service = new ContentService(new File("stubs/songs"), 0);
            service.use();
        }
        Headless.main(new String[] {"--rms", "file", "--impl", "standin.SmsNetwork",
            "--usesystemclassloader", "--propertiesjad", "target/karaoke.jad", "com.veldetra.KaraokeMain"});
        app = (KaraokeMain) MIDletBridge.getCurrentMIDlet();
        await(MenuCanvas.class);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown; null while the host changes MIDlets. */
    static Displayable current() {
        // getMIDletAccess is null while the host changes MIDlets.
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : display();
        return display == null ? null : display.getCurrent();
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // 300 tries of 50 ms, about 15 s in all.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        Displayable d = current();
        // The failure names the screen shown, with its text if it is an alert.
        fail("waited in vain for " + what + "; showing " + title()
            + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
    }

    static <T> T await(Class<T> type) throws InterruptedException {
        await(() -> type.isInstance(current()), type.getSimpleName());
        return type.cast(current());
    }

    static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /**
     * The last alert given OK. It can stay current after that, and must not match again.
     */
    private static Displayable dismissed;

    /**
     * Whether the screen has this title, or else this text if it is an alert; an alert that says an
     * SMS went out, which may come before or after a song message's prompt, is dismissed.
     */
    private static boolean showing(String title, String text) {
        Displayable d = current();
        // A send-success alert that is not awaited is dismissed, and the wait goes on.
        if (d instanceof Alert && d != dismissed && ((Alert) d).getString().contains("thanh cong")
                && !((Alert) d).getString().contains(text)) {
            dismissed = d;
            command("OK");
            return false;
        }
        return d != dismissed && (title.equals(title())
            || d instanceof Alert && ((Alert) d).getString().contains(text));
    }

    /** Waits for the screen with this title. */
    static Displayable screen(String title) throws InterruptedException {
        // With "\0" as the text, only the title matches, unless an alert holds that character.
        await(() -> showing(title, "\0"), "screen " + title);
        return current();
    }

    /** Waits for an alert with this text and dismisses it. */
    static void alert(String text) throws InterruptedException {
        await(() -> showing("\0", text), "alert " + text);
        // The alert is marked before OK, so it is not matched again while it is still showing.
        dismissed = current();
        command("OK");
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Presses the current screen's command with this label. */
    static void command(String label) {
        Displayable d = current();
        // Commands are found by label among those the screen's UI shows.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    /** Picks row index of the current list, as a tap on it. */
    static void pick(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // SELECT_COMMAND is what a tap on an implicit list sends.
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Types into the first text field of the current form. */
    static void type(String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        fail("no text field on " + form.getTitle());
    }

    /** Manage (menu entry 2), then its entry. */
    static void manage(int entry) throws InterruptedException {
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM2);
        screen("Quan ly chuong trinh");
        pick(entry);
    }

    /** Stops the service stand-in; it comes back on the same port. */
    static void stopService() {
        service.stop();
    }

    static void restartService() throws Exception {
        // The new service reuses the port the proxy setting names.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        service = new ContentService(new File("stubs/songs"), port);
    }

    static String[] rows() {
        List list = (List) current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** A private field of the program's, as the screen shows it. */
    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the owner's own class are found, not inherited ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
