package com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class NewSongsTest extends Phone {

    /** The list fails with the service down, then is fetched; one song is ordered, one gifted. */
    @Test
    public void newSongsAreListedOrderedAndGifted() throws Exception {
        boot();
        stopService();
        key(Canvas.KEY_NUM3);
        alert("Loi chuong trinh! Error: java.net.ConnectException");
        restartService();
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM3);
        screen("DS bai hat moi");
        assertArrayEquals(new String[] {"BienNho - 3456", "MuaXuan - 1234", "QueHuong - 2345"}, rows());
        pick(1);
        Displayable confirm = screen("Tai bai hat");
        command("Co");
        alert("thanh cong");
        assertEquals("sms://" + Config.smsNumber + " 1234", SmsTest.lastSms());
        await(() -> "Tai bai hat".equals(title()) && current() != confirm, "the song message");
        command("De sau");
        await(() -> current() == confirm, "the order's screen");
        command("Khong");
        screen("DS bai hat moi");
        ((List) current()).setSelectedIndex(0, true);
        command("Gui tang");
        screen("So DT gui tang");
        type("0911");
        command("Gui");
        alert("thanh cong");
        assertEquals("sms://" + Config.smsNumber + " 3456 0911", SmsTest.lastSms());
        screen("DS bai hat moi");
    }
}
