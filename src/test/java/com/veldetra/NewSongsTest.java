/*
 * Checks the new-song list: it fails with an alert when the service is down, when the reply stops
 * short and when the connection is reset, then it is fetched, one song is ordered and one is
 * gifted. cutShort stands in for the service for one request by pointing the phone's HTTP proxy at
 * its own socket.
 */
package com.veldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class NewSongsTest extends Phone {

    /**
     * Answers the phone's next HTTP request, as its proxy, with a list of 40 bytes that stops
     * after its first line; the connection is then closed, or reset when reset.
     */
    static void cutShort(boolean reset) throws Exception {
        // Port 0 takes a free port; it becomes the proxy until the request is accepted, and then
        // the service's port is put back for later requests.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                System.setProperty("http.proxyPort", port);
                InputStream in = socket.getInputStream();
                // The request ends with an empty line.
                for (int window = 0, b; window != 0x0D0A0D0A && (b = in.read()) != -1; window = window << 8 | b) {
                }
                OutputStream out = socket.getOutputStream();
                // The body sent is 14 bytes against a declared 40, so the phone reads too little.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 40\r\n\r\nMuaXuan#1234\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(300);
                // Lingering with a timeout of 0 makes the close send a reset; without it the
                // socket closes normally.
                socket.setSoLinger(reset, 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
    }

    /**
     * The list fails with the service down, cut short or reset, then is fetched; one song is
     * ordered, one gifted.
     */
    @Test
    public void newSongsAreListedOrderedAndGifted() throws Exception {
        boot();
        stopService();
        key(Canvas.KEY_NUM3);
        alert("Loi chuong trinh! Error: java.net.ConnectException");
        cutShort(false);
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM3);
        alert("Khong nhan duoc du lieu");
        cutShort(true);
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM3);
        alert("Connection reset");
        await(MenuCanvas.class);
        Thread.sleep(500);
        // Half a second later the menu still shows, so the failure gave only one alert.
        assertTrue(current() instanceof MenuCanvas);
        // The new service listens on the proxy port the phone still uses.
        restartService();
        await(MenuCanvas.class);
        key(Canvas.KEY_NUM3);
        screen("DS bai hat moi");
        assertArrayEquals(new String[] {"BienNho - 3456", "MuaXuan - 1234", "QueHuong - 2345"}, rows());
        pick(1);
        Displayable confirm = screen("Tai bai hat");
        command("Co");
        alert("thanh cong");
        // The order SMS carries only the chosen row's code.
        assertEquals("sms://" + Config.smsNumber + " 1234", SmsTest.lastSms());
        // The song message shows a second download screen, told apart from the order's by its
        // object.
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
        // In gift mode the friend's number follows the code.
        assertEquals("sms://" + Config.smsNumber + " 3456 0911", SmsTest.lastSms());
        screen("DS bai hat moi");
    }
}
