package com.tallarix.common.graphnav.debugger;

import com.tallarix.common.graphnav.ui.AbstractOGScriptEditor;
import com.tallarix.common.graphnav.ui.editor.IChildWindow;
import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.task.OGScriptAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.tools.debugger.Main;
import org.mozilla.javascript.tools.debugger.treetable.JTreeTable;

/**
 * Runs the script in a Rhino debugger window. Settings are held in one static instance, so the
 * running flag and saved frame geometry are shared by every instance.
 */
public class DebugOGScript extends OGScriptAction<Component>
implements IChildWindow {
	/**
	 * This is the OGScript debugger that provides a place to debug an OGScript
	 * that is about to be executed.
	 * 
	 * Note this class extends the currently active script so that it can
	 * leverage that context when it is executed in the new Rhino context that
	 * it creates.
	 */
	public static DebuggerSettings dbgSettings;

	public Main dbg;

	/** The context this run entered, exited once the script returns; null while none was entered. */
	private Context jsCtx;

	/**
	 * Used to control the padding of the tree cells used by the debugger to
	 * ensure there is sufficient space between the lines of data elements
	 */
	private static int TREE_CELL_PADDING = 6;

	public DebugOGScript(IStyledElementContext<Component> seContext, AbstractOGScriptEditor comp,
			OGScript script) {
		super(seContext, comp, script);
		this.dbg = new Main("ogScript Debugger");
		if (dbgSettings == null) {
			dbgSettings = new DebuggerSettings();
		}
	}

	public Object run() {
		try {
			launchScriptInDebugger();
		} catch (Exception ex) {
			Object scriptBody = scriptObj.getScript(this.oglmlContext);
			log.debug("OGScript exception in " + scriptBody, ex);
			IOGScriptUtils utils = (IOGScriptUtils) this.oglmlContext.getAttribute("OGScriptUtils");
			if (utils != null) {
				/*
				 * log the error and the stack trace (watch because finally
				 * block will exit context)
				 */
				StringBuffer sb = new StringBuffer();
				sb.append(String.format("OGScript exception in script named >>>%s<<< with content\n", scriptObj.getScriptName())).append(scriptBody);
				sb.append("\n\n");
				sb.append("EXCEPTION MESSAGE:\n").append(ex.getClass().getName()).append(": ").append(ex.getMessage());
				for (StackTraceElement st : ex.getStackTrace()) {
					sb.append(String.format("\n    at %s", st));
				}
				sb.append("\n--------------------------------------------------------------------------------");
				utils.debug(sb.toString());
			}
		} finally {
			// Exits only the context this run entered: a refused or declined run enters none and may
			// run on the event thread inside a paused debugger whose context is current.
			if (jsCtx != null)
				Context.exit();
		}
		return null;
	}

	protected int showDisclaimer() {
		StringBuffer sb = new StringBuffer();
		sb.append("A debugger will be launched in a new window.  You will be able to switch between the Debugger and the\n");
		sb.append("Editor.  However, modifications to the script in the editor will not be reflected in the debugger.  In\n");
		sb.append("order to debug the code, you must step through the code within the debugger window that will be launched.\n");
		sb.append("\nNOTE: The debugger will be terminated once the element in the selection tree is changed.\n");
		sb.append("\nDo you want to continue?");

		return JOptionPane.showConfirmDialog(this.component, sb.toString(),
				"Attention", JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Matches by class-name suffix. If nothing matches, no background changes.
	 */
	protected void searchForClassAndForceBackgroundColor(Component component) {
		if (component.getClass().getName().endsWith("FileHeader")) {
			component.setBackground(Color.WHITE);
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents())
				searchForClassAndForceBackgroundColor(child);
		}
	}

	protected void searchForClassAndForceCellPadding(Component component) {
		// Matched by simple name and then cast. The search does not descend into a match.
		if (component.getClass().getSimpleName().equals("MyTreeTable")) {
			JTreeTable treeTable = (JTreeTable) component;

			/*
			 * NOTE: This solution is not ideal.  The proper solution would
			 * cause the paddingRatio to be applied to the font size of each
			 * row in the tree and the padding to be applied above and below
			 * each row (regardless of the row's font size).
			 * The current needs are satisfied with the forced setting of
			 * a padded row height based on the default font size.
			 */
			// determine the row height
			int rowHeight = treeTable.getFont().getSize() + (2 * TREE_CELL_PADDING);

			// set the tree cell padding to the appropriate calculated value
			treeTable.setRowHeight(rowHeight);
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents())
				searchForClassAndForceCellPadding(child);
		}
	}

	/**
	 * Runs on every move or resize, so the styling below is reapplied each time along with the
	 * saved geometry.
	 */
	protected void saveDebuggerSettings() {
		// force the background color of the file headers to white
		searchForClassAndForceBackgroundColor(dbg.getDebugFrame());

		// force the scaling of the rows
		searchForClassAndForceCellPadding(dbg.getDebugFrame());
		
		// save the frame's bounds
		dbgSettings.setFrameBounds(dbg.getDebugFrame().getBounds());

		// save the frame's location
		dbgSettings.setLocation(dbg.getDebugFrame().getLocation());
	}
	private void launchScriptInDebugger() throws IOException {
		if (dbgSettings.isRunning()) {
			// debugger already running... no duplicate instances are allowed
			StringBuffer sb = new StringBuffer();
			sb.append("The Debugger is already running.  Only a single debugger instance can run at \n");
			sb.append("a given time.  Please close the existing debugger instance before rerunning");
			JOptionPane.showMessageDialog(this.component, sb.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);		
      return;
		}

		// show the disclaimer regarding the debugger
		if (showDisclaimer() != JOptionPane.YES_OPTION)
			return;
		
		// create the debugger
		ContextFactory cf = new ContextFactory();
		JFrame dbgFrame = dbg.getDebugFrame();
		dbgFrame.setIconImage(UIUtils.getDefautlIcon().getImage());
		// The task editors are modal dialogs; the debugger must stay usable while one is open.
		dbgFrame.setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		// Attached before the context is entered so that the debugger observes contexts created by
		// this factory.
		dbg.attachTo(cf);

		/*
		 * Create the js context that will be used during the script run.
		 */
		jsCtx = cf.enterContext();

		/*
		 * Set up the scope if it has not been captured yet.
		 */
		if (scope == null) {
			setupScope();
		}
		
		// pause during the entry of the script
		dbg.setBreakOnEnter(true);
		
		/*
		 * Set the scope for the debugger.
		 */
		dbg.setScope(scope);
		
		// Saves on every move or resize, so the next launch reopens with the same geometry.
		final ComponentListener resizeListener = new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent ce) {
				saveDebuggerSettings();
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				saveDebuggerSettings();
			}
			
			@Override
			public void componentShown(ComponentEvent e) {
				// ignored event
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				// ignored event
			}
		};
		dbgFrame.addComponentListener(resizeListener);

		// apply the previously saved debugger bounds if they exist; 
		//    otherwise, force the debugger to consume a large % of the
		//    current screen by default
		Rectangle dbgSettingsBounds = dbgSettings.getFrameBounds();
		// On the first launch the frame takes 87.5% of the screen, e.g. 1920x1080 gives 1680x945.
		// The size is then saved so later launches reuse it.
		if (dbgSettingsBounds == null) {
			final float screen_ratio = .875f;
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int screenWidth = (int) (screenSize.getWidth() * screen_ratio);
			int screenHeight = (int) (screenSize.getHeight() * screen_ratio);
			dbg.setSize(screenWidth, screenHeight);
			saveDebuggerSettings();
		} else {
			dbgFrame.setBounds(dbgSettingsBounds);
		}

		// apply the previously saved debugger location if they exist
		Point dbgSettingsLocation = dbgSettings.getLocation();
		// Applied after the bounds; the saved location overrides the position stored in those
		// bounds.
		if (dbgSettingsLocation != null) {
			dbgFrame.setLocation(dbgSettingsLocation);
		}

		final IChildWindow childWindow = this;
		addChildFrameToOwner(childWindow);
		
		// Guarded by the running flag, so repeated exit calls do nothing. Clearing the flag lets
		// the next debugger launch. The context is left to run(), which exits it once the script
		// returns.
		dbg.setExitAction(new Runnable() {
			public void run() {
				if (dbgSettings.isRunning()) {
					dbgSettings.setRunning(false);
					removeChildFrameFromOwner(childWindow);
					if (dbg != null) {
						dbg.detach();
						dbg.dispose();
					}
				}
			}
		});
		dbg.setVisible(true);
		// Set only after the frame is shown, so a refused or declined launch leaves the flag
		// false.
		dbgSettings.setRunning(true);
		
		/*
		 * Load the file that needs to run within the debugger
		 */
		loadScriptInDebugger(jsCtx);
	}

	private boolean addChildFrameToOwner(IChildWindow childWindow) {
		return doChildWindowParentAction(childWindow,
				IChildWindowParent.Actions.ADD_CHILD_WINDOW);
	}

	private boolean removeChildFrameFromOwner(IChildWindow childWindow) {
		return doChildWindowParentAction(childWindow,
				IChildWindowParent.Actions.REMOVE_CHILD_WINDOW);
	}

	/**
	 * Returns false when there is no editor or child-window parent.
	 */
	private boolean doChildWindowParentAction(IChildWindow childWindow, 
			IChildWindowParent.Actions action) {
		AbstractOGScriptEditor editor = (AbstractOGScriptEditor) this.component;
		boolean result = false;
		if (editor != null) {
			IChildWindowParent parent = editor.getChildWindowParent();
			if (parent != null) {
				switch (action) {
				case ADD_CHILD_WINDOW:
					result = parent.addChildWindow(childWindow);
					break;
				case REMOVE_CHILD_WINDOW:
					result = parent.removeChildWindow(childWindow);
					break;
				default:
					break;
				}
			}
		}
		return result;
	}
	
	public void loadScriptInDebugger(Context jsCtx) throws IOException {
	    Object scriptO = scriptObj.getScript(this.oglmlContext);
	    String script = null;
	    if (scriptO != null)
	    	script = scriptO.toString();
	    try (Reader in = new StringReader(script)) {
		  // The frame title is used as the source name, and line numbering starts at 1.
		  jsCtx.evaluateReader(scope, in, dbg.getDebugFrame().getTitle(), 1, null);
	    }
	  }

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void close() {
		if (dbg != null) {
			JFrame gui = dbg.getDebugFrame();
			// Dispatches WINDOW_CLOSING so the frame's normal close handling runs instead of being
			// bypassed.
			gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
		}
	}

	@Override
	public void toFront() {
		if (dbg != null) {
			JFrame gui = dbg.getDebugFrame();
			gui.toFront();
		}
	}

	@Override
	public void requestFocus() {
		if (dbg != null) {
			JFrame gui = dbg.getDebugFrame();
			gui.requestFocus();
		}
	}
}
