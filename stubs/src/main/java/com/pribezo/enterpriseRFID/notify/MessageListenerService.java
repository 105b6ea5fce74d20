// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.notify;

import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP server that readers send notifications and streams to. A connection whose first line
 * is NOTIFICATION_HEADER holds notifications (header lines "#Name: value", one of them
 * "#Reason: …", then the tag list), each up to a NUL byte or the end of the connection. Any other
 * connection is a stream: each line is one message, "TAG STREAM" (or "IO STREAM" for lines that
 * start with "IO:"); lines that start with "#" are stream headers.
 */
public class MessageListenerService implements Runnable {

    /** The first line of a notification. */
    public static final String NOTIFICATION_HEADER = "#Alien RFID Reader Auto Notification";

    private int listenerPort = 4000;
    private InetAddress listenerInterface;
    private MessageListener messageListener;
    private boolean isDebug;
    private boolean isCustomTagList;
    private ServerSocket serverSocket;

    public MessageListenerService() {
        try {
            listenerInterface = InetAddress.getLocalHost();
        } catch (IOException e) {
            listenerInterface = InetAddress.getLoopbackAddress();
        }
    }

    public MessageListenerService(int listenerPort) {
        this();
        this.listenerPort = listenerPort;
    }

    public void setMessageListener(MessageListener messageListener) { this.messageListener = messageListener; }
    public void setDebug(boolean isDebug) { this.isDebug = isDebug; }
    public int getListenerPort() { return listenerPort; }
    public void setListenerPort(int listenerPort) { this.listenerPort = listenerPort; }
    public InetAddress getListenerInterface() { return listenerInterface; }
    public void setListenerInterface(InetAddress listenerInterface) { this.listenerInterface = listenerInterface; }

    /** Tag lists are decoded with TagUtil's custom format instead of the Text format. */
    public void setIsCustomTagList(boolean isCustomTagList) { this.isCustomTagList = isCustomTagList; }

    public synchronized boolean isRunning() {
        return serverSocket != null;
    }

    /** Listens on the interface and port; a port in use gives an IOException. */
    public synchronized void startService() throws IOException {
        if (serverSocket != null)
            return;
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(listenerInterface, listenerPort));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        serverSocket = server;
        Thread thread = new Thread(this, "MessageListenerService:" + listenerPort);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopService() {
        if (serverSocket == null)
            return;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        serverSocket = null;
    }

    /** The accept loop: each connection is read on a thread of its own. */
    public void run() {
        ServerSocket server = serverSocket;
        while (server != null && !server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        readConnection(socket);
                    }
                }, "MessageListenerConnection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (isDebug && !server.isClosed())
                    System.out.println("MessageListenerService: " + e.getMessage());
            }
        }
    }

    private void readConnection(Socket socket) {
        String address = socket.getInetAddress().getHostAddress();
        StringBuilder text = new StringBuilder();
        Boolean isNotification = null;
        try (InputStream in = socket.getInputStream()) {
            int c;
            while ((c = in.read()) != -1) {
                boolean endOfLine = (c == '\n' || c == '\r' || c == 0);
                if (isNotification == null && endOfLine)
                    isNotification = Boolean.valueOf(text.toString().startsWith(NOTIFICATION_HEADER));
                if (Boolean.TRUE.equals(isNotification) ? c == 0 : endOfLine) {
                    received(address, text.toString(), Boolean.TRUE.equals(isNotification));
                    text.setLength(0);
                } else {
                    text.append((char) c);
                }
            }
        } catch (IOException e) {
            if (isDebug)
                System.out.println("MessageListenerService: " + e.getMessage());
        }
        received(address, text.toString(), text.toString().startsWith(NOTIFICATION_HEADER));
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** Hands on one notification, or one line of a stream; stream header lines ("#…") are skipped. */
    private void received(String address, String text, boolean isNotification) {
        if (text.trim().length() == 0)
            return;
        if (isNotification)
            dispatch(decodeNotification(address, text));
        else if (!text.startsWith("#"))
            dispatch(decodeStreamLine(address, text.trim()));
    }

    private void dispatch(Message message) {
        if (isDebug)
            System.out.println("MessageListenerService received from " + message.getReaderIPAddress() + ": " + message.getRawData());
        if (messageListener != null)
            messageListener.messageReceived(message);
    }

    private Message decodeNotification(String address, String text) {
        String reason = "";
        StringBuilder tagLines = new StringBuilder();
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#")) {
                if (line.toLowerCase().startsWith("#reason:"))
                    reason = line.substring(8).trim();
            } else if (line.length() > 0) {
                tagLines.append(line).append("\r\n");
            }
        }
        return decodeTags(address, reason, text, tagLines.toString());
    }

    private Message decodeStreamLine(String address, String line) {
        if (line.startsWith("IO:"))
            return new Message(address, "IO STREAM", line, null);
        return decodeTags(address, "TAG STREAM", line, line);
    }

    private Message decodeTags(String address, String reason, String rawData, String tagText) {
        if (tagText.trim().length() == 0 || tagText.trim().equals("(No Tags)"))
            return new Message(address, reason, rawData, null);
        Tag[] tags = isCustomTagList
                ? TagUtil.decodeCustomTagList(tagText, TagUtil.getCustomFormatString())
                : TagUtil.decodeTagList(tagText);
        if (tags == null)
            return new ErrorMessage(address, rawData, "Unable to decode the tag list: " + tagText.trim());
        return new Message(address, reason, rawData, tags);
    }
}
