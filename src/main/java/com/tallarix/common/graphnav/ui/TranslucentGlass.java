/*
 * Transparent glass-pane panel that paints an optional overlay colour over its area except for a
 * set of clear rectangles. setClearAreas turns the clear areas into the complementary filled
 * rectangles, setBounds recomputes them on every move or resize, and paintComponent fills them.
 * checkAndDispatch lets mouse events caught by the glass reach scroll bars, tabbed panes and
 * split-pane dividers beneath it.
 */
package com.tallarix.common.graphnav.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class TranslucentGlass extends JPanel
{
  private static final long serialVersionUID = -4247209150735080074L;

  /**
   * Only these three component kinds receive the event, converted into their own coordinates; any
   * other component is left untouched.
   */
  protected void checkAndDispatch(Component foundComp, MouseEvent e)
  {
    // Now dispatch glass clicks to those components that need trigger
    // individual events irrespective of the glass or other
    // parents/ancestors.
    if ((foundComp instanceof JScrollBar) || (foundComp instanceof JTabbedPane)
        || (foundComp instanceof BasicSplitPaneDivider))
    {
      foundComp.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, foundComp));
      repaint();
    }
  }

  public TranslucentGlass(JRootPane rootPane) {
    this.root = rootPane;
    setOpaque(false);
  }


  private Color overlayColor;

  public Color getOverlayColor()
  {
    return overlayColor;
  }

  public void setOverlayColor(Color overlayColour)
  {
    this.overlayColor = overlayColour;
    repaint();
  }

  /**
   * filledRectangles stays null until setClearAreas runs; only clearRectangles starts as an empty
   * array.
   */
  private Rectangle[] filledRectangles, clearRectangles = new Rectangle[0];

  protected Rectangle[] getClearAreas()
  {
    return clearRectangles;
  }

  public void setClearAreas(Rectangle[] clearAreas)
  {
    clearRectangles = clearAreas;
    if (clearAreas == null)
    {
      clearRectangles = new Rectangle[0];
    }
    // Starts from the panel's bounds and subtracts each clear area in turn: a rectangle that
    // misses the area is kept whole, one it touches is replaced by its leftover pieces, and one
    // fully covered drops out. Example: bounds 0,0,100,100 minus clear area 0,0,50,100 leaves
    // 50,0,50,100.
    Collection<Rectangle> retRects = new LinkedList<Rectangle>();
    retRects.add(getBounds());
    if (clearAreas != null)
    {
      for (Rectangle bounds : clearAreas)
      {
        Collection<Rectangle> tmpRects = new LinkedList<Rectangle>();
        for (Rectangle rect : retRects)
        {
          if (rect.intersects(bounds))
          {
            Rectangle[] leftRects = SwingUtilities.computeDifference(rect, bounds);
            for (Rectangle remainder : leftRects)
            {
              tmpRects.add(remainder);
            }
          }
          else
          {
            tmpRects.add(rect);
          }
        }
        retRects = tmpRects;
      }
    }
    filledRectangles = retRects.toArray(new Rectangle[retRects.size()]);
    repaint();
  }

  @Override
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    // Filled rectangles depend on the bounds, so they are rebuilt from the stored clear areas on
    // every bounds change.
    setClearAreas(clearRectangles);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if ((getWidth() > 0) && (getHeight() > 0))
    {

      if (root.getContentPane() instanceof JComponent)
      {
        // Forces the root's content pane opaque whenever it is not.
        if (!(root.getContentPane().isOpaque()))
        {
          ((JComponent) root.getContentPane()).setOpaque(true);
        }
      }
      Color overlay = getOverlayColor();

      // Without an overlay colour nothing is painted beyond the transparent panel.
      if (overlay != null)
      {
        Rectangle[] filledRectangles = this.filledRectangles;

        // Before any clear areas are set, the overlay covers the whole panel.
        if (filledRectangles == null)
        {
          filledRectangles = new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
        }
        if (filledRectangles != null)
        {

          g.setColor(overlay);
          for (Rectangle rect : filledRectangles)
          {
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
          }
        }
      }
    }
  }

  public Container getContentPane()
  {
    return getRoot().getContentPane();
  }
  /**
   * Set in the constructor and replaceable through setRoot; paintComponent and getContentPane
   * dereference it.
   */
  private JRootPane root;

  public JRootPane getRoot()
  {
    return root;
  }

  public void setRoot(JRootPane root)
  {
    this.root = root;
  }
}
