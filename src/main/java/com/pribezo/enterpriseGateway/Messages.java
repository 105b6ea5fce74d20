/*
 * Looks up user-visible texts by key in a resource bundle loaded once, when the class is first
 * used.
 */
package com.pribezo.enterpriseGateway;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the program's user-visible texts, read from the resource bundle
 * com/pribezo/enterpriseGateway/messages.properties.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.pribezo.enterpriseGateway.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key does not fail: it shows as the key between exclamation marks, such as
            // !GatewayMenuBar.MenuApplications!.
            return '!' + key + '!';
        }
    }
}
