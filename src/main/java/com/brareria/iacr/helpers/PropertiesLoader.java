package com.brareria.iacr.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads a properties file from any URL that java.net.URL opens (http, https, file).
 */
public class PropertiesLoader {

    /**
     * Errors go to the caller, which keeps its current params when the load fails.
     */
    public static Properties load(String url) throws IOException {
        Properties properties = new Properties();
        // If the URL cannot be opened this throws before the try, and there is nothing to close.
        InputStream in = new URL(url).openStream();
        try {
            properties.load(in);
        } finally {
            // Closed even when the file cannot be parsed.
            in.close();
        }
        return properties;
    }
}
