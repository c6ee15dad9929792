package org.norredex.nativescript_searchable_select;

public final class R {
  private R() {}
}
