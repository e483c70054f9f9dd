package com.tallarix.common.graphnav.launch;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.lnf.UISetup;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Programmatically start up the OGLML Document Viewer. If you pass a file
 * into it, it will attempt to load that, otherwise display a FileChooser
 * window.
 */
public class GNLauncher {
	/**
	 * OGLML file to display
	 */
	private File file;
	/**
	 * Prepare for startup
	 * @param file File to display, or null to show a file chooser
	 */
	public GNLauncher(String file) {
		// A null path leaves file unset, so show() opens the chooser instead.
		if (file != null) {
			this.file = new File(file);
		}
	}
	
	/**
	 * Whether this viewer has packed
	 */
	private boolean packed = false;
	/**
	 * Show the grid for the file, asking the user for a file first if none was given.
	 */
	public void show() {
		packed = false;
		// Reset if someone is trying to reload it
		
		JFrame frame = null;
		// The placeholder frame is shown before the chooser so the dialog has a visible parent. It
		// is reused for the grid afterwards, and closing it exits the JVM.
		if (file == null) {
			// Show a basic file dialog
			frame = new JFrame("");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(new Dimension(800, 600));
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			frame.toFront();
			
			JFileChooser chooser = new JFileChooser();
			ExtendedFileNameExtensionFilter filter = new ExtendedFileNameExtensionFilter(
					"CustomPanel Files", "grid");
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.addChoosableFileFilter(filter);

			chooser.setFileFilter(filter);
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				file = chooser.getSelectedFile();
			}
		}
		// Cancelling the chooser leaves file null; the empty placeholder frame stays open.
		if (file == null) {
			return;
		}
		
		try {
			if (frame == null) {
				frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
			String fileName = file.getName();
			int dotIndex = fileName.lastIndexOf('.');
			// The title is the name up to its last dot. "show.grid" gives "show", "a.b.grid" gives
			// "a.b", and ".grid" gives an empty title. A name without a dot is used whole.
			frame.setTitle(dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName);
			// Start the frame connection manager through reflection
			Class<?> clazz = Class.forName("com.tallarix.gear.dashlight.DashboardSettings",  true, this.getClass().getClassLoader());
			Method method = clazz.getMethod("getFrameConnectionManager");
    		Object result = method.invoke(null);
    		method = result.getClass().getMethod("startup");
    		method.invoke(result);
    		
			GridPanel gridPanel = new GridPanel(file);
			final JFrame normalFrame = frame;
			final JFrame fullScreenFrame = new JFrame();

			fullScreenFrame.setVisible(false);
			fullScreenFrame.setResizable(false);
			fullScreenFrame.setUndecorated(true);
			fullScreenFrame.setAlwaysOnTop(true);
			
	        // Set 'on escape' callback for full screen handling,
	        //   intercepted at the system event queue
	        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
	                @Override
	                protected void dispatchEvent(AWTEvent event) {
	                        super.dispatchEvent(event);
	                        if (event instanceof KeyEvent && ((KeyEvent)event).getKeyCode() == KeyEvent.VK_ESCAPE) {
	                        	normalFrame.setExtendedState(Frame.NORMAL);
	                            fullScreenFrame.getContentPane().removeAll();
	                        	// A component has one parent, so this add also detaches the panel
	                        	// from the full-screen frame.
	                        	normalFrame.getContentPane().add(gridPanel);
	                            fullScreenFrame.setVisible(false);
	                            normalFrame.toFront();
	                            normalFrame.validate();
	                            normalFrame.repaint();
	                        }
	                }
	        });
	        
	        // A maximized state is never kept. The normal frame is restored and the panel moves
	        // into the undecorated, always-on-top frame, sized to the screen the normal frame is
	        // on. Escape reverses this.
	        frame.addWindowStateListener(new WindowAdapter() {
	                @Override
	                public void windowStateChanged(WindowEvent e) {

	                    //if the source maximizes
	                    if(e.getNewState() == Frame.MAXIMIZED_BOTH) {
	                        fullScreenFrame.setVisible(true);                                     
	                        //deactivate the resizing frame
	                        normalFrame.setExtendedState(Frame.NORMAL);
	                        normalFrame.getContentPane().remove(gridPanel);
	                        fullScreenFrame.getContentPane().removeAll();
	                        fullScreenFrame.getContentPane().add(gridPanel);
	                        fullScreenFrame.setBounds(normalFrame.getGraphicsConfiguration().getBounds());                              
	                        fullScreenFrame.toFront();
	                        fullScreenFrame.validate();
	                        fullScreenFrame.repaint();
	                    }
	                }
	            });
	        
			
			frame.getContentPane().add(gridPanel);
			if (!packed) {
				frame.pack();
				packed = true;
			}
			frame.setVisible(true);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Programmatically show the viewer passing the file to view as the first argument
	 * @param args first argument is path to OGLML file. If you do not pass this, a
	 * file viewer will appear that you can use to browse to the file
	 */
	public static void main(final String[] args) {
		final String filePath = (args.length > 0 ? args[0] : null);

		// The UI is built on the event dispatch thread. If the look and feel cannot be loaded, the
		// error is printed and the viewer opens with the default look.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					UISetup.loadSwingUI();
				} catch (UnsupportedLookAndFeelException ex) {
					ex.printStackTrace();
				}
				GNLauncher launcher = new GNLauncher(filePath);
				launcher.show();
			}
		});
	}
}
