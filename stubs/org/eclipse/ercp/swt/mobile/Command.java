package org.eclipse.ercp.swt.mobile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for eSWT's mobile extension, on desktop SWT: the phone's soft key is shown as an item
 * in the menu bar of the control's shell. Choosing the item sends a selection event from the
 * command itself. The type and priority are not used on a desktop.
 */
public class Command extends Item {

  private MenuItem menuItem;

  public Command( Control control, int type, int priority ) {
    super( control, SWT.NONE );
    Shell shell = control.getShell();
    if( shell.getMenuBar() == null ) {
      shell.setMenuBar( new Menu( shell, SWT.BAR ) );
    }
    menuItem = new MenuItem( shell.getMenuBar(), SWT.PUSH );
    menuItem.addListener( SWT.Selection, e -> notifyListeners( SWT.Selection, new Event() ) );
  }

  protected void checkSubclass() {
  }

  public void setText( String text ) {
    super.setText( text );
    menuItem.setText( text );
  }

  public void addSelectionListener( SelectionListener listener ) {
    addTypedListener( listener, SWT.Selection );
  }

}
