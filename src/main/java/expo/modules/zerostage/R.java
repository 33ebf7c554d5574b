package expo.modules.zerostage;

public final class R {
  private R() {}

  public static final class drawable {
    public static int zero_stage_mark = 2131231485;

    private drawable() {}
  }
}
