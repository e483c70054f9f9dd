/*
 * Keeps a process-wide static list of named toolbar categories, each with an optional overlay
 * icon. Names stay unique: registration skips a category whose name is already present, lookups
 * match the exact name, and registering a name with a null URL removes it instead.
 */
package com.tallarix.common.graphnav.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class is used for registering toolbar categories.
 * 
 */
public class ToolbarCategories {

  /**
   * Shared by all callers and kept in registration order.
   */
  private static List<Category> categories = new ArrayList<ToolbarCategories.Category>();
  
  public static boolean categoryExist(String categoryName)
  {
    if(getCategory(categoryName)!=null) 
      return true;
    
    return false;
  }
  
  public static Category getCategory(String categoryName)
  {
    if(categoryName==null) return null;
    
    return categories.stream().filter(category -> categoryName.equals(category.name)).findAny().orElse(null);
  }
  
  public static List<Category> registerCategory(Category category)
  {
    if(category!=null && !categoryExist(category.name))
      categories.add(category);
    
    return categories;
  }
  
  public static Category registerCategory(String categoryName,URL url)
  {
    if(categoryName==null) return null;
    if(url==null) 
    {
      removeCategory(categoryName);
      return null;
    }
    
    // Category is an inner, non-static class, so a throwaway outer instance is needed to construct
    // it. If the name is already registered, this new object is still returned but the list keeps
    // the earlier one.
    Category c = new ToolbarCategories().new Category(categoryName,url);
    registerCategory(c);
    
    return c;
  }
  
  private static void removeCategory(String categoryName)
  {
    Category obj = getCategory(categoryName);
    if(obj!=null)
    {
      categories.remove(obj);
    }
  }
  
  public class Category {
    private String name;
    private Icon overlayIcon;
    
    
    /**
     * Private, so outside code can build categories only from an Icon; a null URL leaves the icon
     * null.
     */
    private Category(String name, URL overlayImageUrl) {
      this.name = name;
      if(overlayImageUrl!=null)
        this.overlayIcon = new ImageIcon(overlayImageUrl);
    }
    
    public Category(String name, Icon overlayImageIcon) {
      this.name = name;
      this.overlayIcon = overlayImageIcon;
    }
    
    /**
     * @return the name
     */
    public String getName() {
      return name;
    }
    
    /**
     * @return the overlayIcon
     */
    public Icon getOverlayIcon() {
      return overlayIcon;
    }
    
    
    @Override
    public String toString() {
      return name;
    }
    
    
    
  }
}
