// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.notify;

/** Told of every message a MessageListenerService receives, on the service's thread. */
public interface MessageListener {

    void messageReceived(Message message);
}
