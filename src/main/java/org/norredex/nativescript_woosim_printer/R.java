package org.norredex.nativescript_woosim_printer;

public final class R {
  private R() {}
}
