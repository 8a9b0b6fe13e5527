/*
 * Stand-in for the karaoke content service (media.example) and its SMS gateway, which can't be had
 * here. It runs on loopback: the phone's HTTP reaches it through the JVM's proxy settings, and the
 * SMS network stand-in (SmsNetwork) through the setting sms.gateway.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves the songs of one folder, each a file "name#code.kar": the list as "name#code" lines and
 * each song's bytes by its code. As the service's SMS number it answers an order (a known code
 * alone) with the SMS "name#code" to the phone's port 7500, and a search (any text but a code or
 * a gift) with the same SMS for the first song, in name order, whose name holds the text, case and
 * spaces aside; it records a gift (code and number) and answers no gift and no unknown code.
 */
public final class ContentService {
    private final File songs;
    private final HttpServer server;
    /** Every SMS that reached the service, as "address text". */
    public final List<String> received = new ArrayList<>();
    /** The SMS waiting for the phone. */
    private final LinkedList<String> inbox = new LinkedList<>();

    public ContentService(File songs, int port) throws IOException {
        this.songs = songs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/karaoke/getkaraokesong", x -> reply(x, 200, String.join("\r\n", names())));
        server.createContext("/karaoke/pushkaraoke", this::song);
        server.createContext("/sms/send", this::sms);
        server.createContext("/sms/inbox", x -> {
            String next;
            synchronized (inbox) {
                next = inbox.poll();
            }
            reply(x, next == null ? 204 : 200, next == null ? "" : next);
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points this JVM's HTTP and SMS network at the service. */
    public void use() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("sms.gateway", "http://127.0.0.1:" + port());
    }

    /** The songs as "name#code", in name order. */
    private List<String> names() {
        String[] files = songs.list((dir, name) -> name.endsWith(".kar"));
        Arrays.sort(files);
        List<String> names = new ArrayList<>();
        for (String file : files) {
            names.add(file.substring(0, file.length() - 4));
        }
        return names;
    }

    private String nameOf(String code) {
        for (String name : names()) {
            if (name.endsWith("#" + code)) {
                return name;
            }
        }
        return null;
    }

    /** The first song, in name order, whose name holds the text, case and spaces aside. */
    private String search(String text) {
        String wanted = text.replace(" ", "").toLowerCase();
        for (String name : names()) {
            if (name.substring(0, name.lastIndexOf('#')).replace(" ", "").toLowerCase().contains(wanted)) {
                return name;
            }
        }
        return null;
    }

    private void song(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getQuery();
        String name = query != null && query.startsWith("auth=") ? nameOf(query.substring(5)) : null;
        if (name == null) {
            reply(x, 404, "no such song");
            return;
        }
        byte[] bytes = Files.readAllBytes(new File(songs, name + ".kar").toPath());
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Takes one SMS, "address\ntext"; an order for a known code and a search are answered. */
    private void sms(HttpExchange x) throws IOException {
        String[] message = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", 2);
        synchronized (received) {
            received.add(message[0] + " " + message[1]);
        }
        String name = nameOf(message[1]);
        if (name == null && !message[1].matches("\\d+ \\d+")) {
            name = search(message[1]);
        }
        if (name != null) {
            synchronized (inbox) {
                inbox.add(name);
            }
        }
        reply(x, 200, "");
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the service on a free loopback port with the songs of stubs/songs, then MicroEmulator
     * with the given arguments.
     */
    public static void main(String[] args) throws Exception {
        new ContentService(new File("stubs/songs"), 0).use();
        org.microemu.app.Main.main(args);
    }
}
