package com.tallarix.common.oglml.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The component of a wizard element: its pages, direct children shown one at a time, with an
 * optional row of page titles above and a bar with the page message, progress and Back/Next below.
 */
public class RossWizard extends JPanel {
	private static final long serialVersionUID = 1L;
	private final List<Component> pages = new ArrayList<Component>();
	private final List<String[]> texts = new ArrayList<String[]>();
	private final JLabel titles = new JLabel(), message = new JLabel();
	private final JProgressBar progress = new JProgressBar();
	private final JButton back = new JButton("< Back"), next = new JButton("Next >");
	private int current;

	public RossWizard(boolean tabsVisible, boolean progressVisible) {
		super(new BorderLayout());
		JPanel bar = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		progress.setVisible(progressVisible);
		titles.setVisible(tabsVisible);
		buttons.add(progress);
		buttons.add(back);
		buttons.add(next);
		bar.add(message, BorderLayout.CENTER);
		bar.add(buttons, BorderLayout.EAST);
		add(titles, BorderLayout.NORTH);
		add(bar, BorderLayout.SOUTH);
		back.addActionListener(e -> showPage(current - 1));
		next.addActionListener(e -> showPage(current + 1));
	}

	/** Adds a page with its title and message (either may be null). */
	public void addPage(Component page, String title, String msg) {
		pages.add(page);
		texts.add(new String[] {title == null ? "Page " + pages.size() : title, msg == null ? "" : msg});
		add(page, BorderLayout.CENTER);
		showPage(pages.size() == 1 ? 0 : current);
	}

	/** Shows page i, hiding the others. */
	public void showPage(int i) {
		current = i;
		StringBuilder t = new StringBuilder("<html>");
		for (int p = 0; p < pages.size(); p++) {
			pages.get(p).setVisible(p == i);
			String s = texts.get(p)[0].replaceAll("</?html>", "");
			t.append(p > 0 ? " &gt; " : "").append(p == i ? "<b>" + s + "</b>" : s);
		}
		((BorderLayout)getLayout()).addLayoutComponent(pages.get(i), BorderLayout.CENTER);
		titles.setText(t.append("</html>").toString());
		message.setText(texts.get(i)[1]);
		back.setEnabled(i > 0);
		next.setEnabled(i < pages.size() - 1);
		progress.setMaximum(pages.size());
		progress.setValue(i + 1);
		revalidate();
		repaint();
	}
}
