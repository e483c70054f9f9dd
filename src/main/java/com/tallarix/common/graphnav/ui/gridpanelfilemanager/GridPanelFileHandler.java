/*
 * Writes a panel's XML document to its file and keeps a sibling ".bak" backup of unsaved state.
 * saveToFile moves the existing file aside, serializes the document, and then deletes both the
 * moved copy and the backup. updateBackupFile snapshots the document into a byte array and hands
 * this handler to the shared QueuedFileWriter, which later calls writeToFileFromQueue. Both file
 * outputs go through initOutputStream, which is chosen by the document's encrypt attribute.
 */
package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.util.FileUtils;
import com.tallarix.common.util.ParserWithInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class GridPanelFileHandler implements IGridPanelFileHandler, IQueuedFileWriteable {
	private static final Logger logger = LoggerFactory.getLogger(GridPanelFileHandler.class);
	
	/**
	 * A single writer instance is shared by all handlers.
	 */
	private static final QueuedFileWriter xmlBackupFileWriter = QueuedFileWriter.getInstance();

	private static final String ENCRYPT_ATTRIBUTE = "encrypt";

	private static final String BACKUP_FILE_EXTENSION = ".bak";
	
	private final GridPanelManager panelManager;

	private File backupFile;

	private File originalFile;
	
    /**
     * Holds the newest snapshot waiting for the writer. Each update replaces it, so only the
     * latest state reaches the backup.
     */
    private volatile byte[] queuedSerializedBackupFile;

    /**
     * Keeps this handler from being queued twice. It is set from addToWriteQueue's result and
     * cleared when the writer calls back.
     */
    private volatile boolean inQueueToWriteBackupFile;

	private static final boolean CLEAN_GRID_FILE = false;
	
	public GridPanelFileHandler(GridPanelManager panelManager, File originalFile) {
		this.panelManager = panelManager;
		this.originalFile = originalFile;
	
		// The backup path is the original's absolute path plus ".bak", for example /x/p.grid
		// giving /x/p.grid.bak.
		initBackupFile(originalFile);
	}

	/**
	 * Saves the current grid state to a specified file.
	 * @param file The file to save the grid to.
	 */
	@Override
	public void saveToFile(File file) throws IOException, ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		GridPanel gridPanel = panelManager.getGridPanel();
		DocumentManager documentManager = panelManager.getDocumentManager();
		if (gridPanel == null || file == null) {
			return;
		}

		boolean hasResized = false;
		try {
			// The flag is read before saving, so the finally block rebuilds the panel even when
			// the save throws.
			hasResized = gridPanel.hasResized();
			saveOriginalFile(file);

			documentManager.setDocumentURL(file.toURI().toURL());
		} catch (IOException ex) {
			logger.error("Unable to write to Grid file (" + file + ")", ex);
			throw ex;
		} finally {
			gridPanel.rebuildAfterResize(hasResized);
		}
	}
	/**
	 * Moves the existing file aside, writes the grid XML to the file and then deletes the moved copy.
	 * @param file File to be saved
	 * @throws IOException
	 */

	private void saveOriginalFile(File file) throws IOException {

		if (file == null) {
			return;
		}

		// A null result means the existing file is not moved aside.
		File tmpFile = FileUtils.getNextBackupName(file);
		boolean newFileName = false;

		// Saving under a new name switches originalFile. The old backup is deleted first, and then
		// the backup path is re-pointed to the new name.
		if (!originalFile.equals(file)) {
			newFileName = true;
			originalFile = file;
		}

		// A failed rename is only logged, and the write still goes ahead over the file.
		if (tmpFile != null && !file.renameTo(tmpFile)) {
			logger.error("Unable to rename file [{}]", file.getAbsolutePath());
		}
		try (OutputStream fos = initOutputStream(new FileOutputStream(file))) {
			writeXmlToFile(fos);

			if (tmpFile != null) {
				Files.deleteIfExists(tmpFile.toPath());
			}

			// Clearing the queued bytes under the same lock as writeToFileFromQueue makes a
			// pending write return without recreating a stale backup after the real save.
			synchronized (this) {
				queuedSerializedBackupFile = null;
				removeBackupFile();
			}
			
			if (newFileName) {
				initBackupFile(originalFile);
			}

		} catch (IOException ex) {
			throw new IOException("Unable to write to Grid file (" + file + ")", ex);
		} finally {
			// restore the moved copy only if it was not deleted after a successful write
			if (tmpFile != null && tmpFile.exists() && !tmpFile.renameTo(file)) {
				logger.error("Unable to rename to Grid file [{}]", file.getAbsolutePath());
			}
		}
		
	}

	protected OutputStream initOutputStream(OutputStream fos) throws IOException {
		// getEncrypt's result decides how the stream is wrapped.
		return EncPanelUtils.getDefault().initOutputStream(fos, getEncrypt());
	}
	
	public void writeXmlToFile(OutputStream fos) throws IOException {
		
		ParserWithInput parser = ParserWithInput.getParserWithInput();
		LSSerializer serializer = parser.createSerializer(true);

		serializer.setNewLine("\r\n");
		LSOutput out = parser.createOutput();
		
		DocumentManager documentManager = panelManager.getDocumentManager();
		
		out.setByteStream(fos);
		serializer.write(documentManager.getDocument().getDocumentElement(), out);

		// Closes the caller's stream, so nothing can be written after the XML.
		fos.close();
		
	}

	/**
	 * Finds the "encrypt" attribute in the loaded Document.
	 * @return String :"SimpleEncrypt" or null. 
	 */
	
	public String getEncrypt() {
		DocumentManager documentManager = panelManager.getDocumentManager();
		Document document = documentManager.getDocument();
		
		// The attribute must hold at least 8 characters. A shorter value such as "abc" gives null.
		if (document != null && document.getDocumentElement() != null && document.getDocumentElement().hasAttribute(ENCRYPT_ATTRIBUTE)
				&& document.getDocumentElement().getAttribute(ENCRYPT_ATTRIBUTE).length() >= 8) {
			return "SimpleEncrypt";
		}
		return null;
	}
	
	public static String getBackupFilePathname(File fileSource) {
		if (fileSource == null) {
			return null;
		}
		return fileSource.getAbsolutePath() + BACKUP_FILE_EXTENSION;
	}

	public void initBackupFile(File fileSource) {
		if (fileSource != null) 
			backupFile = new File(getBackupFilePathname(fileSource));
	}
	
	/**
	 * Creates the empty ".bak" backup file if it does not exist yet.
	 * @throws IOException
	 */
	public void createBackupFile() throws IOException {
		// createNewFile returns false when the backup already exists. That case is logged, and the
		// existing file is kept and overwritten later.
		if (backupFile != null && !backupFile.createNewFile()) {
			logger.error("Unable to rename to Grid file [{}]", backupFile.getAbsolutePath());
		}
	}
	
	public boolean isBackupFilePresent() {
		return backupFile.exists();
	}

	/**
	 * Creates the backup file, serializes the document and queues it for writing to the backup file.
	 */
	@Override
	public void updateBackupFile() throws IOException {
		// The backup file is created before its bytes are queued.
		createBackupFile();
		serializeBackupFile();
		queueWritingSerializedBackupFile();
	}
	
	/**
     * Write the XML to a byte buffer, which will be written to the backup file later.
     */
    private void serializeBackupFile() {
        DocumentManager documentManager = panelManager.getDocumentManager();
        ParserWithInput parser = ParserWithInput.getParserWithInput();
        LSSerializer serializer = parser.createSerializer(true);
        serializer.setNewLine("\r\n");
        LSOutput destination = parser.createOutput();
        // Serializing in memory captures the document as it is now; later edits wait for the next
        // update.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()){
            destination.setByteStream(output);
            serializer.write(documentManager.getDocument().getDocumentElement(), destination);
            queuedSerializedBackupFile = output.toByteArray();
        } catch (IOException ex) {
            logger.error("Error closing backup file output stream.", ex);
        }
    }
    
    private void queueWritingSerializedBackupFile() {
        // If a write is already pending, only the bytes were replaced, and that write picks up the
        // newest snapshot.
        if (!inQueueToWriteBackupFile) {
            inQueueToWriteBackupFile = xmlBackupFileWriter.addToWriteQueue(this);
        }
    }

    @Override
    public synchronized void writeToFileFromQueue() {
        // Cleared first so that any later update queues a fresh write.
        inQueueToWriteBackupFile = false;
        
        // The bytes are null when nothing has been serialized since the last full save.
        if (backupFile == null || queuedSerializedBackupFile == null) {
        	return;
        }
        
        try {
			// Overwrites the whole backup, wrapped the same way as the main file.
			try (OutputStream fos = initOutputStream(new FileOutputStream(backupFile))) {
				fos.write(queuedSerializedBackupFile);
			}
		} catch (IOException ex) {
			logger.error(String.format("Unable to write to Grid file: %s.", backupFile.getName()), ex);
		}
    }
	
    /**
     * Deletes the backup file if it exists.
     */
    @Override
	public boolean removeBackupFile() throws IOException {
		if (backupFile == null) {
			return false;
		}
		// Returns true only when a backup existed and was deleted.
		return Files.deleteIfExists(backupFile.toPath());
	}
    
	@Override
	
	public File getOriginalFile() {
		return originalFile;
	}

	@Override
	public File getBackupFile() {
		return backupFile;
	}
}
