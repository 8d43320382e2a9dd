/*
 * Drives the PaintMIDlet window end to end. startInHost launches the host headlessly, waits for
 * the SWT UI thread and its single visible shell, then caches the display, shell, toolbar and
 * canvas in static fields that every test shares. Tests act by sending synthetic selection and
 * mouse events through notify, which runs on the UI thread. They read results by printing the
 * canvas into an image and checking the red channel of chosen pixels. Pen colour and size carry
 * over between tests, so each test first sets the canvas with Clear or Fill and flips any toggle
 * back.
 */
package zalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.LayoutUtil;

/**
 * One test a job of ../shared/jobs.md, on the window that MicroEmulator opens when it starts
 * PaintMIDlet. The tests run in the order of their names, so Exit, which closes the window, is last.
 * Checks stay off the UI thread: a failed one there would end its event loop.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PaintMIDletTest {

  /**
   * Shades are red-channel values, because assertShade compares only red.
   */
  private static final int WHITE = 255;
  private static final int BLACK = 0;
  /**
   * Filled by the default handler from any thread; job1 fails if anything lands here.
   */
  private static final List<Throwable> uncaught = new ArrayList<>();
  /**
   * Set once by startInHost and read by every test.
   */
  private static Display display;
  private static Shell shell;
  private static Composite toolbar;
  private static Canvas canvas;

  /**
   * Applies to each test, so the wait for disposal in the Exit test cannot hang.
   */
  @Rule
  public Timeout timeout = Timeout.seconds( 10 );

  @BeforeClass
  public static void startInHost() throws Exception {
    // Installed before launch so that errors raised during startup are recorded too.
    Thread.setDefaultUncaughtExceptionHandler( ( thread, e ) -> uncaught.add( e ) );
    Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system",
      PaintMIDlet.class.getName() } );
    // Polls up to 200 times at 100 ms, about 20 seconds, until exactly one shell is visible.
    for( int i = 0; i < 200 && shell == null; i++ ) {
      Thread.sleep( 100 );
      List<Thread> threads = uiThreads();
      // While no UI thread exists, display is null and onUi throws a NullPointerException, which
      // the catch below absorbs.
      display = threads.isEmpty() ? null : Display.findDisplay( threads.get( 0 ) );
      try {
        shell = onUi( () -> {
          Shell[] shells = display.getShells();
          // Null keeps the loop going, both while no shell exists and while the shell is not yet
          // shown.
          return shells.length == 1 && shells[ 0 ].isVisible() ? shells[ 0 ] : null;
        } );
      } catch( RuntimeException notYet ) {
        // The display is found while it is still being made.
      }
    }
    assertNotNull( "no window opened", shell );
    // Relies on the shell's first child holding the toolbar at index 0 and the canvas at index 1.
    toolbar = onUi( () -> ( Composite )( ( Composite )shell.getChildren()[ 0 ] ).getChildren()[ 0 ] );
    canvas = onUi( () -> ( Canvas )toolbar.getParent().getChildren()[ 1 ] );
  }

  @Test
  public void job1StartOpensOneWindowWithItsControlsAndABlackCanvas() throws Exception {
    assertEquals( "SWT Paint", onUi( () -> shell.getText() ) );
    assertEquals( "Exit", onUi( () -> shell.getMenuBar().getItem( 0 ).getText() ) );
    for( String text : new String[] { "Clear", "Fill", "Color", "Size" } ) {
      assertNotNull( text, button( text ) );
    }
    assertCanvas( BLACK );
    // Pausing and then starting again must not raise errors, start a second UI thread or open a
    // second shell.
    MIDletAccess host = MIDletBridge.getMIDletAccess( PaintMIDlet.instance );
    host.pauseApp();
    host.startApp();
    // Gives any work started by the resume time to run before the checks.
    Thread.sleep( 1000 );
    assertTrue( uncaught.toString(), uncaught.isEmpty() );
    assertEquals( 1, uiThreads().size() );
    assertEquals( 1, ( int )onUi( () -> display.getShells().length ) );
  }

  @Test
  public void job2DrawSetsThePointsUnderThePenAndGoesOnOffEverySide() {
    select( "Clear" );
    Rectangle size = onUi( () -> canvas.getBounds() );
    // Points far past the right and bottom edges and at -3 must be ignored without errors; drawing
    // then resumes at 30,14.
    int[][] stroke = { { 10, 10 }, { 20, 12 }, { size.width + 500, 15 }, { 15, size.height + 500 },
      { -3, 15 }, { 15, -3 }, { 30, 14 } };
    mouse( SWT.MouseDown, 10, 10 );
    for( int[] point : stroke ) {
      mouse( SWT.MouseMove, point[ 0 ], point[ 1 ] );
    }
    // The release point is expected white, so it is painted; the move to 40,16 after it must not
    // be.
    mouse( SWT.MouseUp, size.width - 1, size.height - 1 );
    mouse( SWT.MouseMove, 40, 16 );
    ImageData pixels = canvasPixels();
    assertShade( WHITE, pixels, 10, 10, 20, 12, 30, 14, size.width - 1, size.height - 1 );
    // A one pixel pen, and none after the release
    assertShade( BLACK, pixels, 9, 9, 15, 15, 40, 16 );
  }

  @Test
  public void job3ClearTurnsTheCanvasBlack() {
    // Fill first, so a canvas that was already black cannot pass unnoticed.
    select( "Fill" );
    select( "Clear" );
    assertCanvas( BLACK );
  }

  @Test
  public void job4FillGivesTheCanvasTheCurrentColor() {
    // White here means the pen starts white. Color then Fill gives black, and the second Color
    // restores white for later tests.
    select( "Fill" );
    assertCanvas( WHITE );
    select( "Color" );
    select( "Fill" );
    select( "Color" );
    assertCanvas( BLACK );
  }

  @Test
  public void job5ColorSwitchesThePenBetweenWhiteAndBlack() {
    select( "Fill" );
    select( "Color" );
    // After Fill the canvas is white and the pen black, so the dot shows black; the inverse
    // follows after Clear.
    click( 7, 7 );
    assertShade( BLACK, canvasPixels(), 7, 7 );
    select( "Clear" );
    select( "Color" );
    click( 7, 7 );
    assertShade( WHITE, canvasPixels(), 7, 7 );
  }

  @Test
  public void job6SizeSwitchesToA2x2DotAndBackEvenAtTheEdges() {
    select( "Clear" );
    // A 2x2 dot at x,y covers x-1..x and y-1..y: clicking 10,10 whitens 9,9 to 10,10, while 0,20
    // whitens only 0,19 and 0,20, because column -1 lies off the canvas. After the second Size,
    // 30,30 stays one pixel and 29,29 stays black.
    select( "Size" );
    click( 10, 10 );
    click( 0, 20 );
    click( 20, 0 );
    select( "Size" );
    click( 30, 30 );
    ImageData pixels = canvasPixels();
    assertShade( WHITE, pixels, 9, 9, 10, 9, 9, 10, 10, 10, 0, 19, 0, 20, 19, 0, 20, 0, 30, 30 );
    assertShade( BLACK, pixels, 11, 11, 29, 29 );
  }

  @Test
  public void job8LayoutPutsTheToolbarRowOnTopAndTheCanvasBelow() {
    for( Control button : onUi( () -> toolbar.getChildren() ) ) {
      assertEquals( 32, ( ( RowData )onUi( () -> button.getLayoutData() ) ).height );
    }
    Rectangle bar = onUi( () -> toolbar.getBounds() );
    Rectangle paper = onUi( () -> canvas.getBounds() );
    Rectangle area = onUi( () -> canvas.getParent().getClientArea() );
    // The toolbar sits at the top, the canvas starts below it at the same width, and the canvas
    // nearly fills the client area.
    assertTrue( bar.y < 10 && paper.y >= bar.y + bar.height && paper.width == bar.width );
    assertTrue( paper.width > area.width - 20 && paper.y + paper.height > area.height - 10 );

    // LayoutUtil must reuse layout data of the matching type: RowData keeps exclude and gets 5x6,
    // and GridData keeps its vertical fill and gains horizontal grab. A RowData call on a GridData
    // control installs a new RowData.
    RowData row = new RowData();
    row.exclude = true;
    GridData grid = new GridData();
    grid.grabExcessVerticalSpace = true;
    grid.verticalAlignment = SWT.FILL;
    Object[] data = onUi( () -> {
      Button control = new Button( toolbar, SWT.NONE );
      control.setLayoutData( row );
      LayoutUtil.setRowSize( 5, 6, control );
      Object keptRow = control.getLayoutData();
      control.setLayoutData( grid );
      LayoutUtil.setGridGrab( true, false, control );
      Object keptGrid = control.getLayoutData();
      LayoutUtil.setRowSize( 7, 8, control );
      Object newRow = control.getLayoutData();
      // Disposed so that later lookups in the toolbar see only the real buttons.
      control.dispose();
      return new Object[] { keptRow, keptGrid, newRow };
    } );
    assertSame( row, data[ 0 ] );
    assertTrue( row.exclude && row.width == 5 && row.height == 6 );
    assertSame( grid, data[ 1 ] );
    assertTrue( grid.grabExcessHorizontalSpace && grid.horizontalAlignment == SWT.FILL );
    assertTrue( grid.grabExcessVerticalSpace && grid.verticalAlignment == SWT.FILL );
    assertEquals( 7, ( ( RowData )data[ 2 ] ).width );
  }

  @Test
  public void lastJob7ExitEndsTheLoopDisposesTheDisplayAndTellsTheHost() throws Exception {
    // The Exit item is the first item of the menu bar.
    notify( onUi( () -> shell.getMenuBar().getItem( 0 ) ), SWT.Selection, new Event() );
    while( !display.isDisposed() ) {
      Thread.sleep( 50 );
    }
    // A null context shows that the host no longer holds the MIDlet.
    assertNull( MIDletBridge.getMIDletContext( PaintMIDlet.instance ) );
  }

  /**
   * Finds the UI thread by name; job1 counts the matches to catch a second event loop.
   */
  private static List<Thread> uiThreads() {
    List<Thread> result = new ArrayList<>();
    for( Thread each : Thread.getAllStackTraces().keySet() ) {
      if( "Main SWT Thread".equals( each.getName() ) ) {
        result.add( each );
      }
    }
    return result;
  }

  @SuppressWarnings( "unchecked" )
  private static <T> T onUi( Supplier<T> task ) {
    // A one-element array carries the value out of the lambda; syncExec blocks until the task has
    // run, so the value is set when it returns.
    Object[] result = new Object[ 1 ];
    display.syncExec( () -> result[ 0 ] = task.get() );
    return ( T )result[ 0 ];
  }

  /**
   * notifyListeners calls the listeners directly, with no real input, so the checks also work in a
   * headless run.
   */
  private static void notify( Widget widget, int type, Event event ) {
    display.syncExec( () -> widget.notifyListeners( type, event ) );
  }

  /**
   * Returns null when no button has that text; each getText runs on the UI thread.
   */
  private static Button button( String text ) {
    for( Control each : onUi( () -> toolbar.getChildren() ) ) {
      if( text.equals( onUi( () -> ( ( Button )each ).getText() ) ) ) {
        return ( Button )each;
      }
    }
    return null;
  }

  private static void select( String text ) {
    notify( button( text ), SWT.Selection, new Event() );
  }

  private static void mouse( int type, int x, int y ) {
    Event event = new Event();
    event.x = x;
    event.y = y;
    // Marks the event as the first mouse button.
    event.button = 1;
    notify( canvas, type, event );
  }

  private static void click( int x, int y ) {
    mouse( SWT.MouseDown, x, y );
    mouse( SWT.MouseUp, x, y );
  }

  /** What the canvas shows: it paints itself into an image of its size. */
  private static ImageData canvasPixels() {
    // print runs the canvas's own painting into the image, independent of what is visible on
    // screen.
    return onUi( () -> {
      Rectangle size = canvas.getBounds();
      Image image = new Image( display, size.width, size.height );
      GC gc = new GC( image );
      canvas.print( gc );
      gc.dispose();
      ImageData data = image.getImageData();
      // The ImageData is a separate copy, so the image can be disposed before it is returned.
      image.dispose();
      return data;
    } );
  }

  private static void assertCanvas( int shade ) {
    ImageData pixels = canvasPixels();
    for( int y = 0; y < pixels.height; y++ ) {
      for( int x = 0; x < pixels.width; x++ ) {
        assertShade( shade, pixels, x, y );
      }
    }
  }

  /**
   * Points are flat x,y pairs; a failure names the pixel as x,y.
   */
  private static void assertShade( int shade, ImageData pixels, int... points ) {
    for( int i = 0; i < points.length; i += 2 ) {
      int x = points[ i ];
      int y = points[ i + 1 ];
      // The palette maps the pixel value to RGB for both indexed and direct images.
      assertEquals( x + "," + y, shade, pixels.palette.getRGB( pixels.getPixel( x, y ) ).red );
    }
  }

}
