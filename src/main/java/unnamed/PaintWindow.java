/*
 * Runs a small paint screen on its own SWT thread: the constructor starts a thread whose run()
 * builds the shell, toolbar and canvas, then pumps events until exit() sets exitRequested. Every
 * listener callback arrives on that thread through readAndDispatch. Mouse handlers write pixels
 * into imageData through drawAt and ask for a redraw, and paintControl turns imageData into a
 * temporary Image and draws it. The image is only created on the first paint, and drawing before
 * that is ignored.
 */
package unnamed;

import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.ercp.swt.mobile.MobileShell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import zalbetix.PaintMIDlet;

public class PaintWindow
  implements Runnable, MouseListener, MouseMoveListener, PaintListener, SelectionListener
{

  private Display display;
  private MobileShell shell;
  private Composite mainComposite;
  private Command exitCommand;
  private boolean drawing;
  private boolean exitRequested;

  private Composite toolbar;
  private Canvas canvas;
  private int canvasWidth;
  private int canvasHeight;

  // only checked to know whether the image has been set up yet
  private int[][] pixels;

  private Button clearButton;

  private Button fillButton;
  private Button colorButton;
  /**
   * -1 sets every bit, so under defaultPalette's masks red, green and blue are all at full value;
   * the Color button swaps it with 0, which has none of each.
   */
  private int currentColor = -1;
  private ImageData imageData;
  private int pressX;
  private int pressY;
  private int releaseX;
  private int releaseY;

  private int lastDrawX;

  private int lastDrawY;

  private Button sizeButton;
  private int brushSize;
  private int imageSize;

  /**
   * Direct palette for 32-bit pixels; each mask picks the byte of a pixel value that holds red,
   * green and blue in turn.
   */
  private static PaletteData defaultPalette
    = new PaletteData( 0xff00, 0xff0000, 0xff000000 );
  private static PaletteData indexedPalette;
  
  public PaintWindow()
  {
    // Display and every widget are created and used on this new thread, not the caller's, and the
    // constructor returns before the window exists.
    new Thread( this, "Main SWT Thread" ).start();
  }

  public static void open() {
    new PaintWindow();
  }

  public void widgetSelected( SelectionEvent e ) {
    if( e.widget == exitCommand ) {
      exit();
    } else if( e.widget == clearButton ) {
      // The new imageData keeps the same square size, but all of its pixel data is zero.
      imageData = new ImageData( imageSize, imageSize, 32, defaultPalette );
      redrawCanvas();
    } else if( e.widget == fillButton ) {
      // Walks the whole imageSize by imageSize square; before the first paint imageSize is 0, so
      // nothing is set.
      for( int y = 0; y < imageSize; y++ ) {
        for( int x = 0; x < imageSize; x++ ) {
          imageData.setPixel( y, x, currentColor );
        }
      }
      redrawCanvas();
    } else if( e.widget == sizeButton ) {
      if( brushSize == 0 ) {
        brushSize = 1;
      } else {
        brushSize = 0;
      }
    } else if( e.widget == colorButton ) {
      if( currentColor == 0 ) {
        currentColor = -1;
      } else {
        currentColor = 0;
      }
    }
  }

  public void run() {
    display = new Display();
    Color white = display.getSystemColor( SWT.COLOR_WHITE );
    Color black = display.getSystemColor( SWT.COLOR_BLACK );
    indexedPalette = new PaletteData( new RGB[] { white.getRGB(), black.getRGB() } );
    shell = new MobileShell( display, SWT.NONE, 2 );
    shell.setText( "SWT Paint" );
    shell.setLayout( new FillLayout() );
    mainComposite = new Composite( shell, SWT.NONE );
    mainComposite.setLayout( new GridLayout() );
    exitCommand = new Command( shell, 7, 1 );
    exitCommand.setText( "Exit" );
    exitCommand.addSelectionListener( this );
    buildUi();
    shell.open();
    
    // readAndDispatch returns false when no event is waiting, so sleep blocks until the next event
    // or until the wake() call in exit(); without that wake the loop could stay asleep after
    // exitRequested is set.
    while( !exitRequested ) {
      if ( !display.readAndDispatch() ) {
        display.sleep();
      }
    }
    display.dispose();
  }

  /**
   * The toolbar grabs only horizontal space while the canvas grabs both, so the GridLayout gives
   * the canvas all the height left under the row of 32-pixel-high buttons.
   */
  private void buildUi() {
    toolbar = new Composite( mainComposite, SWT.NONE );
    LayoutUtil.setGridGrab( true, false, toolbar );
    toolbar.setLayout( new RowLayout() );
    int heightHint = 32;
    clearButton = new Button( toolbar, SWT.NONE );
    clearButton.setText( "Clear" );
    clearButton.addSelectionListener( this );
    LayoutUtil.setRowSize( SWT.DEFAULT, heightHint, clearButton );
    fillButton = new Button( toolbar, SWT.NONE );
    fillButton.setText( "Fill" );
    fillButton.addSelectionListener( this );
    LayoutUtil.setRowSize( SWT.DEFAULT, heightHint, fillButton );
    colorButton = new Button( toolbar, SWT.NONE );
    colorButton.setText( "Color" );
    colorButton.addSelectionListener( this );
    LayoutUtil.setRowSize( SWT.DEFAULT, heightHint, colorButton );
    sizeButton = new Button( toolbar, SWT.NONE );
    sizeButton.setText( "Size" );
    sizeButton.addSelectionListener( this );
    LayoutUtil.setRowSize( SWT.DEFAULT, heightHint, sizeButton );
    canvas = new Canvas( mainComposite, SWT.NONE );
    canvas.addPaintListener( this );
    canvas.addMouseListener( this );
    canvas.addMouseMoveListener( this );
    LayoutUtil.setGridGrab( true, true, canvas );
  }

  public void paintControl( PaintEvent e )
  {
    // canvasWidth stays 0 until the first paint, when the canvas has its laid-out size. The image
    // is a square of the larger side, e.g. a 240x300 canvas gives imageSize 300, so it covers the
    // canvas both ways.
    if( canvasWidth == 0 ) {
      canvasWidth = canvas.getSize().x;
      canvasHeight = canvas.getSize().y;
      imageSize = Math.max( canvasWidth, canvasHeight );
      pixels = new int[ imageSize ][ imageSize ];
      imageData = new ImageData( imageSize, imageSize, 32, defaultPalette );
    }
    GC gc = e.gc;
    gc.setBackground( display.getSystemColor( SWT.COLOR_WHITE ) );
    gc.fillRectangle(0, 0, canvasWidth, canvasHeight);
    gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
    // A fresh Image is built from imageData on each paint so pixel edits show, and it is disposed
    // at once because it holds a native resource.
    Image image = new Image( display, imageData );
    gc.drawImage( image, 0, 0 );
    image.dispose();
  }

  public void mouseDoubleClick( MouseEvent e ) {
  }

  /**
   * A press starts a stroke: drawing stays true until mouseUp, so mouseMove only paints while the
   * button is held.
   */
  public void mouseDown( MouseEvent e ) {
    releaseX = -1;
    releaseY = -1;
    lastDrawX = -1;
    lastDrawY = -1;
    drawing = true;
    pressX = e.x;
    pressY = e.y;
    drawAt( e.x, e.y );
    redrawCanvas();
  }

  public void mouseUp( MouseEvent e ) {
    releaseX = e.x;
    releaseY = e.y;
    drawing = false;
    drawAt( e.x, e.y );
    redrawCanvas();
  }

  private void redrawCanvas() {
    canvas.redraw();
  }

  /**
   * Each move sets only the dot at the event position; points between two events are not joined.
   */
  public void mouseMove( MouseEvent e ) {
    if( drawing ) {
      drawAt( e.x, e.y );
      redrawCanvas();
    }
  }

  /**
   * Sets one pixel, or up to four at size 1, in imageData without redrawing, so callers redraw
   * afterwards. For example, at size 1 on (0,5) only (0,4) is added besides (0,5), because the
   * pixels to the left fall outside the image.
   */
  private void drawAt( int x, int y ) {
    if( pixels == null ) {
      return;
    }
    // Coordinates outside the image are skipped when a drag leaves the canvas on any side.
    if( x >= 0 && y >= 0 && x < imageSize && y < imageSize ) {
      // Size 1 adds the pixels left, above and up-left, making a 2x2 dot; those that would fall
      // outside the image are skipped.
      if( brushSize >= 1 ) {
        if( x > 0 ) {
          imageData.setPixel( x - 1, y, currentColor );
        }
        if( y > 0 ) {
          imageData.setPixel( x, y - 1, currentColor );
        }
        if( x > 0 && y > 0 ) {
          imageData.setPixel( x - 1, y - 1, currentColor );
        }
      }
      imageData.setPixel( x, y, currentColor );
      lastDrawX = x;
      lastDrawY = y;
    }
  }

  public void widgetDefaultSelected( SelectionEvent e ) {
  }

  /**
   * Runs on the SWT thread from the Exit command; after wake the loop ends and disposes the
   * display, while notifyDestroyed tells the MIDlet runtime that the app has ended.
   */
  private void exit() {
    exitRequested = true;
    display.wake();
    PaintMIDlet.instance.notifyDestroyed();
  }

}
