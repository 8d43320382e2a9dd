/*
 * MIDlet entry point that keeps itself in a static field so the paint window can end the app, and
 * launches that window only on the first startApp call.
 */
package zalbetix;

import javax.microedition.midlet.MIDlet;

import unnamed.AppLauncher;

public class PaintMIDlet extends MIDlet 
{

  public static PaintMIDlet instance;
  
  private boolean started;
  
  public PaintMIDlet()
  {
    instance = this;
  }
  
  protected void destroyApp( boolean unconditional ) 
  {
  }

  protected void pauseApp() 
  {
  }

  protected void startApp()
  {
    if( started ) {
      return;
    }
    started = true;
    try {
      // Loading both classes first makes a missing SWT class fail here, inside the catch.
      Class.forName("unnamed.PaintWindow");
      Class.forName("org.eclipse.ercp.swt.mobile.MobileShell");        
      AppLauncher.launch();
    } catch( Throwable t ) {
      t.printStackTrace();
    }
  }

}
