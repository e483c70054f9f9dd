package com.tallarix.common.graphnav.ui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Holds an image of a component for drag and drop, together with the
 * mouse offset and any generated XML.
 */
public class ComponentImage
{
	private Component component;
	private BufferedImage componentImage;
	private Point mouseOffset = null;
	private Element generatedXML = null;

	/**
	 * @param comp The component to take the image of
	 * @param mouseOffset The offset of the mouse relative to the component
	 */
	public ComponentImage(Component comp, Point mouseOffset)
	{
		component = comp;
		this.mouseOffset = mouseOffset;
		createImage(comp);
	}

	protected void createImage(Component comp)
	{
		// A zero width or height is skipped because BufferedImage rejects a zero size. The image
		// then stays null, and getComponentImage retries on each call.
		if (comp.getWidth() != 0 && comp.getHeight() != 0)
		{
			BufferedImage img = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2d = img.createGraphics();
			// paintAll also paints the child components into the image.
			comp.paintAll(g2d);
			g2d.dispose();
			componentImage = img;
		}
	}

	public BufferedImage getComponentImage()
	{
		if (componentImage == null)
		{
			createImage(getComponent());
		}
		return componentImage;
	}

	public Point getMouseOffset()
	{
		return mouseOffset;
	}

	public Component getComponent()
	{
		return component;
	}

	public void setMouseOffset(Point mouseOffset)
	{
		this.mouseOffset = mouseOffset;
	}

	public Element getGeneratedXML()
	{
		return generatedXML;
	}

	public void setGeneratedXML(Element generatedXML)
	{
		this.generatedXML = generatedXML;
	}

	public void setComponent(Component component)
	{
		if(component != null && this.component != null && mouseOffset != null)
		{
			// Moves the offset into the new component's coordinates so the grab point stays in
			// place. For example, with the old component at (10,10) and the new one at (0,0) in
			// the same parent, an offset of (5,5) becomes (15,15).
			mouseOffset = SwingUtilities.convertPoint(this.component, mouseOffset, component);
		}
		this.component = component;
	}
}
