import com.tallarix.common.graphnav.ui.GridGlass;
import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.lnf.UISetup;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Example host for editing a panel. It opens a .grid file in a GridPanel in a frame, as
 * GNLauncher does, and does the host's part of editing: it installs the edit glass on the frame's
 * root pane and offers the panel's edit actions, and Save, on a tool bar of its own, in a small
 * window below the panel's (the glass covers the whole of the panel's window).
 */
public class EditPanel {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			try {
				UISetup.loadSwingUI();
				File file = new File(args[0]);
				GridPanel panel = new GridPanel(file);
				JToolBar bar = new JToolBar();
				for (String action : new String[] {"undo", "redo", "cut", "copy", "paste", "refresh"}) {
					JButton button = new JButton(action);
					button.setFocusable(false);
					button.addActionListener(e -> panel.runEditAction(action));
					bar.add(button);
				}
				JButton save = new JButton("save");
				save.setFocusable(false);
				save.addActionListener(e -> {
					try {
						panel.saveToFile(file);
						panel.markClean();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
				bar.add(save);
				JFrame frame = new JFrame(file.getName());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(panel);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				JDialog host = new JDialog(frame, "Host");
				host.getContentPane().add(bar);
				host.pack();
				host.setLocation(frame.getX(), frame.getY() + frame.getHeight());
				host.setVisible(true);
				GridGlass.installGlass(frame.getRootPane());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
}
