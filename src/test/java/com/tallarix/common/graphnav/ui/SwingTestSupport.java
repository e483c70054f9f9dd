package com.tallarix.common.graphnav.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.w3c.dom.Element;

/** Helpers the Swing tests share: the EDT, component and window lookup, dialogs answered by a timer, files. */
public final class SwingTestSupport {
	private SwingTestSupport() {
	}

	/** Runs call on the EDT and returns its value, rethrowing what it throws. */
	public static <T> T edt(Callable<T> call) throws Exception {
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw (Exception)result[1];
		}
		@SuppressWarnings("unchecked")
		T t = (T)result[0];
		return t;
	}

	/** Lets queued EDT work run: waits for the EDT to come round passes times. */
	public static void flush(int passes) throws Exception {
		for (int i = 0; i < passes; i++) {
			SwingUtilities.invokeAndWait(() -> {});
		}
	}

	/** The first component of type under c (c included, a JMenu's items too) that test accepts, or null. */
	public static <T> T find(Component c, Class<T> type, Predicate<? super T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) {
			return type.cast(c);
		}
		Component[] kids = c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c instanceof Container ? ((Container)c).getComponents() : new Component[0];
		for (Component k : kids) {
			T found = find(k, type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first button under c whose text is text, or null. */
	public static AbstractButton button(Component c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The title of a frame or dialog, "" for other windows. */
	public static String title(Window w) {
		return w instanceof Frame ? ((Frame)w).getTitle() : w instanceof Dialog ? ((Dialog)w).getTitle() : "";
	}

	/** The showing window whose title title accepts, waited for up to 5 s from the test thread; null if none shows. */
	public static Window window(Predicate<String> title) throws Exception {
		for (int i = 0; i < 100; i++) {
			Window found = edt(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && title.test(title(w))) {
						return w;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Runs r on the EDT while a timer hands each showing dialog whose title title accepts to answer; returns their titles. */
	public static List<String> answering(Runnable r, Predicate<String> title, Consumer<Window> answer) throws Exception {
		List<String> titles = new ArrayList<>();
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.test(((JDialog)w).getTitle())) {
					titles.add(((JDialog)w).getTitle());
					answer.accept(w);
				}
			}
		});
		timer.start();
		try {
			SwingUtilities.invokeAndWait(r);
		} finally {
			timer.stop();
		}
		return titles;
	}

	/** Writes xml to the file name in dir and returns the file. */
	public static File write(Path dir, String name, String xml) throws Exception {
		return Files.writeString(dir.resolve(name), xml).toFile();
	}

	/** Lays the tree under c out as validate would in a showing window. */
	public static void layout(Component c) {
		if (c instanceof Container) {
			((Container)c).doLayout();
			for (Component k : ((Container)c).getComponents()) {
				layout(k);
			}
		}
	}

	/** The left,top,width,height attributes of e. */
	public static String box(Element e) {
		return e.getAttribute("left") + "," + e.getAttribute("top") + "," + e.getAttribute("width") + "," + e.getAttribute("height");
	}
}
