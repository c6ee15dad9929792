/*
 * Stand-in for the printer SDK's exception (the SDK and the Bluetooth line printer are not to be
 * had here): what the stand-in LinePrinter throws when a profile is missing or no printer answers.
 */
package com.honeywell.mobility.print;

public class LinePrinterException extends Exception {
    static final long serialVersionUID = 1L;

    public LinePrinterException(String msg) {
        super(msg);
    }
}
