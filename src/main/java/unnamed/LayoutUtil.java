/*
 * Helpers that set size or grab options on a control's layout data, reusing existing data of the
 * right kind so its other settings are kept.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Control;

public class LayoutUtil {

  /**
   * Layout data of any other type is replaced by a fresh RowData; passing SWT.DEFAULT as the width
   * leaves the control at its preferred width.
   */
  public static void setRowSize( int widthHint, int heightHint, Control control ) {
    Object layoutData = control.getLayoutData();
    RowData result;
    if( layoutData == null ) {
      result = new RowData();
    } else if( !( layoutData instanceof RowData ) ) {
      result = new RowData();
    } else {
      result = ( RowData )layoutData;
    }
    result.width = widthHint;
    result.height = heightHint;
    control.setLayoutData( result );
  }

  public static void setGridGrab( boolean grabHorizontal, boolean grabVertical, Control control ) {
    Object layoutData = control.getLayoutData();
    GridData result;
    if( layoutData == null ) {
      result = new GridData();
    } else if( !( layoutData instanceof GridData ) ) {
      result = new GridData();
    } else {
      result = ( GridData )layoutData;
    }
    // A false flag leaves that direction as it was, so these calls can only turn grabbing on,
    // never off.
    if( grabHorizontal ) {
      result.grabExcessHorizontalSpace = true;
      result.horizontalAlignment = SWT.FILL;
    }
    if( grabVertical ) {
      result.grabExcessVerticalSpace = true;
      result.verticalAlignment = SWT.FILL;
    }
    control.setLayoutData( result );
  }

}
