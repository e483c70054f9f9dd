package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/** Registry to hold the task editors available.
 *
 */
public class TaskEditorRegistry
{
  /**
   * Created lazily on first use, under mutex. The first caller also registers the built-in
   * editors.
   */
  private static TaskEditorRegistry single = null;
  private static Object mutex = new Object();
  
  /** Gets the default registry.
   * 
   * @return the default registry.
   */
  public static TaskEditorRegistry getDefault()
  {
    synchronized(mutex)
    {
      if(single == null)
      {
        single = new TaskEditorRegistry(new DefaultOGScriptEditor());
        single.registerTaskEditor(new PauseTaskEditor());
        single.registerTaskEditor(new RossTalkEditor());
        single.registerTaskEditor(new CambotCommandEditor());
        single.registerTaskEditor(new VDCPEditor());
        single.registerTaskEditor(new PBusEditor());
        single.registerTaskEditor(new TimerControlScriptEditor());
      }
    }
    return single;
  }
  
  
  private ITaskEditorProvider defaultProvider = null;
  
  /**
   * Keyed by type ID in insertion order, which sets the button order. Re-registering an ID
   * replaces the provider but keeps its first position.
   */
  private Map<String, ITaskEditorProvider> map = new LinkedHashMap<>();
  
  /** Creates a TaskEditorRegistry.
   * 
   * @param defaultProvider the provider used when no type is given or found; it is registered as well.
   */
  public TaskEditorRegistry(ITaskEditorProvider defaultProvider)
  {
    registerTaskEditor(defaultProvider);
    this.defaultProvider = defaultProvider;
  }

  /** Registers a task editor with the registry.
   * 
   * @param provider the provider to add to the registry.
   */
  public void registerTaskEditor(ITaskEditorProvider provider)
  {
    // Null providers are ignored.
    if(provider != null)
      map.put(provider.getTypeID(), provider);
  }
  
  /** Gets the type of task editors available, given the context.
   * 
   * @param context the context to get the editors for.
   * @return the type of task editors available, given the context.
   */
  public ITaskEditorProvider[] getTaskTypeEditors(IStyledElementContext context)
  {
    Collection<ITaskEditorProvider> providers = new LinkedList<>();
    for(ITaskEditorProvider provider : map.values())
    {
      if(provider.isAvailable(context))
      {
        providers.add(provider);
      }
    }
    // Returns a new array each call, which is empty when nothing is available.
    return providers.toArray(new ITaskEditorProvider[providers.size()]);
  }
  
  /** Gets the default editor.
   * 
   * @return the default editor.
   */
  public ITaskEditorProvider getDefaultEditor()
  {
    return defaultProvider;
  }
  
  /** Gets a description of the script.
   * 
   * Each provider can support returning a description for a given script type, or none. If none is
   * returned, the default provider's description is used.
   * 
   * @param type the type of editor.
   * @param context the control's context.
   * @param script the script to retrieve a description from.
   * @param eventProperties the properties to associate with the script.
   * @return a description of the script.
   */
  public String getDescription(String type, IStyledElementContext context, String script,  
      CommandComboOption[] eventProperties)
  {
    // A null type, an unknown type, or a provider returning a null description all fall back to
    // the default provider.
    if(type == null)
    {
      // Default to the default type if none supplied.
      return defaultProvider.getDescription(context, script, eventProperties);
    }
    else
    {
      ITaskEditorProvider provider = map.get(type);
      if(provider != null)
      {
        String description = provider.getDescription(context, script, eventProperties);
        if(description != null)
          return description;
      }
    }
    return defaultProvider.getDescription(context, script, eventProperties);
  }

}
