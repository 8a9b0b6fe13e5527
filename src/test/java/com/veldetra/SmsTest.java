package com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest extends Phone {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    static String lastSms() {
        // The service adds to this list under the same lock from its HTTP thread; with none
        // received yet, this gives "".
        synchronized (service.received) {
            return service.received.isEmpty() ? "" : service.received.get(service.received.size() - 1);
        }
    }

    /** Add song by code: the order goes out and is kept, shown and deleted in sent messages. */
    @Test
    public void anOrderIsSentAndKept() throws Exception {
        app.setActiveMenu();
        manage(1);
        screen("Them bai hat");
        type("9999");
        command("Gui tin");
        alert("Da gui tin nhan thanh cong");
        // The service records each message as "address text".
        assertEquals("sms://" + Config.smsNumber + " 9999", lastSms());
        await(List.class);
        pick(4);
        screen("Tin gui di");
        // Every message sent so far is listed; each is deleted from its details.
        while (!rows()[0].equals("Khong co tin luu")) {
            String[] rows = rows();
            assertEquals("9999", rows[rows.length - 1]);
            pick(0);
            Form detail = (Form) screen("Tin da gui");
            assertTrue(((StringItem) detail.get(0)).getText().startsWith(rows[0] + " (thoi gian gui "));
            command("Xoa");
            // One row fewer each time, but never under 1, since deleting the last message leaves
            // the placeholder row.
            await(() -> current() instanceof List && rows().length == Math.max(1, rows.length - 1),
                "the list without " + rows[0]);
        }
    }

    /** Gift a song from the list (an empty number gives its alert) and by a typed code. */
    @Test
    public void aGiftCarriesTheSongAndTheNumber() throws Exception {
        app.setActiveMenu();
        manage(3);
        screen("Chon bai gui tang");
        assertArrayEquals(new String[] {"demo.mid"}, rows());
        pick(0);
        screen("So DT gui tang");
        command("Gui");
        alert("Ban phai nhap so dien thoai!");
        // An empty number returns to the song list, so the song is picked again.
        screen("Chon bai gui tang");
        pick(0);
        screen("So DT gui tang");
        type("0912345678");
        command("Gui");
        alert("thanh cong");
        // A gift goes out as "code number"; the demo's code is 1000.
        assertEquals("sms://" + Config.smsNumber + " 1000 0912345678", lastSms());
        screen("Chon bai gui tang");
        command("Nhap ma so");
        screen("Them bai hat");
        type("9998");
        command("Gui tin");
        screen("So DT gui tang");
        type("0900");
        command("Gui");
        alert("thanh cong");
        assertEquals("sms://" + Config.smsNumber + " 9998 0900", lastSms());
        screen("Chon bai gui tang");
        command("Quay lai");
        await(() -> !app.giftMode, "gift mode to end");
    }

    /** Search: an empty name gives its alert; a typed name goes to the service, which answers. */
    @Test
    public void searchSendsTheTypedName() throws Exception {
        app.setActiveMenu();
        manage(2);
        screen("Tim kiem bai hat");
        command("Tim kiem");
        alert("Ban phai nhap ten bai hat!");
        screen("Tim kiem bai hat");
        type("Mua xuan");
        command("Tim kiem");
        alert("thanh cong");
        assertEquals("sms://" + Config.smsNumber + " Mua xuan", lastSms());
        Form prompt = (Form) screen("Tai bai hat");
        // The service matched "Mua xuan" to "MuaXuan" with case and spaces ignored.
        assertTrue(((StringItem) prompt.get(0)).getText().contains("\"MuaXuan\" (ma so 1234)"));
        command("De sau");
        screen("Tim kiem bai hat");
    }

    /** With the SMS network down, the order is offered again and goes out once it is back. */
    @Test
    public void aFailedSendIsOfferedAgain() throws Exception {
        app.setActiveMenu();
        stopService();
        manage(1);
        screen("Them bai hat");
        type("9997");
        command("Gui tin");
        screen("Thong bao");
        // The service must be back before "Co" is chosen, or the retry fails too.
        restartService();
        command("Co");
        alert("thanh cong");
        assertEquals("sms://" + Config.smsNumber + " 9997", lastSms());
    }
}
