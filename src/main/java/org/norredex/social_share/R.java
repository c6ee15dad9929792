package org.norredex.social_share;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int provider_paths = 0x7f150007;
  }
}
