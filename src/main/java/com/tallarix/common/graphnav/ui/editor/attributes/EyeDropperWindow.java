/*
 * Shows a small always-on-top window that follows the pointer, a 32x32 preview of the screen color
 * under it, and reports that color through ICallback. show() builds both windows and starts a 10
 * ms Swing Timer. Each tick moves the windows to the pointer, samples the pixel with a Robot and
 * repaints the preview. In continuous mode each tick also fires the callback. Pressing the mouse
 * on the 2x2 click window calls hide() and then fires the callback once. The constructor marks the
 * dropper disabled off Windows or when screen scales differ.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EyeDropperWindow
{
	private static final Logger logger = LoggerFactory.getLogger( EyeDropperWindow.class );
	
	private ICallback callback;
	private Timer windowTimer;
	private JWindow window;
	private JWindow previewWindow;
	private JPanel preview;
	private Robot robot;
	/**
	 * When true, every timer tick passes the sampled color to the callback, not only the final
	 * click.
	 */
	private boolean continuous;
	/**
	 * Set once by the constructor; display changes made afterwards are not picked up.
	 */
	private boolean disableEyeDropper = false;
	
	public EyeDropperWindow() {
	    setEyeDropperDisabled();
	}
	
	public void show( ICallback callback, boolean continuous ) {
		// Any live timer or window means a session is already open, so a second call does nothing
		// until hide() has cleared all three fields.
		if ( window != null || windowTimer != null || previewWindow != null ) {
			return;
		}
		
		try {
			this.robot = new Robot();
		}
		catch( AWTException e ) {
		    logger.error( "Error creating robot", e );
		}
		
		this.callback = callback;
		this.continuous = continuous;
		
		// The windows and the preview panel must exist before the timer starts, because
		// revalidateWindow dereferences all of them.
		setupWindows();
		startTimer();
	}
	
	public void hide() {
		// The timer is stopped before the windows are disposed, so no later tick can move them.
		if ( windowTimer != null ) {
			this.windowTimer.stop();
			this.windowTimer = null;
		}
		
		disposeWindows();
	}
	
	private void setupWindows() {
		window = createWindow( this::applyEyeDrop );
		previewWindow = createPreviewWindow();
		
		// Places the windows and samples once right away instead of waiting for the first timer
		// tick.
		revalidateWindow();
	}
	
	private JWindow createWindow( Runnable runnable ) {
		JWindow win = new JWindow();
		JPanel clickZone = new JPanel();
		clickZone.setBackground( new Color( 255, 0, 0 ) );
		clickZone.addMouseListener( new MouseAdapter() {
			@Override
			public void mousePressed( MouseEvent e ) {
				runnable.run();
			}
		} );
		win.setContentPane( clickZone );
		// The click zone is kept at 2x2 pixels and placed with its corner at the pointer. A press
		// then lands on it and reaches applyEyeDrop.
		win.setSize( 2, 2 );
		win.setAlwaysOnTop( true );
		win.setVisible( true );
		
		return win;
	}
	
	private JWindow createPreviewWindow() {
		JWindow win = new JWindow();
		preview = new JPanel();
		preview.setOpaque( true );
		preview.setBorder( BorderFactory.createLineBorder( Color.BLACK ) );
		win.setContentPane( preview );
		win.setSize( 32, 32 );
		win.setAlwaysOnTop( true );
		win.setVisible( true );
		
		return win;
	}
	
	/**
	 * Polls the pointer position to keep the windows under the mouse.
	 */
	private void startTimer() {
		windowTimer = new Timer( 10, e -> revalidateWindow() );
		windowTimer.start();
	}
	
	private void revalidateWindow() {
		try {
			PointerInfo info = MouseInfo.getPointerInfo();
			if ( info == null ) {
				return;
			}
			
			Point point = info.getLocation();
			
			window.setLocation( point.x, point.y );
			// The preview sits 5 pixels right of and below the pointer, away from the click zone.
			previewWindow.setLocation( point.x + 5, point.y + 5 );
			
			Color color = getPixelColorAtMouse( getAdjustedPoint() );
			preview.setBackground( color );
			
			// In continuous mode the Robot samples twice per tick, once for the preview and once
			// in doCallback.
			if ( continuous ) {
				doCallback();
			}
		}
		catch( AWTException e ) {
			logger.error( "Error revalidating window", e );
		}
	}
	
	private void disposeWindows() {
		if ( window != null ) {
			window.dispose();
		}
		
		if ( previewWindow != null ) {
			previewWindow.dispose();
		}
		
		window = null;
		previewWindow = null;
	}
	
	private void applyEyeDrop() {
		// hide() disposes the windows and stops polling before the pixel is read for the callback.
		hide();
		
		doCallback();
	}
	
	private void doCallback() {
		try {
			Color color = getPixelColorAtMouse( getAdjustedPoint() );
			callback.callback( color );
		}
		catch( AWTException e ) {
			logger.error( "Error executing callback", e );
		}
	}
	
	/**
	 * Return a Point on the screen taking any offsets and scaling into account. 
	 */
	private Point getAdjustedPoint() {
		// With no pointer information this returns null, and getPixelColorAtMouse then returns a
		// null color.
		PointerInfo info = MouseInfo.getPointerInfo();
		if ( info == null ) {
			return null;
		}
	
		Point point = info.getLocation();
		
		/**
		 * Map the pointer location to device pixels when the display is scaled.
		 */
		GraphicsDevice device = info.getDevice();
		DisplayMode mode = device.getDisplayMode();
		GraphicsConfiguration config = device.getDefaultConfiguration();
		Rectangle rect = config.getBounds();
		
		int offsetX = point.x - rect.x;
		int offsetY = point.y - rect.y;
		// The factor is device pixels per logical pixel. For example, a 3840-wide mode with
		// 1920-wide bounds at rect.x 1920 gives 2.0. A pointer at x 2500 then has offset 580,
		// which maps to 1160 + 1920 = 3080.
		double scaleFactorX = (double)mode.getWidth() / (double)rect.width;
		double scaleFactorY = (double)mode.getHeight() / (double)rect.height;
		int adjustedX = (int)( offsetX * scaleFactorX ) + rect.x;
		int adjustedY = (int)( offsetY * scaleFactorY ) + rect.y;
		
		return new Point( adjustedX, adjustedY );
	}
	
	private GraphicsDevice[] getGraphicsDevices() {
		GraphicsEnvironment graphicsEnvironment = 
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		return graphicsEnvironment.getScreenDevices();
	}
	
	private double getScreenScale( GraphicsDevice device ) {
		GraphicsConfiguration config = device.getDefaultConfiguration();
		Rectangle rect = config.getBounds();
		DisplayMode mode = device.getDisplayMode();
		double scaleX = (double)mode.getWidth() / (double)rect.width;
		double scaleY = (double)mode.getHeight() / (double)rect.height;
		// The larger of the two axis ratios stands for the device's scale.
		return Math.max( scaleX, scaleY );
	}
	
	private boolean isPrimaryScreen( GraphicsDevice device ) {
		GraphicsEnvironment environment = 
				GraphicsEnvironment.getLocalGraphicsEnvironment();
		return device.equals( environment.getDefaultScreenDevice() );
	}
	
	private void setEyeDropperDisabled() {
	    //the eye dropper is only enabled on Windows
	    if ( !Platform.isWindows() ) {
	        disableEyeDropper = true;
	        return;
	    }
	    
	    /**
	     * First grab the primary screen scale
	     */
	    double primaryScreenScale = 0;
	    // First pass: find the default screen device and keep its scale; the value stays 0 if none
	    // matches.
	    GraphicsDevice[] devices = getGraphicsDevices();
        for ( GraphicsDevice device : devices ) {
            double screenScale = getScreenScale( device );
            if ( isPrimaryScreen( device ) ) {
                primaryScreenScale = screenScale;
                break;
            }
        }
	    
        for ( GraphicsDevice device : devices ) {
            double screenScale = getScreenScale( device );
            // Any secondary screen whose scale differs disables the dropper; for example, a
            // primary at 1.5 with a secondary at 1.0.
            if ( !isPrimaryScreen( device ) && screenScale != primaryScreenScale ) {
                disableEyeDropper = true;
                break;
            }
        }
	}
	
	public boolean isEyeDropperDisabled() {
	    return disableEyeDropper;
	}
	
	private Color getPixelColorAtMouse( Point point ) throws AWTException {
		if ( robot == null ) {
			robot = new Robot();
		}
		
		// Samples one pixel up and to the left of the point, outside the 2x2 click window that
		// sits at the pointer.
		return point != null ? robot.getPixelColor( point.x - 1, point.y - 1 ) : null;
	}
	
	public interface ICallback {
		void callback( Color color );
	}
}
