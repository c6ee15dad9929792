/*
 * Tests PrinterConnector end to end against the LinePrinter class on the test classpath. That
 * class appends each print to a transcript under target/printer, named after the dash-separated
 * address, and writes each graphic beside it as a PNG. Each test builds a connector on a
 * Robolectric Activity, calls print methods, and drains the print tasks with finishPrinting. It
 * then reads the transcript, the PNGs and the log lines caught from the IntermecPrinter logger.
 * Printer status is static and the output sits on disk, so setUp resets both before each test.
 */
package com.valsavia.intermecprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.honeywell.mobility.print.LinePrinter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1 to 4: PrinterConnector on an Activity, printing to the printer stand-in under target/printer/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterConnectorTest {
    private static final Path OUT = Paths.get("target", "printer");
    private static final Path TRANSCRIPT = OUT.resolve("00-10-20-3A-4B-5C.txt");
    // Held here, as the log manager keeps loggers only weakly.
    private static final Logger LOGGER = Logger.getLogger("IntermecPrinter");

    private final StringBuilder log = new StringBuilder();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
        @Override public void flush() { }
        @Override public void close() { }
    };
    private Activity activity;

    @Before public void setUp() throws IOException {
        if (Files.exists(OUT)) {
            for (File file : OUT.toFile().listFiles()) {
                Files.delete(file.toPath());
            }
        }
        // status is static and one test sets it to report an error, so it is reset to no codes,
        // letting the other tests print without errors.
        LinePrinter.status = new int[0];
        LOGGER.addHandler(handler);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() {
        // Without this, each test's handler would stay on the shared logger and keep collecting
        // messages from later tests.
        LOGGER.removeHandler(handler);
    }

    /** Waits for the print tasks queued so far, then runs their onPostExecute. */
    private static void finishPrinting() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 30 second bound makes a stuck print task fail the test instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the transcript holds one graphic of the given size, and returns its PNG. */
    private Bitmap printedGraphic(String expectedSize) throws Exception {
        String transcript = Files.readString(TRANSCRIPT);
        // The whole transcript must be exactly one graphic line, such as "[graphic NAME-1.png
        // 3x2]\n". The file name is matched with \S+ because the graphic counter is static and
        // keeps counting across tests; split(" ")[1] takes that name.
        assertTrue(transcript, transcript.matches("\\[graphic (\\S+\\.png) " + expectedSize + "]\n"));
        byte[] png = Files.readAllBytes(OUT.resolve(transcript.split(" ")[1]));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test public void printTextSendsTheTextWithItsSettingsToTheFormattedAddress() throws Exception {
        PrinterConnector connector = new PrinterConnector(activity, "0010203A4B5C", "PR3");
        connector.printText("Hello", true, false, true);
        finishPrinting();
        // Bold, wide and high given as true, false, true show up in the bracketed prefix, and the
        // address given without separators still lands in the dash-separated transcript.
        assertEquals("[bold=true doubleWide=false doubleHigh=true]Hello\n", Files.readString(TRANSCRIPT));
        assertTrue(connector.printer != null);
    }

    @Test public void printBmpSendsThePngOfTheBitmap() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(2, 1, Color.BLUE);
        // A printer ID that the profiles lack: bitmaps print in profile PR3 all the same.
        new PrinterConnector(activity, "00:10:20:3A:4B:5C", "missing").printBmp(bitmap);
        finishPrinting();
        Bitmap printed = printedGraphic("3x2");
        assertEquals(Color.RED, printed.getPixel(0, 0));
        assertEquals(Color.BLUE, printed.getPixel(2, 1));
    }

    @Test public void printViewDrawsTheViewOnWhiteAtWidthByHeight() throws Exception {
        TextView view = new TextView(activity);
        view.setText("WWWW");
        view.setTextColor(Color.BLACK);
        view.setTextSize(40);
        new PrinterConnector(activity, "0010203A4B5C", "PR3").printView(view, 60, 200);
        finishPrinting();
        Bitmap printed = printedGraphic("200x60");
        // The bottom-right pixel (199, 59) must be white background. The scan below looks for any
        // pixel whose red channel is under 64 as a sign that the black text was drawn.
        assertEquals(Color.WHITE, printed.getPixel(199, 59));
        boolean dark = false;
        for (int x = 0; x < 200 && !dark; x++) {
            for (int y = 0; y < 60 && !dark; y++) {
                dark = Color.red(printed.getPixel(x, y)) < 64;
            }
        }
        assertTrue("no text drawn", dark);
    }

    @Test public void profileTheJsonLacksLogsTheErrorAndPrintsNothing() throws Exception {
        new PrinterConnector(activity, "0010203A4B5C", "PB51").printText("Hello", false, false, false);
        finishPrinting();
        assertFalse(Files.exists(TRANSCRIPT));
        // An unknown profile fails when the printer object is built, so nothing is written and
        // only the logged exception remains.
        assertTrue(log.toString(), log.toString().contains("LinePrinterException: Printer profile not found: PB51"));
    }

    @Test public void refusedAddressIsTriedThreeTimesThenPrintsNothing() throws Exception {
        PrinterConnector connector = new PrinterConnector(activity, "00102", "PR3");
        connector.printText("Hello", false, false, false);
        finishPrinting();
        assertNull(connector.printer);
        // An address that is not a colon-separated six-byte MAC never connects, so target/printer
        // is either never created or stays empty.
        assertFalse(Files.exists(OUT) && OUT.toFile().list().length > 0);
        String logged = log.toString();
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the occurrences: three failed connects give four parts.
        assertEquals(logged, 3, logged.split("No printer answers at bt://00102", -1).length - 1);
        assertTrue(logged, logged.contains("Final retry to connect"));
    }

    @Test public void paperOutAfterPrintingIsLoggedAndLeavesNoPrinter() throws Exception {
        // The reported codes do not stop "Hello" from reaching the shared transcript, yet the test
        // expects the error to be logged and both connectors to be left without a printer.
        LinePrinter.status = new int[] {1, 223};
        PrinterConnector text = new PrinterConnector(activity, "0010203A4B5C", "PR3");
        text.printText("Hello", false, false, false);
        PrinterConnector bitmap = new PrinterConnector(activity, "0010203A4B5C", "PR3");
        bitmap.printBmp(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        finishPrinting();
        assertNull(text.printer);
        assertNull(bitmap.printer);
        assertTrue(Files.readString(TRANSCRIPT).contains("Hello"));
        assertTrue(log.toString(), log.toString().contains("Printer error detected: Paper out"));
    }
}
