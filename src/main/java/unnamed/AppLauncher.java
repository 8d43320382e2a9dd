/*
 * Starts the paint window, whose constructor spawns the SWT thread and returns at once.
 */
package unnamed;

public class AppLauncher {

  public static void launch() {
    PaintWindow.open();
  }

}
