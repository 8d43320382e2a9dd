package org.eclipse.ercp.swt.mobile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for eSWT's mobile extension, on desktop SWT: a top-level shell of the display that
 * opens at the size of a phone's screen. The mode is not used on a desktop.
 */
public class MobileShell extends Shell {

  public MobileShell( Display display, int style, int mode ) {
    // The desktop trim is added so that the window shows its title.
    super( display, style | SWT.SHELL_TRIM );
    setSize( 240, 320 );
  }

  protected void checkSubclass() {
  }

}
