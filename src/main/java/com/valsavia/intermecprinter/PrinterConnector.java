package com.valsavia.intermecprinter;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;

import com.honeywell.mobility.print.LinePrinter;
import com.honeywell.mobility.print.LinePrinterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrinterConnector {
    public Activity activity;
    public String address;
    public String printerID;
    /**
     * Holds the whole profile file as text. It stays null if the asset cannot be read, and is then
     * passed to LinePrinter unchanged.
     */
    private String jsonCmdAttribStr = null;
    private static Logger LOGGER = Logger.getLogger("IntermecPrinter");
    /**
     * Written only by the onPostExecute of either task, so it changes on the UI thread after a
     * print finishes.
     */
    public LinePrinter printer = null;

    public PrinterConnector(Activity activity, String address, String printerID){
        this.address = address;
        this.printerID = printerID;
        this.activity = activity;

        // Runs synchronously on the calling thread, so the asset is read before the constructor
        // returns and before any task can use jsonCmdAttribStr.
        this.readAssetFiles();
    }

    /**
     * Copies each listed asset into memory in 1024-byte chunks; only the content at index 0 is
     * kept, as the profile string.
     */
    private void readAssetFiles(){
        InputStream src = null;
        ByteArrayOutputStream dst = null;
        String[] sFiles = new String[]{"printer_profiles.JSON"};

        AssetManager am = activity.getAssets();
        LOGGER.log(Level.WARNING, "Reading Asset file");

        for(int i = 0; i < sFiles.length; i++) {
            try {
                src = am.open(sFiles[i]);
                // The initial capacity is only a size hint: 8000 for the first file and 2500 for
                // any other. The stream grows past it if needed.
                dst = new ByteArrayOutputStream((i == 0) ? 8000 : 2500);
                byte[] buf = new byte[1024];

                int read;
                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // it never returns 0.
                while((read = src.read(buf)) > 0) {
                    dst.write(buf, 0, read);
                }

                src.close();
                dst.flush();
                dst.close();
                if(i == 0) {
                    // Uses the platform default charset to turn the bytes into the JSON string.
                    this.jsonCmdAttribStr = dst.toString();
                }
            } catch (Exception e) {
                // Any failure while opening or reading only logs the name, leaving
                // jsonCmdAttribStr at its previous value, null on first construction.
                LOGGER.log(Level.WARNING, "Error reading asset file: " + sFiles[i]);
            } finally {
                try {
                    if(src != null) {
                        src.close();
                    }
                    if(dst != null) {
                        dst.close();
                    }
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, ex.getMessage());
                }
            }
        }

    }

    /**
     * Unlike printText, the profile name is fixed to "PR3" rather than taken from printerID; the
     * bitmap is sent on a background thread.
     */
    public void printBmp(Bitmap bitmap){
        PrintBMPTask printBMPTask = new PrintBMPTask();
        printBMPTask.execute("PR3", this.address, bitmap);
    }

    public void printView(View view, int height, int width){
        // Note the parameter order: height comes before width here, but the bitmap is created
        // width first, e.g. printView(v, 400, 576) gives a 576 by 400 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width , height, Bitmap.Config.RGB_565);
        // Forces the view to the given size at the origin so it draws at that size even if it has
        // not been laid out on screen.
        view.layout(0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable =view.getBackground();
        // A new RGB_565 bitmap has no alpha and starts as zeros, which show as black, so without a
        // background the canvas is filled white first.
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        this.printBmp(bitmap);
    }

    public void printText(String text, boolean bold, boolean doubleWide, boolean doubleHigh){
        PrintTxtTask printTxtTask = new PrintTxtTask();
        // The three flags are autoboxed into the Object varargs and cast back to Boolean in the
        // task, so the argument order must match doInBackground.
        printTxtTask.execute(this.printerID, this.address, text, bold, doubleWide, doubleHigh);
    }

    /**
     * Expects the arguments as profile name, address, bitmap, in that order. It returns the closed
     * LinePrinter on success and null on failure.
     */
    public class PrintBMPTask extends AsyncTask<Object, Integer, LinePrinter>
    {
        /**
         * Log messages chosen by onProgressUpdate for each progress code.
         */
        private static final String PROGRESS_NONE_MSG = "Unknown progress message\n";
        private static final String PROGRESS_STARTDOC_MSG = "Start printing document\n";
        private static final String PROGRESS_ENDDOC_MSG = "End of document\n";
        private static final String PROGRESS_COMPLETE_MSG = "Printing completed\n";
        private static final String PROGRESS_CANCEL_MSG = "Printing cancelled\n";
        private static final String PROGRESS_FINISHED_MSG = "Printer connection closed\n";

        @Override protected void onPreExecute()
        {
            LOGGER.log(Level.INFO, "Trying to connect to the printer: " + address);
        }

        protected LinePrinter doInBackground(Object... args)
        {
            String sPrinterProfile = (String) args[0];
            String mac = (String) args[1];
            Bitmap bitmap = (Bitmap) args[2];

            // insert : separators into the MAC address for the sPrinterURI string
            if (!mac.contains(":") && mac.length() == 12)
            {
                // Twelve hex digits plus five colons make 17 characters, e.g. "0011223344AA"
                // becomes "00:11:22:33:44:AA". Addresses that already contain colons, or are not
                // 12 characters long, are used as given.
                char[] macChar = new char[17];

                int idx = 0;
                for (int ii = 0; ii < 12; ii +=2)
                {
                    mac.getChars(ii, ii+2, macChar, idx);
                    idx+=2;
                    // After the sixth pair idx is 17, so the bound check stops a trailing colon
                    // from being written past the end of the array.
                    if (idx < 17) {macChar[idx++] = ':';};
                }
                mac = new String(macChar);
            }

            String sPrinterURI = "bt://" + mac;
            LOGGER.log(Level.WARNING, "sPrinterURI: " + sPrinterURI);
            LinePrinter.ExtraSettings exSettings = new LinePrinter.ExtraSettings();
            exSettings.setContext(activity);

            LinePrinter printer = null;
            // Becomes true only after the data was sent and the status check found no error code.
            boolean printed = false;

            // Create the printer object and connect to it.
            try
            {
                printer = new LinePrinter(
                        jsonCmdAttribStr,
                        sPrinterProfile,
                        sPrinterURI,
                        exSettings);

                // Makes two attempts whose LinePrinterException is caught and logged, each
                // followed by a one-second pause. Then a third attempt is made without a catch, so
                // its failure reaches the LinePrinterException handler below.
                int connectCount = 2;
                int ii = 0;
                for (; ii < connectCount;)
                {
                    // Connect to the printer.
                    try
                    {
                        LOGGER.log(Level.WARNING, "Retry to connect ...");
                        printer.connect(); // Connect to printer
                        // Leaving by break keeps ii below connectCount, which skips the final
                        // attempt.
                        break;
                    } catch (LinePrinterException ex) { LOGGER.log(Level.WARNING, ex.getMessage()); }
                    ++ii;
                    // An InterruptedException from the pause is caught by the generic Exception
                    // handler, which ends the print.
                    Thread.sleep(1000);
                }

                // Connect one last time if we haven't already connected.
                if (ii == connectCount)
                {
                    LOGGER.log(Level.WARNING, "Final retry to connect ...");
                    printer.connect(); // Connect to printer
                }


                // Print data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect; the whole image is
                // encoded into memory before sending.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                // Base64.DEFAULT inserts line breaks into the encoded text. The image is placed at
                // offset 0,0 with its own pixel width and height.
                printer.writeGraphicBase64(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                printer.newLine(1);

                // A null status skips the check. Otherwise the first entry equal to 223 or 227, in
                // array order, decides which error is raised.
                int[] status = printer.getStatus();
                if(status != null) {
                    for(int i = 0; i < status.length; ++i) {
                        if(status[i] == 223) {
                            throw new BadPrinterStateException("Paper out");
                        }

                        if(status[i] == 227) {
                            throw new BadPrinterStateException("Printer lid open");
                        }
                    }
                }
                // Reached only when connect, write and the status check all succeeded.
                printed = true;

            } catch (BadPrinterStateException bpse) {
                // Errors are logged here and not thrown; the task returns null, so the caller reads
                // the failure in PrinterConnector.printer.
                LOGGER.log(Level.WARNING, "Printer error detected: " + bpse.getMessage() + ". Please correct the error and try again.");
            } catch (LinePrinterException lpe) {
                LOGGER.log(Level.WARNING, "LinePrinterException: " + lpe.getMessage());
            } catch (Exception ex)
            {
                // Also catches a null bitmap, an interrupted pause and any other runtime failure
                // inside the try, so doInBackground never throws from here.
                if (ex.getMessage() != null) { LOGGER.log(Level.WARNING, "Unexpected exception: " + ex.getMessage()); }
                else { LOGGER.log(Level.WARNING, "Unexpected exception."); }

            } finally
            {
                // Runs on success and on every failure. If disconnect throws, close is skipped and
                // the exception is swallowed.
                try
                {
                    if (printer != null)
                    {
                        // Disconnect from the printer.
                        printer.disconnect(); // Disconnect from printer.
                        LOGGER.log(Level.WARNING, "Disconnected from: " + address);
                        printer.close();      // Close printer, i.e. release resources
                    }
                } catch (Exception ignore) { }
            }

            // The finally block has already disconnected and closed this instance, so the returned
            // reference is never a live connection. It is null if the print failed.
            return printed ? printer : null;
        }

        /**
         * Maps progress codes 1, 4, 8, 6 and 7 to their messages and logs any other code as
         * unknown.
         */
        @Override protected void onProgressUpdate(Integer... iProgress)
        {
            switch (iProgress[0])
            {
                case 1:
                    LOGGER.log(Level.INFO, PROGRESS_STARTDOC_MSG);
                    break;

                case 4:
                    LOGGER.log(Level.INFO, PROGRESS_ENDDOC_MSG);
                    break;

                case 8:
                    LOGGER.log(Level.INFO, PROGRESS_COMPLETE_MSG);
                    break;

                case 6:
                    LOGGER.log(Level.INFO, PROGRESS_CANCEL_MSG);
                    break;

                case 7:
                    LOGGER.log(Level.INFO, PROGRESS_FINISHED_MSG);
                    break;

                default:
                    LOGGER.log(Level.INFO, PROGRESS_NONE_MSG);
                    break;
            }
        }

        /**
         * Runs on the UI thread, so PrinterConnector.printer ends up holding the closed instance
         * from the last task to finish, or null if that print failed.
         */
        @Override protected void onPostExecute(LinePrinter printer)
        {
            // Store a reference to the printer object.
            PrinterConnector.this.printer = printer;
        }
    }

    /**
     * Same connect, check and close flow as PrintBMPTask. The arguments are profile, address,
     * text, bold, double-wide and double-high, and the profile comes from printerID.
     */
    public class PrintTxtTask extends AsyncTask<Object, Integer, LinePrinter>
    {
        private static final String PROGRESS_NONE_MSG = "Unknown progress message\n";
        private static final String PROGRESS_STARTDOC_MSG = "Start printing document\n";
        private static final String PROGRESS_ENDDOC_MSG = "End of document\n";
        private static final String PROGRESS_COMPLETE_MSG = "Printing completed\n";
        private static final String PROGRESS_CANCEL_MSG = "Printing cancelled\n";
        private static final String PROGRESS_FINISHED_MSG = "Printer connection closed\n";

        @Override protected void onPreExecute()
        {
            LOGGER.log(Level.INFO, "Trying to connect to the printer: " + address);
        }

        protected LinePrinter doInBackground(Object... args)
        {
            String sPrinterProfile = (String) args[0];
            String mac = (String) args[1];
            String text = (String) args[2];
            // The style flags are unboxed when passed to the setters; printText always supplies
            // non-null values, since it boxes primitives.
            Boolean bold = (Boolean) args[3];
            Boolean doubleWide = (Boolean) args[4];
            Boolean doubleHigh = (Boolean) args[5];

            // Logs the full text being printed together with the address.
            LOGGER.log(Level.WARNING, "Args to print text: " + mac + ", " + text);

            // insert : separators into the MAC address for the sPrinterURI string
            if (!mac.contains(":") && mac.length() == 12)
            {
                // Same conversion as in PrintBMPTask: a bare 12-digit address gets a colon after
                // every pair except the last.
                char[] macChar = new char[17];

                int idx = 0;
                for (int ii = 0; ii < 12; ii +=2)
                {
                    mac.getChars(ii, ii+2, macChar, idx);
                    idx+=2;
                    if (idx < 17) {macChar[idx++] = ':';};
                }
                mac = new String(macChar);
            }

            String sPrinterURI = "bt://" + mac;
            LOGGER.log(Level.WARNING, "sPrinterURI: " + sPrinterURI);
            LinePrinter.ExtraSettings exSettings = new LinePrinter.ExtraSettings();
            exSettings.setContext(activity);

            LinePrinter printer = null;
            boolean printed = false;

            // Create the printer object and connect to it.
            try
            {
                printer = new LinePrinter(
                        jsonCmdAttribStr,
                        sPrinterProfile,
                        sPrinterURI,
                        exSettings);

                // Two caught connection attempts one second apart, then a final uncaught one whose
                // exception goes to the LinePrinterException handler.
                int connectCount = 2;
                int ii = 0;
                for (; ii < connectCount;)
                {
                    // Connect to the printer.
                    try
                    {
                        LOGGER.log(Level.WARNING, "Retry to connect ...");
                        printer.connect(); // Connect to printer
                        break;
                    } catch (LinePrinterException ex) { LOGGER.log(Level.WARNING, ex.getMessage()); }
                    ++ii;
                    Thread.sleep(1000);
                }

                // Connect one last time if we haven't already connected.
                if (ii == connectCount)
                {
                    LOGGER.log(Level.WARNING, "Final retry to connect ...");
                    printer.connect(); // Connect to printer
                }


                // Print data
                printer.setBold(bold);
                printer.setDoubleWide(doubleWide);
                printer.setDoubleHigh(doubleHigh);
                // The text is written after the three style setters, so those styles apply to it;
                // newLine(1) then ends the line.
                printer.write(text);
                printer.newLine(1);

                // Checked only after the text is sent; a match is logged and the task returns null.
                int[] status = printer.getStatus();
                if(status != null) {
                    for(int i = 0; i < status.length; ++i) {
                        if(status[i] == 223) {
                            throw new BadPrinterStateException("Paper out");
                        }

                        if(status[i] == 227) {
                            throw new BadPrinterStateException("Printer lid open");
                        }
                    }
                }
                // Set only when no status entry matched 223 or 227.
                printed = true;

            } catch (BadPrinterStateException bpse) {
                LOGGER.log(Level.WARNING, "Printer error detected: " + bpse.getMessage() + ". Please correct the error and try again.");
            } catch (LinePrinterException lpe) {
                LOGGER.log(Level.WARNING, "LinePrinterException: " + lpe.getMessage());
            } catch (Exception ex)
            {
                // Covers an interrupted pause and any runtime error during connect or write; the
                // result stays null.
                if (ex.getMessage() != null) { LOGGER.log(Level.WARNING, "Unexpected exception: " + ex.getMessage()); }
                else { LOGGER.log(Level.WARNING, "Unexpected exception."); }

            } finally
            {
                // Disconnect and close run whatever the outcome; any exception from them is
                // ignored.
                try
                {
                    if (printer != null)
                    {
                        // Disconnect from the printer.
                        printer.disconnect(); // Disconnect from printer.
                        LOGGER.log(Level.WARNING, "Disconnected from: " + address);
                        printer.close();      // Close printer, i.e. release resources
                    }
                } catch (Exception ignore) { }
            }

            // Like the bitmap task, the returned instance is already closed, or null when printing
            // failed.
            return printed ? printer : null;
        }

        @Override protected void onProgressUpdate(Integer... iProgress)
        {
            switch (iProgress[0])
            {
                case 1:
                    LOGGER.log(Level.INFO, PROGRESS_STARTDOC_MSG);
                    break;

                case 4:
                    LOGGER.log(Level.INFO, PROGRESS_ENDDOC_MSG);
                    break;

                case 8:
                    LOGGER.log(Level.INFO, PROGRESS_COMPLETE_MSG);
                    break;

                case 6:
                    LOGGER.log(Level.INFO, PROGRESS_CANCEL_MSG);
                    break;

                case 7:
                    LOGGER.log(Level.INFO, PROGRESS_FINISHED_MSG);
                    break;

                default:
                    LOGGER.log(Level.INFO, PROGRESS_NONE_MSG);
                    break;
            }
        }

        /**
         * Runs on the UI thread. The last task to finish, text or bitmap, decides what the shared
         * printer field holds.
         */
        @Override protected void onPostExecute(LinePrinter printer)
        {
            // Store a reference to the printer object.
            PrinterConnector.this.printer = printer;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to a PrinterConnector. It is thrown
     * inside the tasks only to route the paper-out and lid-open codes to their own handler.
     */
    public class BadPrinterStateException extends Exception {
        static final long serialVersionUID = 1L;

        public BadPrinterStateException(String msg) {
            super(msg);
        }
    }
}
