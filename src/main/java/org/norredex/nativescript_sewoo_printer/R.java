package org.norredex.nativescript_sewoo_printer;

public final class R {
  private R() {}
}
