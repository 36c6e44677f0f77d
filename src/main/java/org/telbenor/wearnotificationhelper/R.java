package org.telbenor.wearnotificationhelper;

public final class R {

  private R() {
    // Prevents instantiation.
  }

  public static final class array {
    
    private array() {
      // Prevents instantiation
    }

    public static int android_wear_capabilities = 2130837504;
  }


  public static final class drawable {

    private drawable() {
      // Prevents instantiation.
    }

    public static int wearnotificationhelper_512x512_new = 2131099754;
    public static int wearnotificationhelper_48x48_new = 2131099753;
    public static int splash_screen = 2131099752;
  }

  public static final class style {

    private style() {
      // Prevents instantiation.
    }

    public static int Theme_App = 2131558418;
    public static int Theme_App_Starting = 2131558419;
  }

 public static final class color {

    private color() {
      // Prevents instantiation.
    }

    public static int black = 2130968578;
    public static int purple_200 = 2130968601;
    public static int purple_500 = 2130968602;
    public static int purple_700 = 2130968603;
    public static int teal_200 = 2130968605;
    public static int teal_700 = 2130968606;
    public static int white = 2130968607;
  }

  public static final class dimen {

    private dimen() {
      // Prevents instantiation.
    }

    public static int box_inset_layout_padding = 2131034112;
    public static int inner_frame_layout_padding = 2131034130;

  }

  public static final class layout {

    private layout() {
      // Prevents instantiation.
    }

    public static int permissions_disclaimer = 2131361810;
  }

  public static final class string {

    private string() {
      // Prevents instantiation.
    }

    public static int app_name = 2131492865;
    public static int hello_world = 2131492903;
  }

  public static final class id {

    private id() {
      // Prevents instantiation.
    }

    public static int okButton = 2131230806;
  }

  public static final class mipmap {

    private mipmap() {
      // Prevents instantiation.
    }

    public static int ic_launcher = 2131427328;
  }

}
