/*
 * Stand-in for the SMS network (a device), loaded into MicroEmulator with
 * "--impl standin.SmsNetwork": it registers the "sms" scheme. Messages go out through the karaoke
 * service stand-in's gateway, found by the setting sms.gateway (an address on loopback), and
 * messages for the phone's port (sms://:7500) come in from it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new Sms(name);
    }

    private static HttpURLConnection gateway(String path) throws IOException {
        return (HttpURLConnection) new URL(System.getProperty("sms.gateway") + path).openConnection();
    }

    /** One text SMS. */
    static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time = new Date();

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    /** A client connection "sms://number" or a server connection "sms://:port". */
    static final class Sms implements MessageConnection {
        private final String url;
        private volatile boolean closed;

        Sms(String url) {
            this.url = url;
        }

        public Message newMessage(String type) {
            return newMessage(type, url.startsWith("sms://:") ? null : url);
        }

        public Message newMessage(String type, String address) {
            // The type is ignored and every message is a TextMessage with no text, unlike the
            // Wireless Messaging API, where a binary type gives a BinaryMessage.
            return new Text(address, null);
        }

        public int numberOfSegments(Message message) {
            // This always returns 1 in this stub, whereas the Wireless Messaging API counts the
            // segments the message needs, or gives 0 when it cannot be sent.
            return 1;
        }

        public void send(Message message) throws IOException {
            HttpURLConnection http = gateway("/sms/send");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write((message.getAddress() + "\n" + ((TextMessage) message).getPayloadText())
                    .getBytes(StandardCharsets.UTF_8));
            }
            if (http.getResponseCode() != 200) {
                throw new IOException("SMS not sent: " + http.getResponseCode());
            }
        }

        /** The next message for this port, or null when none waits. */
        private Message next() throws IOException {
            HttpURLConnection http = gateway("/sms/inbox?port=" + url.substring(url.lastIndexOf(':') + 1));
            if (http.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                in.transferTo(bytes);
            }
            return new Text("sms://karaoke", bytes.toString(StandardCharsets.UTF_8));
        }

        private Message waiting;

        public synchronized Message receive() throws IOException {
            // On a closed connection this stub returns null, where the Wireless Messaging API's
            // receive throws an exception instead.
            while (waiting == null && !closed) {
                waiting = next();
                if (waiting == null) {
                    try {
                        wait(200);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
            Message message = waiting;
            waiting = null;
            return message;
        }

        /** Tells the listener of each message that comes in, until the connection closes. */
        public void setMessageListener(MessageListener listener) {
            Thread poll = new Thread(() -> {
                while (!closed) {
                    try {
                        boolean arrived = false;
                        synchronized (this) {
                            if (waiting == null) {
                                waiting = next();
                                arrived = waiting != null;
                            }
                        }
                        if (arrived) {
                            listener.notifyIncomingMessage(this);
                        }
                        Thread.sleep(200);
                    } catch (Exception e) {
                        closed = closed || e instanceof InterruptedException;
                    }
                }
            });
            poll.setDaemon(true);
            poll.start();
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
