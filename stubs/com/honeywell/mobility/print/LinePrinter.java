/*
 * Stand-in for the printer SDK's LinePrinter and the Bluetooth line printer behind it, a device
 * that is not to be had here. It holds only the members PrinterConnector calls. What it "prints"
 * goes to target/printer/: a transcript named after the printer's MAC, and each graphic as a PNG
 * file beside it.
 */
package com.honeywell.mobility.print;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinePrinter {
    private static final Pattern BT_URI = Pattern.compile("bt://((?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2})");
    private static final Path OUT = Paths.get("target", "printer");

    /** The status codes the printer reports: none, unless a test sets them (223 paper out, 227 lid open). */
    public static int[] status = {};

    private static int graphics = 0;

    private final String uri;
    private String name = null;
    private boolean bold, doubleWide, doubleHigh;

    public static class ExtraSettings {
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }
    }

    public LinePrinter(String profilesJson, String profileName, String uri, ExtraSettings settings) throws LinePrinterException {
        try {
            if (profilesJson == null || !new JSONObject(profilesJson).has(profileName)) {
                throw new LinePrinterException("Printer profile not found: " + profileName);
            }
        } catch (JSONException e) {
            throw new LinePrinterException("Bad printer profiles: " + e.getMessage());
        }
        this.uri = uri;
    }

    /** Only a colon-separated six-byte MAC after bt:// reaches a printer. */
    public void connect() throws LinePrinterException {
        Matcher mac = BT_URI.matcher(uri);
        if (!mac.matches()) {
            throw new LinePrinterException("No printer answers at " + uri);
        }
        name = mac.group(1).replace(':', '-');
    }

    public void disconnect() {
        name = null;
    }

    public void close() {
    }

    public void setBold(boolean on) {
        bold = on;
    }

    public void setDoubleWide(boolean on) {
        doubleWide = on;
    }

    public void setDoubleHigh(boolean on) {
        doubleHigh = on;
    }

    public void write(String text) throws LinePrinterException {
        print("[bold=" + bold + " doubleWide=" + doubleWide + " doubleHigh=" + doubleHigh + "]" + text);
    }

    public void newLine(int count) throws LinePrinterException {
        print("\n".repeat(count));
    }

    public void writeGraphicBase64(String base64Png, int left, int top, int width, int height) throws LinePrinterException {
        String file = name + "-" + (++graphics) + ".png";
        print("[graphic " + file + " " + width + "x" + height + "]");
        try {
            Files.write(OUT.resolve(file), Base64.getMimeDecoder().decode(base64Png));
        } catch (IOException e) {
            throw new LinePrinterException(e.getMessage());
        }
    }

    public int[] getStatus() {
        return status;
    }

    private void print(String s) throws LinePrinterException {
        if (name == null) {
            throw new LinePrinterException("Not connected");
        }
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve(name + ".txt"), s, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new LinePrinterException(e.getMessage());
        }
    }
}
