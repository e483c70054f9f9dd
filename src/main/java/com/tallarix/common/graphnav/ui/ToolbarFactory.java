/*
 * Replaceable factory for the glass toolbar: setFactory swaps the static default that getFactory
 * returns, and the default builds a FloatingDialogToolbar initialised with the given GridGlass.
 */
package com.tallarix.common.graphnav.ui;

public class ToolbarFactory
{
  private static ToolbarFactory defaultFactory = new ToolbarFactory();
  public static ToolbarFactory getFactory()
  {
    return defaultFactory;
  }
  public static void setFactory(ToolbarFactory factory)
  {
    defaultFactory = factory;
  }
  public ToolbarFactory()
  {
  }

  public IGlassToolbar createToolbar(GridGlass glass)
  {
    IGlassToolbar tb = new FloatingDialogToolbar();
    tb.init(glass);
    return tb;
  }
}
