/*
 * Swing panel that loads text from a file, URL or string into a syntax-highlighting editor (XML or
 * JavaScript style), tracks unsaved changes and gates editing behind an "editlock" password
 * carried in the content. Loading flows from setScript(File or URL) through readFully, which
 * decodes via EncPanelUtils, into setScript(String), which extracts the lock, sets the text, marks
 * it clean and shows either the password panel or the editor. testPassword swaps in the editor
 * once the password matches. saveToFile writes the text back with a backup-and-restore step,
 * optional encryption and, for non-XML files, a lock header line. unload and reload drop and
 * rebuild the components on the event dispatch thread.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.common.util.FileUtils;
import com.tallarix.common.util.ParserWithInput;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;

/**
 * Panel editor for an individual file.
 */

public class TextFileEditor extends JPanel implements IUnloadable
{
	private static final long serialVersionUID = -2562681091531416682L;
	private static Logger log = LoggerFactory.getLogger(TextFileEditor.class);


	/**
	 * Each change is also published as the "dirty" client property, so property-change listeners
	 * can react.
	 */
	private boolean dirty;

	public boolean isXml()
	{
		return xml;
	}
	private boolean xml = false;

	/**
	 * Becomes true once the password gate is passed and is never set back to false, so later
	 * setScript and reload calls show the editor directly.
	 */
	private boolean passwordChecked = false;
	/**
	 * Password the user must type to unlock; null means no lock, and it is cleared after a
	 * successful check.
	 */
	private String filePassword;
	private boolean unloaded = false;

	private PanelEditorSyntaxTextArea textEntry;
	private File documentFile;
	/**
	 * Baseline for dirty tracking; setScript sets it to the loaded text and markClean moves it to
	 * the current text.
	 */
	private String originalText;
	/**
	 * Exists only in non-XML mode; its trimmed content becomes the editlock header and turns on
	 * encryption when saving.
	 */
	private JPasswordField jpf;
	private JPanel editorPanel;
	private JPasswordField passwordCheck;
	private JPanel passwordPanel;

	public TextFileEditor(boolean xml)
	{
	  doInit( xml);
	}

	/**
	 * Builds the editor panel, plus the password row for non-XML files, and, while still locked,
	 * the password panel. Neither is added to this component here; setScript, testPassword or
	 * reload choose which one is shown. reload calls this again after unload has cleared the
	 * components.
	 */
	private void doInit(boolean xml)
	{
		setLayout(new BorderLayout());
    this.xml = xml;
    editorPanel = new JPanel();
    editorPanel.setLayout(new BorderLayout());
    if(!xml)
    {
      jpf = new JPasswordField();
      jpf.setColumns(30);
      JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      topPanel.add(new JLabel(" Editing Password: "));
      topPanel.add(jpf);
      editorPanel.add(topPanel, BorderLayout.NORTH);
    }

    textEntry = new PanelEditorSyntaxTextArea();
    textEntry.setSyntaxEditingStyle(xml ? SyntaxConstants.SYNTAX_STYLE_XML : SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
    textEntry.setCodeFoldingEnabled(true);
    textEntry.setAntiAliasingEnabled(true);
    textEntry.setCloseCurlyBraces(true);
    textEntry.setLineWrap(false);
    // Every insert, removal or attribute change re-compares the whole text with originalText, so
    // undoing edits back to the loaded text clears the dirty flag.
    textEntry.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        checkDirty();
      }
      @Override
      public void removeUpdate(DocumentEvent e)
      {
        checkDirty();
      }
      @Override
      public void changedUpdate(DocumentEvent e)
      {
        checkDirty();
      }
    });
    RTextScrollPane sp = new RTextScrollPane(textEntry);
    UIUtils.formatInsetJPanel(sp);
    sp.setFoldIndicatorEnabled(true);
    editorPanel.add(sp, BorderLayout.CENTER);
    if(!passwordChecked)
    {
      setupPasswordPanel();
    }
	}

	private void setupPasswordPanel()
  {
    passwordPanel = new JPanel(new GridBagLayout());
    JPanel internalPanel = new JPanel(new BorderLayout(2, 2));
    UIUtils.formatInsetJPanel(internalPanel);
    UIUtils.formatBottomJPanel(passwordPanel);
    passwordPanel.setOpaque(true);
    JLabel header;
    internalPanel.add(header = new JLabel("Editing Locked - Please Enter Password"), BorderLayout.NORTH);
    UIUtils.formatHeader(header);
    internalPanel.add(new JLabel("Password:"), BorderLayout.WEST);
    passwordCheck = new JPasswordField();
    passwordCheck.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        // Enter submits the password the same way as the Edit button.
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          testPassword();
      }
    });
    passwordCheck.setColumns(30);
    internalPanel.add(passwordCheck, BorderLayout.CENTER);
    JButton testButton = new JButton("Edit");
    testButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            testPassword();
          }
        });
      }
    });
    internalPanel.add(testButton, BorderLayout.SOUTH);
    passwordPanel.add(internalPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  }

	public void checkDirty()
	{
		if(!(textEntry.getText().equals(originalText)))
		{
			markDirty();
		}
		else
		{
			markClean();
		}
	}
	public TextFileEditor(File file, boolean xml) throws IOException
	{
	  this(xml);
		setScript(file);
	}

	public TextFileEditor(URL url, boolean xml) throws IOException
  {
	  this(xml);
    setScript(url);
  }

  public boolean isDirty()
  {
    return dirty;
  }

	public void markClean()
	{
		if(isDirty())
		{
			// Rebaselines to the current text, so after a save further edits are compared with
			// what was written.
			originalText = textEntry.getText();
			dirty = false;
			this.putClientProperty("dirty", isDirty());
		}
	}

	public void markDirty()
	{
		if(!isDirty())
		{
			dirty = true;
			this.putClientProperty("dirty", isDirty());
		}
	}

	/**
	 * The stream is first passed through EncPanelUtils with the fixed key from getEncryptPassword,
	 * then read to the end and decoded as UTF-8.
	 */
	protected String readFully(java.io.InputStream is) throws IOException
	{
	  is = EncPanelUtils.getDefault().initInputStream(is, getEncryptPassword());
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		int input = is.read();
		while(input>=0)
		{
		    baos.write(input);
		    input = is.read();
		}
		return baos.toString("UTF-8");
	}

	public void setScript(URL url) throws IOException
  {
    // Content from a URL has no backing file, so saveToFile() without an argument does nothing
    // afterwards; a null URL loads empty content.
    documentFile = null;
    String script = null;
    if(url!= null)
    {
      java.io.InputStream is = null;
      try
      {
        is = url.openStream();
        script = readFully(is);
      }
      finally
      {
        if(is != null)
        {
          try
          {
            // Close failures are swallowed; any read exception still propagates from the try.
            is.close();
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    setScript(script);
  }

	public void setScript(File f) throws IOException
	{
		documentFile = f;
		String script = null;
		// A missing file loads as empty content but stays as documentFile, so a later save creates
		// it.
		if(f != null && f.exists())
		{
			java.io.InputStream is = null;
			try
			{
				is = new java.io.FileInputStream(f);
				script = readFully(is);
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		setScript(script);
	}

	public void testPassword()
	{
		String chk = new String(passwordCheck.getPassword());
		// A null filePassword means the content has no lock, so any input, including none,
		// unlocks. A wrong entry leaves the password panel in place with no message.
		if(filePassword== null || chk.equals(filePassword)) 
		{
			filePassword = null;
			passwordChecked = true;
			// Replaces whatever is shown, the password panel or nothing, with the editor; focus is
			// requested after validate has laid it out.
			removeAll();
			add(editorPanel, BorderLayout.CENTER);
			validate();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					textEntry.requestFocus();
				}
			});
		}
	}

	public void setScript(String script) throws IOException
	{
		String password = null;
		if(script != null && script.length() > 0)
		{
			if(!xml)
			{
				// The non-XML lock header is the first line: the password is the text between the
				// first '=' and the first newline, and the whole line is removed from the editor
				// text. Example: "editlock=abc\nvar x;" gives password "abc" and text "var x;".
				if(script.startsWith("editlock"))
				{
					password = script.substring(script.indexOf('=')+1, script.indexOf('\n'));
					script = script.substring(script.indexOf('\n')+1);
				}
			}
			else
			{
				// XML keeps its text intact; the lock is the editlock attribute of the root
				// element.
				ParserWithInput pwi = ParserWithInput.getParserWithInput();
				LSInput input = pwi.createInput(script);
				Document d = pwi.getParser().parse(input);
				if(d.getDocumentElement().hasAttribute("editlock"))
				{
					password = d.getDocumentElement().getAttribute("editlock");
				}
			}
		}
		// originalText is set before setText, so the document events fired by setText end with the
		// text equal to the baseline.
		originalText = script;
		textEntry.setText(script);
		textEntry.setCaretPosition(0);

		markClean();

		if(!passwordChecked)
		{
			// An empty password or the literal "false" counts as no lock.
			if(password != null && !password.isEmpty() && !"false".equals(password))
			{
				if(jpf != null)
        {
          // Pre-filling the edit password keeps the same lock when the file is saved again.
          jpf.setText(password);
        }
				passwordChecked = false;
				filePassword = password;
				removeAll();
				add(passwordPanel, BorderLayout.CENTER);
				validate();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						passwordCheck.requestFocus();
					}
				});
			}
			else
			{
				// Unlocked content goes straight to the editor through testPassword.
				filePassword = null;
				testPassword();
			}
		}
		else if(jpf != null && password != null && !"false".equals(password))
		{
			// Already unlocked: the edit field takes the loaded file's lock, so a save keeps it.
			jpf.setText(password);
		}
	}

	public void saveToFile() throws IOException
	{
		if(documentFile != null)
		{
			saveToFile(documentFile);
		}
	}

	/**
	 * XML files carry their lock inside the text, so there is no separate edit password.
	 */
	protected String getEditPassword()
	{
	  if(xml)
	  {
	    return null;
	  }
    return new String(jpf.getPassword()).trim();
  }

	/**
	 * Key handed to EncPanelUtils when reading; it is the same for every file.
	 */
	private String getEncryptPassword()
  {
    return "SimpleEncrypt";
  }

	/**
	 * A non-empty edit password makes a non-XML save encrypted and adds the header line.
	 */
	public boolean isEncrypt()
	{
	  String ep = getEditPassword();
	  if(ep == null || ep.trim().isEmpty())
	  {
	    return false;
	  }
	  return true;
	}

	public void saveToFile(File file) throws IOException
	{
		// Saving is refused silently while the content is still locked.
		if(!passwordChecked)
		{
			return;
		}
		documentFile = file;
		java.io.OutputStream fos = null;
		// The existing file is moved to a backup name before writing; the backup is deleted on
		// success and renamed back over the target on any failure.
		File tmpFile = FileUtils.getNextBackupName(file);
		try
		{
			if(tmpFile != null)
			{
				file.renameTo(tmpFile);
			}
			if(xml)
			{
			  ParserWithInput pwi = ParserWithInput.getParserWithInput();
        Document d = pwi.getParser().parse(pwi.createInput(textEntry.getText()));
        Element e = d.getDocumentElement();
        // A missing attribute yields an empty string, so XML is encrypted only when the root's
        // editlock holds something other than empty or "false".
        String editlock = e.getAttribute("editlock");
        boolean encrypted = !(editlock == null || "false".equals(editlock)
            || editlock.trim().isEmpty());
				fos = EncPanelUtils.getDefault().initOutputStream(new java.io.FileOutputStream(file), encrypted);
			}
			else
			{
			  fos = EncPanelUtils.getDefault().initOutputStream(new java.io.FileOutputStream(file), isEncrypt());
        if(isEncrypt())
        {
          // The header goes through the same, possibly encrypting, stream ahead of the text, in
          // the form setScript(String) strips on load.
          byte[] bytesToWrite = ("editlock=" + getEditPassword() + "\n").getBytes("UTF-8");
          fos.write(bytesToWrite);
        }
			}
			byte[] bytesToWrite = textEntry.getText().getBytes("UTF-8");
			fos.write(bytesToWrite);
			fos.close();
			// Clearing fos after closing stops the finally block from closing it a second time.
			fos = null;
			documentFile = file;
			if(tmpFile != null)
			{
				tmpFile.delete();
				tmpFile = null;
			}
		}
		catch(Exception e)
		{
			try
			{
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(Exception e1) {};
			if(tmpFile != null)
			{
				tmpFile.renameTo(file);
			}
			// Any exception, including an XML parse error, is rethrown as an IOException with the
			// original as cause, after the backup is restored.
			throw new java.io.IOException("Unable to write file (" + file + ")", e);
		}
		finally
		{
			try
			{
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(Exception e) {};
		}
		// Reached only after a successful write; rebaselines dirty tracking to the saved text.
		markClean();
	}

	/** 
   * Unloadable only while loaded and without unsaved changes.
   * 
   * @see com.tallarix.common.oglml.utils.IUnloadable#isUnloadable()
   */
  public boolean isUnloadable()
  {
    if(isUnloaded() || isDirty())
    {
      return false;
    }
    return true;
  }

  /**
   * Get rid of all the resources of this panel.
   * 
   * @see com.tallarix.common.oglml.utils.IUnloadable#unload()
   */
  public void unload() throws UnloadableException
  {
    if(isUnloaded()) { return; }
    // Teardown runs only on the event dispatch thread; from any other thread the call re-posts
    // itself and returns at once, logging rather than throwing any failure.
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          try
          {
            unload();
          }
          catch (UnloadableException e)
          {
            log.error("IO Exception while trying to unload file: " + documentFile);
          }
        }
      });
      return;
    }
    removeAll();
    // documentFile, xml and passwordChecked are kept so reload can rebuild the same view.
    textEntry = null;
    jpf = null;
    originalText = null;
    passwordCheck = null;
    passwordPanel = null;
    editorPanel = null;
    unloaded = true;
    this.putClientProperty("unloaded", unloaded);
  }

  /** 
   * @throws UnloadableException 
   * @see com.tallarix.common.oglml.utils.IUnloadable#reload()
   */
  public void reload() throws UnloadableException
  {
    if(!isUnloaded()) { return; }
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          try
          {
            reload();
          }
          catch (UnloadableException e)
          {
            log.error("IO Exception while trying to reload file: " + documentFile);
          }
        }
      });
      return;
    }
    // Rebuilds the components and rereads the file; a reread error is logged and rethrown as
    // UnloadableException, leaving unloaded set.
    doInit(xml);
    try
    {
      setScript(documentFile);
    }
    catch (IOException e)
    {
      log.error("IO Exception while trying to reload file: " + documentFile);
      throw new UnloadableException("IO Exception while trying to reload file: " + documentFile, e);
    }
    // With the gate already passed, setScript leaves the layout alone, so the editor panel has to
    // be added here.
    if(passwordChecked)
    {
      add(editorPanel, BorderLayout.CENTER);
      validate();
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          textEntry.requestFocus();
        }
      });
    }
    unloaded = false; 
    this.putClientProperty("unloaded", unloaded);
  }

  /** 
   * @see com.tallarix.common.oglml.utils.IUnloadable#isUnloaded()
   */
  public boolean isUnloaded()
  {
    return unloaded;
  }
}
