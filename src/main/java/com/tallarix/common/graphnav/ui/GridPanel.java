/*
 * Hosts a Swing panel that renders an XML layout document through a styled element context and
 * factory, and manages editing on it. The document starts with a single "abs" root element. A file
 * or URL manager fills the shared DocumentManager. rebuild then tears down the old components and
 * context, creates a fresh MyElementContext, asks its factory for components and adds them either
 * directly or inside a proportion-locked AbsolutePanel. Dirty tracking, undo/redo snapshots of the
 * document root, backup files and recovery mode are tied together through the context's dirty
 * flag, the GridGlass editing overlay and the manager's handlers. Many entry points that change
 * the UI re-post themselves onto the Swing event thread.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.elementfactories.DropGridElementFactory;
import com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor;
import com.tallarix.common.graphnav.elementfactories.StyledAbsoluteSelectionAcceptor;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.AbstractGridPanelManager;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.DocumentManager;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.GridPanelManager;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.GridPanelURLManager;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.IGridPanelFileHandler;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.IGridPanelRecoveryHandler;
import com.tallarix.common.graphnav.ui.gridpanelfilemanager.IRecoveryModeListener;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.smartgpi.ILocalGPIServiceProvider;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.oglml.swing.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.swing.utils.ContextRevealHandler;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.common.util.debug.DebugReporterFactory;
import com.tallarix.swingbean.LineSegments;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;
import com.tallarix.swingbean.ui.AbsolutePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class GridPanel extends JPanel implements IReloadableContainer, IMustBeClosed, ILocalGPIServiceProvider, IUnloadable, IEditableStateProvider {
	/**
	 * Styled element context with two roles. The root context, built from a GridPanel, owns the
	 * formatter, element factory and reveal handler. Sub-contexts, built from a parent context,
	 * delegate the factory, reveal listener, root container and id registry upward, so one whole
	 * tree shares them.
	 */
	public static class MyElementContext extends AbstractSwingStyledElementContext {

		/**
		 * Owning panel for a root context; close sets it to null so later callbacks stop reaching
		 * a disposed panel. Sub-contexts leave it null.
		 */
		GridPanel panel;
		public MyElementContext(GridPanel pan) {
			super(null);
			panel = pan;
			if (pan != null) {
				// The exit manager is published here only when a panel exists; setExitManager
				// republishes it if the panel's context is already built.
				this.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ExitManager", pan.getExitManager());
			}

			// Script utilities for this tree: no current user is reported, and debug text goes to
			// the shared debug reporter.
			putAttribute(AttributeScope.SCOPE_LOCAL, "OGScriptUtils", new IOGScriptUtils() {

				public String getCurrentUser() {
					return null;
				}

				@Override
				public void debug(String debug) {
					DebugReporterFactory.getShared().getDebugMessageListener().reportMessage(debug);
				}
			});
			// The source URL is read once at construction, so a later setDocumentURL reaches
			// scripts only after the next rebuild creates a new context.
			putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", panel.getDocumentURL());
			format = ControlFormatter.createForContext(null, this);
			factory = new DropGridElementFactory();
			reveal = new ContextRevealHandler(this);
			// The dirty-data listener and OGScript setup run only in this panel-based constructor;
			// sub-contexts skip both.
			trackDirtyDataState();

			initOGScript();

		}
		
		/**
		 * Sub-contexts have no panel and so always report false.
		 */
		public boolean isEditMode() {
			if(panel == null)
				return false;
			else
				return panel.isEditMode();
		}

		private void trackDirtyDataState() {
			// track data changes on this context
			addPropertyChangeListener("dirty-data", new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					panel.updateDirtyState(false);
				}

			});
		}

		@Override
		public void onLoadsFinished(RebuildEvent evt) {
			// handle cases where context may be disposed before all loads finish
			super.onLoadsFinished(evt);
			// After close has nulled the panel, a late finish is swallowed, so a replaced context
			// does not notify the glass or the rebuild listeners.
			if (panel == null) {
				return;
			}
			panel.notifyLoadComplete(evt);
		}

		private ControlFormatter format;
		private IStyledElementFactory<Component> factory;
		private IRevealListener reveal;

		/**
		 * Sub-context constructor: only a formatter derived from the parent's is created. The
		 * factory and reveal handler stay null because the getters below delegate to the parent.
		 */
		public MyElementContext(IStyledElementContext<Component> parent) {
			super(parent);
			format = ControlFormatter.createForContext(parent.getControlFormatter(), this);
		}

		@Override
		public ControlFormatter getControlFormatter() {
			return format;
		}

		@Override
		public IStyledElementFactory<Component> getOglmlElementFactory() {
			// Walks up to the root context, so only the factory created in the panel-based
			// constructor is ever used.
			if (getParentContext() != null) {
				return getParentContext().getOglmlElementFactory();
			}
			return factory;
		}

		@Override
		public IRevealListener getRootRevealListener() {
			if (getParentContext() != null) {
				return getParentContext().getRootRevealListener();
			}
			return reveal;
		}

		@Override
		public IReloadableContainer getRootContainer() {
			// Resolves to the panel of the top context, which is null once that context has been
			// closed.
			if (getParentContext() != null) {
				return getParentContext().getRootContainer();
			}
			return panel;
		}

		public IStyledElementContext createSubContext(Element element) {
			return new MyElementContext(this);
		}

		@Override
		public Collection<Object> getElementsById(String id) {
			// Ids are registered only in the root context, so a lookup from any depth sees every
			// element in the tree, such as the "_top" component put by rebuild.
			if (getParentContext() == null) {
				return super.getElementsById(id);
			}
			return getParentContext().getElementsById(id);
		}

		@Override
		public void putElementById(String id, Object obj) {
			if (getParentContext() == null) {
				super.putElementById(id, obj);
			} else {
				getParentContext().putElementById(id, obj);
			}
		}

		@Override
		public void removeElementById(String id, Object obj) {
			if (getParentContext() == null) {
				super.removeElementById(id, obj);
			} else {
				getParentContext().removeElementById(id, obj);
			}
		}

		@Override
		public Object getAttribute(FetchScope fetchScope, String key) {
			// The root context uses the base lookup unchanged. A sub-context checks its own
			// attributes first, unless the scope is parent-only, then the parent's, unless the
			// scope is local-only. For a key set both locally and on the parent, the default scope
			// therefore returns the local value.
			if (getParentContext() == null) {
				return super.getAttribute(fetchScope, key);
			}
			if (fetchScope != FetchScope.FETCH_SCOPE_PARENT_ONLY) {
				Object obj = super.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, key);
				if (obj != null) {
					return obj;
				}
			}
			if (fetchScope != FetchScope.FETCH_SCOPE_LOCAL_ONLY) {
				return getParentContext().getAttribute(key);
			}
			return null;
		}


		@Override
		public void setDirty(boolean dirtyState) {
			super.setDirty(dirtyState);
			// Only the root context of a live panel drives undo and dirty events; setting dirty on
			// a sub-context just updates that context.
			if(panel != null && getParentContext() == null)
			{
				// A change that makes the context dirty outside a rebuild stores an undo snapshot.
				// rebuild and undo/redo set inRebuild so that restoring a snapshot does not push a
				// new one.
				if(dirtyState && !panel.inRebuild ) {
					panel.pushUndo();
				}
				panel.updateDirtyState(false);
			}
		}



		@Override
		public void close() {
			// After panel is dropped, onLoadsFinished, isEditMode and setDirty no longer touch the
			// panel.
			format.setCache(null);
			panel = null;
			super.close();

		}


		public void setEditModeState(boolean editMode) {
			// Fires PROP_EDIT_MODE only on an actual change, so repeated setGlass calls in the
			// same glass state stay silent. It dereferences panel, so it needs an open root
			// context.
			if(panel.isEditMode() != editMode) {
				panel.setEditMode(editMode);
				this.firePropertyChange(PROP_EDIT_MODE, !editMode, editMode);
			}
		}
		
	}

	private static Logger cat = LoggerFactory.getLogger(GridPanel.class);
	
	/**
	 * Follows whether the GridGlass overlay is installed; it is set through
	 * MyElementContext.setEditModeState, which setGlass calls.
	 */
	private boolean editMode = false;

	private static final long serialVersionUID = -4512520954724287415L;

	/**
	 * Window-scope attribute key under which each rebuild publishes the current DOM document to
	 * the elements in the tree.
	 */
	public static final String ATTRIB_KEY_DOCUMENT = "com.tallarix.rice.graphnav.ui.GridPanel.Document";

	public static final String PROP_GRID_GLASS = "GridGlass";
	public static final String PROP_EDIT_ACTION_STATES = "EditActionStates";
	
	public static final String PROP_EDIT_MODE = "editModeStates";

	private MyElementContext context;

	/**
	 * True while rebuild or an undo/redo restore runs; MyElementContext.setDirty reads it so that
	 * the panel's own rebuilds do not become undo snapshots.
	 */
	private boolean inRebuild = false;

	/**
	 * Container used instead of direct BorderLayout placement when the document declares a custom
	 * grid size.
	 */
	private AbsolutePanel absolute;
	/**
	 * Set as a side effect of getGridDimension from the gridaspect attribute, and read by
	 * setupCustom and rebuildAfterResize.
	 */
	private boolean useAspect;
	/**
	 * Last non-null component added by rebuild; lockProportions works on it.
	 */
	private Component topComponent = null;

	private IExitManager exitManager;

	/**
	 * Context of the embedding panel, or null for a top-level panel. It selects window tracking,
	 * the self-embedding check and the close path.
	 */
	private IStyledElementContext panelParent = null;

	/**
	 * Becomes true after the first stored undo snapshot. setGlass uses it to push the base state
	 * once, and updateBackupFile skips backups until it is set.
	 */
	private boolean baseDocumentPushed = false;
	/**
	 * Undo history of deep copies of the root element, at most 10 entries. The top always holds
	 * the state currently shown, so undo needs at least two entries.
	 */
	private Stack<Element> undoStack = new Stack<Element>();
	private Stack<Element> redoStack = new Stack<Element>();

	/**
	 * Called after every finished load, with the RebuildEvent passed as the ChangeEvent.
	 */
	private Collection<ChangeListener> rebuildListeners = new LinkedList<ChangeListener>();
	private GridGlass glass;
	private Window window = null;

	private boolean embedded = false;
	private boolean unloaded = false;

	/**
	 * Last dirty value announced through the "dirty" property; compared with isDirty to decide
	 * whether an event fires.
	 */
	private volatile boolean dirtyState = false;
	
	/**
	 * GridPanelManager for files or GridPanelURLManager for URLs; only the former provides file
	 * and recovery handlers.
	 */
	private AbstractGridPanelManager panelManager;
	private DocumentManager documentManager;

	/**
	 * Keeps GridGlass.windows ordered by activation: each activated window moves to the front.
	 */
	private WindowListener wl = new WindowAdapter() {

		@Override
		public void windowActivated(WindowEvent e) {
			GridGlass.windows.remove(e.getWindow());
			GridGlass.windows.addFirst(e.getWindow());
		}
	};

	public GridPanel() throws ParserConfigurationException {
		this((IStyledElementContext) null);
	}

	/**
	 * Builds an empty document with a single "abs" root so that rebuild works before any load. The
	 * dark AbsolutePanel is added only later, for custom grids.
	 */
	public GridPanel(IStyledElementContext panelParent) throws ParserConfigurationException{
		setOpaque(true);

		this.panelParent = panelParent;

		addHierarchyListener(new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Only top-level panels track their window; embedded panels rely on the
				// registration made by the outer panel.
				if (isDisplayable() && panelParent == null) {
					// Moving the listener when the panel is reparented keeps a single listener
					// from this panel, on its current window.
					if (window != null) {
						window.removeWindowListener(wl);
					}
					window = SwingUtilities.getWindowAncestor(GridPanel.this);
					window.addWindowListener(wl);
					// A window not yet listed goes to the front if active and to the back
					// otherwise; windows already listed keep their position.
					if (!window.isActive() && !GridGlass.windows.contains(window)) {
						GridGlass.windows.addLast(window);
					} else if (window.isActive() && !GridGlass.windows.contains(window)) {
						GridGlass.windows.addFirst(window);
					}
					// Marks the root pane as hosting a GridPanel and stores the panel under
					// "GridPanelComponent", so the panel can be reached from the root pane.
					SwingUtilities.getRootPane(GridPanel.this).putClientProperty("GridPanel", Boolean.TRUE);
					SwingUtilities.getRootPane(GridPanel.this).putClientProperty("GridPanelComponent", GridPanel.this);
				}
			}
		});

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document document = builder.newDocument();
		Element rootElement = document.createElement("abs");
		document.appendChild(rootElement);
		documentManager = new DocumentManager();
		documentManager.setDocument(document);

		absolute = new AbsolutePanel();
		absolute.setBackground(new Color(40, 40, 40));
		absolute.setOpaque(true);
		this.setLayout(new BorderLayout());
		putClientProperty("GridPanel", Boolean.TRUE);

		setFocusable(true);
		// Each rebuild creates new line segments, so their editable flag is reapplied from the
		// current glass.
		this.addRebuildListener(new ChangeListener() { // auto enable/disable editing of lines
			@Override
			public void stateChanged(ChangeEvent e) {
				updateLineSegmentEditing();
			}
		});
	}

	public GridPanel(File file) throws SAXException, IOException, ParserConfigurationException {
		this(file, null);
	}

	public GridPanel(File file, IStyledElementContext parent) throws SAXException, IOException, ParserConfigurationException {
		this(parent);
		loadFromFile(file);
	}

	public GridPanel(URL file) throws SAXException, IOException, ParserConfigurationException {
		this(file, null);
	}

	public GridPanel(URL file, IStyledElementContext parent) throws SAXException, IOException, ParserConfigurationException {
		this(parent);
		loadFromFile(file);
	}

	public GridPanel(ConnectionSettings settings) throws SAXException, IOException, ParserConfigurationException {
		this(settings, null);
	}

	/**
	 * A "file" setting takes precedence over "config-url"; with neither, the panel keeps its empty
	 * document. The panel registers itself with the parent context so that it is cleaned up with
	 * it.
	 */
	public GridPanel(ConnectionSettings settings, IStyledElementContext parent) throws SAXException, IOException, ParserConfigurationException {
		this(parent);
		final String filePath = settings.getSetting("file");
		if (filePath != null) {
			File file = new File(filePath);
			loadFromFile(file);
		} else {
			final String url = settings.getSetting("config-url");
			if (url != null) {
				loadFromFile(new URL(url));
			}
		}
		if (parent != null) {
			parent.addElementToCleanUp(this);
		}
	}

	@Override
	public GPIService getLocalGPIService() {
		// Resolves the GPI service through the current context, which is null before the first
		// rebuild and after unload or close.
		return OGScriptStatics.getLocalGPIService(context, false);
	}

	/**
	 * A File selects GridPanelManager and a URL selects GridPanelURLManager; any other type keeps
	 * whichever manager was set before.
	 */
	public void loadFromFile(Object file) {
		if (file instanceof File) {
			panelManager = new GridPanelManager(this, documentManager, (File)file);
		} else if (file instanceof URL) {
			panelManager = new GridPanelURLManager(this, documentManager);
		}
		
		panelManager.loadFromFile(file);
	}

	public IExitManager getExitManager() {
		return exitManager;
	}

	public void setExitManager(IExitManager exitManager) {
		this.exitManager = exitManager;
		if (context != null) {
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ExitManager", exitManager);
		}
	}

	public void saveToFile(File file) throws IOException, ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		
		// A URL-loaded panel first gets a file manager for the target, because getFileHandler
		// returns a handler only for GridPanelManager. Without a handler, nothing is written.
		if (panelManager instanceof GridPanelURLManager) {
			panelManager = new GridPanelManager(this, documentManager, file);
		}
		IGridPanelFileHandler fileHandler = getFileHandler();
		if (fileHandler != null) {
			fileHandler.saveToFile(file);
		}
	}

	public Object getParentObject() {
		return null;
	}

	/**
	 * Adds this panel to the close list; clearEverything skips it when closing the rest. Non-UI
	 * selection from the context is stored under "nonUIInfo", with child component selections
	 * beside it.
	 */
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
		collectionToClose.add(this);
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		if (context != null) {
			ISelectionInfo nonUIInfo = context.getNonUIPersistentSelection(collectionToClose);
			if (nonUIInfo != null) {
				info.put("nonUIInfo", nonUIInfo);
			}
		}

		SelectionInfoFactory.getDefault().persistChildInfos(this.getComponents(), info, collectionToClose);
		return info;
	}

	/**
	 * Saves the selection state, closes everything collected except this panel, and removes all
	 * children. Failures while persisting or closing are printed and skipped, so teardown always
	 * finishes. The panel is hidden with repaint ignored during removeAll. Returns the saved
	 * selection, or null if persisting failed.
	 */
	protected ISelectionInfo clearEverything() {
		Collection<IMustBeClosed> itemsToClose = new LinkedList<IMustBeClosed>();
		ISelectionInfo oldInfo = null;
		try {
			oldInfo = persistSelectionInfo(itemsToClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (IMustBeClosed toClose : itemsToClose) {
			if (toClose != null && toClose != this) {
				try {
					toClose.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		boolean wasVisible = isVisible();
		if(wasVisible) {
			setIgnoreRepaint(true);
			this.setVisible(false);
		}
		removeAll();
		topComponent = null;
		if(wasVisible) {
			this.setVisible(true);
			setIgnoreRepaint(false);
		}

		return oldInfo;
	}

	public void notifyLoadComplete(RebuildEvent event) {
		GridGlass glass = GridGlass.getGridGlass(getRootPane());
		if (glass != null) {
			glass.reloaded(event);
		}
		// Iterates a copy of the listener list, so listeners may add or remove listeners while
		// being notified.
		for (Object obj : rebuildListeners.toArray()) {
			((ChangeListener) obj).stateChanged(event);
		}
	}

	/**
	 * Determines if this GridPanel is essentially editing the same URL as an
	 * ancestor in the context's hierarchy.
	 *
	 * @return true if an ancestor is open with the same URL as this document
	 */
	protected final boolean isSelfAlreadyInHierarchy() {
		URL documentURL = documentManager.getDocumentURL();
		if (documentURL == null) {
			return false;
		}
		// Walks parent contexts upward. At a root MyElementContext it compares that panel's URL,
		// then jumps to that panel's own embedding context. Example: panel A embeds B, which
		// embeds A again; the inner A reaches B's root context, then the outer A's root context,
		// whose URL matches, so the result is true.
		IStyledElementContext ctx = panelParent;
		while (ctx != null) {
			if (ctx instanceof MyElementContext && ctx.getParentContext() == null) {
				// unhandled root element found, check for GridPanel
				if (((MyElementContext) ctx).panel != null && documentURL.equals(((MyElementContext) ctx).panel.getDocumentURL())) {
					return true;
				}
				if (((MyElementContext) ctx).panel != null) {
					ctx = ((MyElementContext) ctx).panel.panelParent;
				} else {
					ctx = null;
				}
			} else {
				ctx = ctx.getParentContext();
			}
		}
		return false;
	}

	/**
	 * Returns false when unloaded or when the embedding context is closed, and true otherwise. A
	 * panel that embeds itself shows a red error label instead of content.
	 */
	public boolean rebuild(RebuildEvent evt) throws OGLMLException {
		if (isUnloaded()) {
			return false;
		}
		if (panelParent != null) {
			if (panelParent.isClosed()) {
				return false;
			}
			if(isSelfAlreadyInHierarchy()) {
				// Content and context are torn down before the error label is shown, so nothing of
				// the document is built.
				clearEverything();
				if (context != null) {
					context.close();
				}
				JLabel error = new JLabel("<html><p style=\"text-align:center;\"><strong>Cannot embed a panel inside of itself</strong><br/>" + this.getDocumentURL() + "</p></html>");
				error.setHorizontalAlignment(JLabel.CENTER);
				error.setForeground(Color.RED);
				error.setOpaque(true);
				error.setBackground(Color.BLACK);
				add(error);
				return true;
			}

		}
		try {
		Document document = documentManager.getDocument();
		URL documentURL = documentManager.getDocumentURL();
		// Dirty state is read from the old context before it is closed, and is reapplied to the
		// new context below.
		boolean wasDirty = isDirty();
			inRebuild = true;
			ISelectionInfo selectionInfo = null;
			// Teardown and selection capture happen only while the panel sits in a root pane.
			if (getRootPane() != null) {
				selectionInfo = clearEverything();
			}
			if (context != null) {
				context.close();
			}
			URLLayoutDescriptor.clearDescriptorCache(document);
		URLLayoutDescriptor desc = new URLLayoutDescriptor();
		desc.setUrl(documentURL == null ? null : documentURL.toExternalForm());
		desc.setDocument(document);
		context = new MyElementContext(this);
		if (document != null) {
			final Document builtDocument = document;
			// Node data attached to the document is cleared when this context closes, which
			// happens at the next rebuild, unload or close.
			context.addElementToCleanUp(new IMustBeClosed() {

				@Override
				public void close() {
					NodeDataTracker.clear(builtDocument, true);
				}
			});
		}
		if (selectionInfo != null) {
			final ISelectionInfo finalSelection = selectionInfo;
			// Selection is restored after the loads complete, on the event thread. Setting the
			// glass again re-runs setGlass's undo and edit-mode steps against the new context.
			OGScriptStatics.addOnLoad(context, new Runnable() {

				@Override
				public void run() {
					if (!SwingUtilities.isEventDispatchThread()) {
						// auto schedule onto EDT
						SwingUtilities.invokeLater(this);
					} else {
						SelectionInfoFactory.getDefault().restoreSelectionInfo(GridPanel.this, finalSelection);
						GridPanel.this.setGlass(glass);
					}

				}
			});

		}
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, ATTRIB_KEY_DOCUMENT, document);
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "documentElement", document.getDocumentElement());
		// The root context's factory turns the layout element into zero or more components.
		Component[] comps = context.getOglmlElementFactory().getStyledElement(desc.getLayoutElement(), context);
		// Only top-level panels register their first component under "_top".
		if (panelParent == null) {
			if (comps != null && comps.length > 0) {
				context.putElementById("_top", comps[0]);
			}
		}
		putClientProperty("populatedContext", context);
		putClientProperty("XMLElement", document.getDocumentElement());
		// With nothing built, the panel itself accepts drops onto the root element. Otherwise the
		// helper is cleared, so one left from an earlier empty build is not kept.
		if (comps == null || comps.length == 0) {
			SimpleContainerSelectionAcceptor da = new SimpleContainerSelectionAcceptor(this, document.getDocumentElement());
			putClientProperty("dropHelper", da);
		} else {
			putClientProperty("dropHelper", null);
		}

		// Each non-null component is added at CENTER. BorderLayout keeps one component per region,
		// and setupCustom empties the absolute panel each time, so with several components the
		// last one is shown and recorded as topComponent. Touch UIs always use direct placement.
		if (comps != null) {
			for (Component comp : comps) {
				if (comp == null) {
					continue;
				}
				topComponent = comp;
				if (isCustom() && !UIUtils.isTouchUI()) {
					setupCustom(comp);
				} else {
					add(comp, BorderLayout.CENTER);
				}
			}
		}
		// forceStateChange makes the dirty event fire even when the cached state already says
		// dirty.
		if (wasDirty) {
			markDirty(true);
		}
		context.rebuildComplete(this, evt);
			Element xmlElement = document.getDocumentElement();
			// Both virtual attributes must be present to set the preferred size. A non-numeric
			// value throws NumberFormatException out of rebuild, and the finally block still
			// resets inRebuild.
			if ((xmlElement.hasAttribute("virtualwidth")) && (xmlElement.hasAttribute("virtualheight"))) {
				this.setPreferredSize(new Dimension(Integer
					.parseInt(xmlElement.getAttribute("virtualwidth")), Integer
					.parseInt(xmlElement.getAttribute("virtualheight"))));
		}
		boolean scrollingEnabled = true;
		// Scrolling is off only for scroll="false" exactly; a missing attribute or any other value
		// keeps it on.
		if (xmlElement != null && (Boolean.FALSE.toString().equals(xmlElement.getAttribute("scroll")))) {
			scrollingEnabled = false;
		}
		putClientProperty("ScrollingEnabled", scrollingEnabled);
		} finally {
			inRebuild = false;
		}
		return true;

	}

	/**
	 * Removes the backup file first and only logs a failure. Embedded panels tear down content and
	 * context. Top-level panels also leave GridGlass.windows, detach the window listener and
	 * uninstall the glass. In both cases the document is set to null.
	 */
	@Override
	public void close() {
		try {
			removeBackupFile();
		} catch (IOException e) {
			cat.error("Unable to remove backup file", e);
		}
		if (panelParent != null) {
			clearEverything();
			if (context != null) {
				context.close();
			}
			context = null;
			documentManager.setDocument(null);
		} else {
			if (window != null) {
				GridGlass.windows.remove(window);
				window.removeWindowListener(wl);
				window = null;
			}
			clearEverything();
			if (context != null) {
				context.close();
			}
			context = null;
			JRootPane root = getRootPane();
			if(root != null)
				GridGlass.uninstallGlass(root);
			documentManager.setDocument(null);
		}

	}

	public IStyledElementContext getContext() {
		return context;
	}

	public Element getRootElement() {
		return documentManager.getDocument().getDocumentElement();
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	@Override
	public boolean isEmbedded() {
		return embedded;
	}

	@Override
	public boolean isEditLocked() {
		return !isUnlocked(null);
	}

	/**
	 * A panel is locked when its root has an editlock attribute that is neither empty nor "false".
	 * The attribute value is the password, and only an exact match unlocks. Example:
	 * editlock="abc" gives true for "abc" and false for null or "ABC". Without the attribute, any
	 * password, including null, unlocks.
	 */
	public boolean isUnlocked(String password) {
		Document document = documentManager.getDocument();
		if (document != null && document.getDocumentElement() != null && document.getDocumentElement().hasAttribute("editlock") && !"false".equals(document.getDocumentElement().getAttribute("editlock")) && !"".equals(document.getDocumentElement().getAttribute("editlock"))) {
			String panelPass = document.getDocumentElement().getAttribute("editlock");
			if (password != null && password.equals(panelPass)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * An element of the current document replaces that document's root. An element from another
	 * document brings its own document, which is first given this element as root. Passing the
	 * existing root returns without a rebuild. Otherwise the panel is rebuilt, and a rebuild
	 * failure is printed, not thrown.
	 */
	public void setRootElement(Element rootElement) {
		Document document = documentManager.getDocument();
		if (rootElement.getOwnerDocument() == document) {
			// same document, just change the root element
			Element oldDocElement = document.getDocumentElement();
			if (oldDocElement == rootElement) {
				return; // nop
			}
			document.removeChild(oldDocElement);
			document.appendChild(rootElement);
		} else {
			document = rootElement.getOwnerDocument();
			if (document.getDocumentElement() != rootElement) {
				document.removeChild(document.getDocumentElement());
				document.appendChild(rootElement);
			}
		}
		documentManager.setDocument(document);
		try {
			rebuild(null);
		} catch (OGLMLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Line segments registered under the shared id are editable exactly while a glass is
	 * installed.
	 */
	private void updateLineSegmentEditing() {
		IStyledElementContext context = this.context;
		if(context == null)
			return;

		Collection<Object> elements = context.getElementsById("com.tallarix.graphnav.lineSegment");
		if(elements == null)
			return;

		for(Object obj : elements) {
			if(obj instanceof LineSegments)
				((LineSegments) obj).setEditable(glass != null);
		}
	}

	public void addRebuildListener(ChangeListener listener) {
		rebuildListeners.add(listener);
	}

	public void removeRebuildListener(ChangeListener listener) {
		rebuildListeners.remove(listener);
	}

	@Override
	public boolean isDirty() {

		// Dirty when the context flag is set or its dirty-data attribute is TRUE. With no context
		// (before the first rebuild, after unload or after close) the panel is never dirty.
		if (context != null
				&&  (context.isDirty() ||  Boolean.TRUE.equals(context.getAttribute("dirty-data")))) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the password as the root's encrypt attribute; a null or empty password removes it.
	 */
	public void setEncrypt(String password) {
		Document document = documentManager.getDocument();
		if (password != null && !password.isEmpty()) {
			document.getDocumentElement().setAttribute("encrypt", password);
		} else {
			document.getDocumentElement().removeAttribute("encrypt");
		}
	}

	/**
	 * With forceStateChange, the old value is taken as the opposite of the new one, so an event
	 * always fires. Example: cached false and isDirty true fire false to true; cached true and
	 * isDirty true fire only when forced.
	 */
	protected void updateDirtyState(boolean forceStateChange) {
		boolean oldDirtyState = dirtyState;
		boolean newDirtyState = isDirty();
		if (forceStateChange) {
			oldDirtyState = !newDirtyState;
		}
		if (oldDirtyState != newDirtyState) {
			dirtyState = newDirtyState;
			fireDirtyStateChange(oldDirtyState, newDirtyState);
		}
	}

	@Override
	public void markDirty() {
		markDirty(false);
	}
	/**
	 * Sets the context flag only when not already dirty, so marking a dirty panel pushes no extra
	 * undo snapshot through MyElementContext.setDirty.
	 */
	private void markDirty(boolean forceStateChange) {
		if (!isDirty()) {
			context.setDirty(true);
		}
		updateDirtyState(forceStateChange);
	}

	@Override
	public void markClean() {
		// Both dirty sources are cleared, the window-scope dirty-data attribute and the context
		// flag, because isDirty checks either one.
		if (isDirty()) {
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.FALSE, true);
			context.setDirty(false); // may trigger another updateDirtyState

		}
		updateDirtyState(false);
	}

	/**
	 * Installs or removes the editing overlay. The first installed glass pushes the current
	 * document as the undo base. Edit-action states, line-segment editability and the context's
	 * edit mode then follow the glass.
	 */
	public void setGlass(GridGlass glass) {
		this.glass = glass;
		if(glass != null && !baseDocumentPushed) {
			pushUndo();
		}
		this.putClientProperty(PROP_GRID_GLASS, glass);
		firePropertyChange(PROP_EDIT_ACTION_STATES, false, true);
		updateLineSegmentEditing();
		ISimpleContext context = this.getContext();
		if(context != null && context instanceof MyElementContext){
			if(glass == null)
				((MyElementContext) context).setEditModeState(false);
			else
				((MyElementContext) context).setEditModeState(true);
				
		}
	}

	protected void setEditMode(boolean editMode) {
		this.editMode  = editMode;
		// Entering edit mode runs the recovery check; leaving it does nothing more.
		if(editMode) {
			checkRecoveryMode();
		}
	}
	/**
	 * Re-posts itself to the event thread. If the recovery handler declines recovery mode, the
	 * glass is uninstalled, which turns editing off again. Without a handler, as for URL-loaded
	 * panels, no check runs.
	 */
	private void checkRecoveryMode() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					checkRecoveryMode();
				}
			});
			return;
		}
		IGridPanelRecoveryHandler recoveryHandler = getRecoveryHandler();
		if (recoveryHandler == null) {
			return;
		}
		if(!recoveryHandler.handleRecoveryMode()) {
			// disable editing.
			GridGlass.uninstallGlass(getRootPane());
		}
	}
	/**
	 * Acts only in recovery mode: it tells the handler the save-as finished and asks the listener
	 * to reopen the editor.
	 */
	public void notifySaveAsComplete() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					notifySaveAsComplete();
				}
			});
			return;
		}
		IGridPanelRecoveryHandler recoveryHandler = getRecoveryHandler();
		if(recoveryHandler != null && recoveryHandler.isRecoveryMode()) {
			recoveryHandler.notifySaveAsComplete();
			IRecoveryModeListener listener = getRecoveryModeListener();
			if (listener != null) {
				listener.openEditorAfterSaveAs();
			}
		}
	}
	protected boolean isEditMode() {
		return this.editMode;
	}
	public void fireDirtyStateChange(Object old, Object nu) {
		firePropertyChange("dirty", old, nu);
	}
	
	public void fireUnloadedStateChange() {
		firePropertyChange("unloaded", null, isUnloaded());
	}

	public Document getDocument() {
		return documentManager.getDocument();
	}

	/**
	 * Cut, copy and paste need the glass. Undo needs the glass and at least two snapshots, since
	 * the top is the current state. Redo needs the glass and a redo entry. Refresh is always
	 * enabled, and any other action name is enabled only while the panel is dirty.
	 */
	public boolean isEditActonEnabled(String editorAction) {
		if ("cut".equals(editorAction) || "copy".equals(editorAction) || "paste".equals(editorAction)) {
			if (glass != null) {
				return true;
			}
			return false;
		}
		if ("undo".equals(editorAction)) {
			if (glass != null && undoStack.size() > 1) {
				return true;
			}
			return false;
		}
		if ("redo".equals(editorAction)) {
			if (glass != null && !redoStack.isEmpty()) {
				return true;
			}
			return false;
		}
		if ("refresh".equals(editorAction)) {
			return true;
		}
		return isDirty();
	}

	/**
	 * Disabled actions are dropped before the thread check. Enabled ones are re-posted to the
	 * event thread, where the check runs again.
	 */
	public void runEditAction(final String editorAction) {
		if (!isEditActonEnabled(editorAction)) {
			return;
		}
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					runEditAction(editorAction);	
				}
			});
			return;
		}
		if ("undo".equals(editorAction)) {
			if (glass != null) {
				// Example: undo stack [A, B, C] with C shown; undo moves C to redo and shows a
				// copy of B, leaving [A, B]. Showing a copy keeps edits from changing the stored
				// snapshot.
				Element current = undoStack.pop();
				Element last = undoStack.peek();
				redoStack.push(current);
				setRootElement((Element)last.cloneNode(true));
				// setRootElement's rebuild resets inRebuild, so it is set again to keep markDirty
				// from pushing the restored state as a new snapshot, which would also clear the
				// redo stack.
				inRebuild = true;
				markDirty();
				inRebuild = false;
				try {
					updateBackupFile();
				} catch (IOException e) {
					cat.error("Failed to update backup file: {}", e);
				}
			}
		} else if ("redo".equals(editorAction)) {
			if (glass != null) {
				// Redo pushes the restored snapshot back as the current state: [A, B] with redo
				// [C] becomes [A, B, C] with an empty redo stack.
				Element last = redoStack.pop();
				undoStack.push(last);
				setRootElement((Element)last.cloneNode(true));
				inRebuild = true;
				markDirty();
				inRebuild = false;
				try {
					updateBackupFile();
				} catch (IOException e) {
					cat.error("Failed to update backup file: ", e);
				}
			}
		} else if ("cut".equals(editorAction)) {
			if (glass != null) {
				glass.cut();
			}
		} else if ("copy".equals(editorAction)) {
			if (glass != null) {
				glass.copy();
			}
		} else if ("paste".equals(editorAction)) {
			if (glass != null) {
				glass.paste();
			}
		} else if ("refresh".equals(editorAction)) {
			try {
				rebuild(null);
			} catch (OGLMLException e) {
				cat.error("Failed to rebuild OGLML", e);
			}
		} else {
			// Unknown action names are only printed.
			System.out.println("RUN ACTION: " + editorAction);
		}
		// Always fired, so listeners re-check isEditActonEnabled after the stacks change.
		firePropertyChange(PROP_EDIT_ACTION_STATES, false, true);

	}

	/**
	 * Deep copy made by writing the element to a string and parsing it back, which yields a
	 * snapshot in a new document.
	 */
	private Element cloneViaSerialization(Element element) {
		ParserWithInput parser = ParserWithInput.getParserWithInput();
		LSSerializer ser = parser.createSerializer(true);
		String str = ser.writeToString(element);
		LSInput input = parser.createInput(str);
		return parser.getParser().parse(input).getDocumentElement();
		
	}
	public void pushUndo() {
		pushUndo(true);
	}
	/**
	 * Stores a deep copy of the current root as the newest undo snapshot unless it equals the top
	 * one. The redo history is cleared first, even when the copy is then skipped as a duplicate.
	 * Errors are printed and not propagated.
	 */
	public void pushUndo(boolean backupRequired) {
		try {
			Document document = documentManager.getDocument();
			redoStack.clear();
			Element lastValue = undoStack.isEmpty() ? null : undoStack.peek();
			Element clonedDoc = null;
			// When the node data tracker holds a drop helper for the root, the copy goes through
			// serialization instead of cloneNode.
			if (NodeDataTracker.getNodeDataTracker(document.getDocumentElement())
					.getUserData(document.getDocumentElement(), "dropHelper") != null) {
				clonedDoc = cloneViaSerialization(document.getDocumentElement());
			} else {
				clonedDoc = (Element) document.getDocumentElement().cloneNode(true);
			}
			// Compared as cloned, since a reparsed snapshot never equals elements made with
			// createElement (their local name is null).
			if (lastValue != null &&  lastValue.isEqualNode(clonedDoc)) {
				return;
			}
			undoStack.push(clonedDoc);
			// Caps the history at 10 snapshots by dropping the oldest one from the bottom, index 0
			// of the Stack.
			while (undoStack.size() > 10) {
				undoStack.remove(0);
			}
			// baseDocumentPushed is still false during the very first push, so updateBackupFile
			// skips the backup for it.
			if(backupRequired)
				updateBackupFile();
			baseDocumentPushed = true;
			firePropertyChange(PROP_EDIT_ACTION_STATES, false, true);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts from the component's size; positive gridwidth or gridheight values replace it, and
	 * non-positive parsed values keep it. Also records gridaspect="true" in useAspect. Returns
	 * null without a document root.
	 */
	public Dimension getGridDimension(final JComponent root, final boolean calculateAspect) {
		final Document d = documentManager.getDocument();
		int customWidth, customHeight;
		int gridWidth = customWidth = root.getWidth();
		int gridHeight = customHeight = root.getHeight();
		if (d != null && d.getDocumentElement() != null) {
			if (d.getDocumentElement().hasAttribute("gridwidth")) {
				int num = StringParseUtils.parseIntSafe(d.getDocumentElement().getAttribute("gridwidth"));
				if(num > 0) {
					customWidth = num;
				}
			}
			if (d.getDocumentElement().hasAttribute("gridheight")) {
				int num = StringParseUtils.parseIntSafe(d.getDocumentElement().getAttribute("gridheight"));
				if(num > 0) {
					customHeight = num;
				}
			}
			if ("true".equals(d.getDocumentElement().getAttribute("gridaspect"))) {
				useAspect = true;

				// Fits the grid's aspect into root. Example: a 1920x1080 grid in an 800x600 root
				// gives height (int)(800/(1920/1080.0)) = 450 and width (int)(600/(600/1920.0)) =
				// 1920, capped to 800, so the result is 800x450. Square grids use the smaller root
				// side for both.
				if (calculateAspect) {
					//aspect ratio math
					if (customWidth > customHeight) {
						double adjustedWidth = customWidth;
						customHeight = (int)(root.getWidth() / (adjustedWidth/customHeight));
						customWidth = (int)(root.getHeight() / ((double) gridHeight / customWidth));
						if (customWidth > root.getWidth()){
							customWidth = root.getWidth();
						}
					} else if (customHeight > customWidth) {
						double adjustedWidth = customWidth;
						customWidth = (int)(root.getHeight() * (adjustedWidth / customHeight));
						customHeight = (int)(root.getWidth() / ((double) gridWidth / customHeight));
						if (customHeight > root.getHeight()){
							customHeight = root.getHeight();
						}
					} else if (customHeight == customWidth) {
						customWidth = Math.min(root.getWidth(), root.getHeight());
						customHeight = Math.min(root.getWidth(), root.getHeight());
					}
				}
			} else {
				useAspect = false;
			}
			return new Dimension(customWidth, customHeight);
		}
		return null;
	}

	/**
	 * A grid is custom when the root declares gridwidth or gridheight, even if only one of them.
	 */
	public boolean isCustom() {
		Document document = documentManager.getDocument();
		if (document != null && document.getDocumentElement() != null) {
			if (document.getDocumentElement().hasAttribute("gridwidth") || document.getDocumentElement().hasAttribute("gridheight")) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Places the component in the absolute panel at virtual bounds equal to the raw grid size,
	 * since calculateAspect is false. With gridaspect the layout locks those proportions;
	 * otherwise proportions are unlocked.
	 */
	private void setupCustom (Component comp) {
		absolute.removeAll();
		absolute.setOpaque(true);
		if (comp instanceof JComponent) {
			((JComponent)comp).setOpaque(true);
		}
		Dimension customDimension = getGridDimension(this, false);

		// useAspect is read only after getGridDimension above has refreshed it for the current
		// document.
		if (useAspect) {
			absolute.getAbsoluteLayout().lockProportions(customDimension.width, customDimension.height, true);
		} else {
			absolute.getAbsoluteLayout().lockProportions(0, 0, false);
		}
		absolute.getAbsoluteLayout().setAnchor(1);
		AbsoluteLayoutManager.AbsoluteConstraints constraints = new AbsoluteLayoutManager.AbsoluteConstraints(0, 0, customDimension.width, customDimension.height);
		absolute.add(comp, constraints);
		absolute.revalidate();
		absolute.repaint();
		add(absolute, BorderLayout.CENTER);
	}
	
	/**
	 * For custom grids, the absolute layout maps the virtual grid rectangle to real pixels;
	 * otherwise the full panel bounds are returned.
	 */
	public Rectangle getGridRectangle() {

		if (isCustom() && !UIUtils.isTouchUI()) {
			Dimension d = getGridDimension(this, false);
			return absolute.getAbsoluteLayout().virtualToRealBounds(new Rectangle(0, 0, d.width, d.height));
		} else {
			return new Rectangle(0, 0, getWidth(), getHeight());
		}

	}

	public void lockProportions() {
		if(topComponent != null)
			StyledAbsoluteSelectionAcceptor.lockAllProportionsPermanently(topComponent, false);
	}


	/**
	 * Keep-alive is the default: a missing keepalive attribute or "true" keeps the panel loaded,
	 * and any other value allows unloading. With no document it returns false.
	 */
	private boolean isKeepAlive() {
		Document document = documentManager.getDocument();
		if (document == null || document.getDocumentElement() == null) {
			return false;
		}
		Element doc = document.getDocumentElement();
		if (!doc.hasAttribute("keepalive")) {
			return true;
		} else if (doc.getAttribute("keepalive").contentEquals(Boolean.TRUE.toString())) {
			return true;
		}
		return false;
	}

	/**
	 * Unloadable only when loaded, not keep-alive and not dirty, so unload never drops unsaved
	 * edits.
	 */
	@Override
	public boolean isUnloadable() {
		if (isUnloaded()) {
			return false;
		}
		if (isKeepAlive()) {
			return false;
		}
		return !isDirty();
	}

	/**
	 * Re-posts to the event thread after the check, then clears content and context. The document
	 * stays, so reload can rebuild it.
	 */
	@Override
	public void unload() throws UnloadableException {
		if (!this.isUnloadable()) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						unload();
					} catch (UnloadableException e) {
						cat.warn("Unable to unload panel " + e.getMessage());
					}

				}
			});
			return;
		}
		unloaded = true;
		clearEverything();
		if (context != null) {
			context.close();
		}
		context = null;
		this.fireUnloadedStateChange();
	}

	/**
	 * The flag is cleared before rebuild because rebuild returns false while unloaded. A rebuild
	 * failure is wrapped in UnloadableException.
	 */
	@Override
	public void reload() throws UnloadableException {
		if (!isUnloaded()) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						reload();
					} catch (UnloadableException e) {
						cat.warn("Unable to reload panel " + e.getMessage());

					}
				}
			});
			return;
		}
		unloaded = false;

		try {
			rebuild(null);
		} catch (OGLMLException e) {
			throw new UnloadableException(e);
		}
		fireUnloadedStateChange();
	}

	@Override
	public boolean isUnloaded() {
		return unloaded;
	}
	/**
	 * Backups need a file handler, a document URL and at least one stored undo snapshot.
	 */
	private void updateBackupFile() throws IOException {
		
		IGridPanelFileHandler fileHandler = getFileHandler();
		if (fileHandler != null && getDocumentURL() != null && baseDocumentPushed) {
			fileHandler.updateBackupFile();
		}
	}
	
	private void removeBackupFile() throws IOException {
	
		IGridPanelFileHandler fileHandler = getFileHandler();
		if (fileHandler != null) {
			fileHandler.removeBackupFile();
		}
	}
	public URL getDocumentURL() {
		return documentManager.getDocumentURL();
	}
	
	public void setDocumentURL(final URL documentURL) {
		documentManager.setDocumentURL(documentURL);
	}
	
	/**
	 * Records virtualwidth and virtualheight before and after lockProportions and returns true
	 * only when both pairs exist and a value differs. Non-custom grids and touch UIs always give
	 * false.
	 */
	public boolean hasResized() {
		Document document = documentManager.getDocument();
		if (isCustom() && !UIUtils.isTouchUI()) {
			String oldVirtualWidth = null;
			String oldVirtualHeight = null;
			String newVirtualWidth = null;
			String newVirtualHeight = null;

			Element xmlElement = document.getDocumentElement();
			if ((xmlElement.hasAttribute("virtualwidth")) && (xmlElement.hasAttribute("virtualheight"))) {
				oldVirtualWidth = xmlElement
						.getAttribute("virtualwidth");
				oldVirtualHeight = xmlElement
						.getAttribute("virtualheight");
			}

			lockProportions();

			xmlElement = document.getDocumentElement();
			if ((xmlElement.hasAttribute("virtualwidth")) && (xmlElement.hasAttribute("virtualheight"))) {
				newVirtualWidth = xmlElement
						.getAttribute("virtualwidth");
				newVirtualHeight = xmlElement
						.getAttribute("virtualheight");
			}
			if (oldVirtualWidth != null && oldVirtualHeight != null && newVirtualWidth != null && newVirtualHeight != null) {
			if (!oldVirtualWidth.equals(newVirtualWidth) || !oldVirtualHeight.equals(newVirtualHeight)) {
				return true;
			}
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds only for aspect-locked grids that did resize, so setupCustom locks proportions
	 * again with the current grid dimension.
	 */
	public void rebuildAfterResize(boolean hasResized) {
		try {
			if (useAspect && hasResized) {
				rebuild(null);
			}
		} catch (OGLMLException ex) {
			cat.error("Failed to rebuild OGLML", ex);
		}
	}
	/**
	 * A single listener slot; adding a listener replaces any previous one.
	 */
	private IRecoveryModeListener recoveryModeListener;
	public void addRecoveryModeListener(IRecoveryModeListener listener) {
		this.recoveryModeListener = listener;
	}
	public IRecoveryModeListener getRecoveryModeListener() {
		return this.recoveryModeListener;
	}
	/**
	 * Only GridPanelManager exposes a file handler. A URL manager or no manager gives null, which
	 * makes backups and backup removal do nothing.
	 */
	public IGridPanelFileHandler getFileHandler() {
		IGridPanelFileHandler fileHandler = null;
		if (panelManager instanceof GridPanelManager) {
			fileHandler = ((GridPanelManager)panelManager).getFileHandler();
		}
		return fileHandler;
	}
	/**
	 * The recovery handler follows the same rule: null unless the manager is a GridPanelManager.
	 */
	public IGridPanelRecoveryHandler getRecoveryHandler() {
		IGridPanelRecoveryHandler recoveryHandler = null;
		if (panelManager instanceof GridPanelManager) {
			recoveryHandler = ((GridPanelManager)panelManager).getRecoveryHandler();
		}
		return recoveryHandler;
	}
}
