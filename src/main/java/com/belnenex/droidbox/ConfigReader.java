package com.belnenex.droidbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a plain-text setting file whole, such as res/raw/update, which holds the SSID keywords of
 * the boxes' own Wi-Fi networks separated by ':'.
 */
class ConfigReader {

    private final String content;

    private ConfigReader(String content) {
        this.content = content;
    }

    static ConfigReader read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new ConfigReader(out.toString("UTF-8").trim());
    }

    String getContent() {
        return content;
    }
}
