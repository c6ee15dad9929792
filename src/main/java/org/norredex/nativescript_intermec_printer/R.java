package org.norredex.nativescript_intermec_printer;

public final class R {
  private R() {}
}
