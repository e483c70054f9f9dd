/*
 * Provides a lazily built singleton that combines many tag editor providers behind the same
 * ITagEditorProvider interface. getDefault creates it under a static lock and registers the
 * built-in providers in a fixed order. canEdit succeeds if any registered provider accepts the
 * element. addAttributesToEditor first runs a basic GeneralTagEditor and then runs every accepting
 * provider in reverse registration order, OR-ing their results. The instance methods synchronize
 * on the registry, so registering or unregistering a provider waits for any dispatch in progress.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * 
 * Default registry that houses a list of ITagEditorProvider classes
 */
public class DefaultTagEditorRegistry implements ITagEditorProvider {
	/**
	 * A static lock that guards creation of the singleton, separate from the instance monitor used
	 * by the synchronized methods.
	 */
	private static Object mutex = new Object();
	private static DefaultTagEditorRegistry single;
	
	public static DefaultTagEditorRegistry getDefault() {
		synchronized (mutex) {
			if (single == null) {
				single = new DefaultTagEditorRegistry();
				single.registerEditorProvider(new StyleAttributeEditor());
				single.registerEditorProvider(new KeepAliveTagEditor());
				single.registerEditorProvider(new GeneralContainerEditor());
				single.registerEditorProvider(new AbsChildTagEditorProvider());
				single.registerEditorProvider(new InsertIntoTableEditor());
				single.registerEditorProvider(new TableContainerEditor());
				single.registerEditorProvider(new TabContainerEditor());
				single.registerEditorProvider(new SimpleGridContainerEditor());
				single.registerEditorProvider(new FlowContainerEditor());
				single.registerEditorProvider(new BorderLayoutContainerEditor());
				single.registerEditorProvider(new BorderLayoutChildEditor());
				single.registerEditorProvider(new ContextEditor());
				single.registerEditorProvider(new TimerTagEditor());
				single.registerEditorProvider(new TaskContainingTagEditor());
				single.registerEditorProvider(new LabelTagEditor());
				single.registerEditorProvider(new HelpTagEditor());
				single.registerEditorProvider(new WizardTagEditor());
				single.registerEditorProvider(new WizardChildTagEditor());
				single.registerEditorProvider(new BrowserTagEditor());
				single.registerEditorProvider(new ButtonTagEditor());
				single.registerEditorProvider(new AbsContainerTagEditorProvider());
				single.registerEditorProvider(new DrawerTagEditorProvider());
				single.registerEditorProvider(new DrawerChildTagEditorProvider());
				single.registerEditorProvider(new LookupEditor());
				single.registerEditorProvider(new ListenerTagEditor());
				single.registerEditorProvider(new OGScriptTagEditor());
				single.registerEditorProvider(new ColorTagEditor());
				// The labels, attribute IDs and style classes line up by index across the three
				// arrays; the Thickness class is CLASS_INT followed by ":1:100".
				single.registerEditorProvider(new GeneralTagEditor("lines", "com.tallarix.common.oglml.lines", 
						new String[] { "Diagonal Lines", "Start Arrow", "End Arrow", "Thickness", "Percent-based Points (Scaling)" }, 
						new String[] { "diagonals", "startarrow", "endarrow", "thickness", "percent" },
						new String[] { IAttributeDescriptor.CLASS_BOOLEAN, IAttributeDescriptor.CLASS_BOOLEAN, IAttributeDescriptor.CLASS_BOOLEAN, 
							new StringBuilder(IAttributeDescriptor.CLASS_INT).append(":").append("1").append(":").append("100").toString(),
							IAttributeDescriptor.CLASS_BOOLEAN }, 
						GeneralTagEditor.TextContentType.None));
				single.registerEditorProvider(new ConfigTagEditor());
			}
		}
		return single;
	}

	/**
	 * The set keeps providers in insertion order, and adding one that is already present has no
	 * effect and keeps its original position.
	 */
	private Collection<ITagEditorProvider> tagEditorExtenders = new LinkedHashSet<ITagEditorProvider>();
	/** A basic default editor for any old tag */
	private GeneralTagEditor basic = new GeneralTagEditor();
	
	
	/**
	 * Callers other than getDefault can add providers at any time; each one is consulted in
	 * canEdit and addAttributesToEditor from then on.
	 */
	public synchronized void registerEditorProvider(ITagEditorProvider serializer) {
		tagEditorExtenders.add(serializer);
	}
	
	public synchronized void unregisterEditorProvider(ITagEditorProvider serializer) {
		tagEditorExtenders.remove(serializer);
	}

	@Override
	public synchronized boolean canEdit(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		// Stops at the first provider that accepts the element.
		for (ITagEditorProvider helper : tagEditorExtenders) {
			if (helper.canEdit(editor, target, event)) return true;
		}
		return false;
	}
	
	@Override
	public synchronized boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		boolean ret = false;
		// The basic editor runs first, before any registered provider.
		if (basic.canEdit(editor, target, event)) {
			basic.addAttributesToEditor(editor, target, event);
		}
		
		// Providers are applied in reverse registration order.
		Object[] editorArray = tagEditorExtenders.toArray();
		for (int i = editorArray.length - 1; i >= 0; i--) {
			ITagEditorProvider helper = (ITagEditorProvider)editorArray[i];
			if (helper.canEdit(editor, target, event))
				ret = helper.addAttributesToEditor(editor, target, event) || ret;
		}
		return ret;
	}
}
