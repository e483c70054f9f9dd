package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Writes files queued using {@link QueuedFileWriter#addToWriteQueue(IQueuedFileWriteable)} 
 * asynchronously.
 *
 */
public class QueuedFileWriter {
	/**
	 * One (1) second delay before a queued write runs.
	 */
	private static final int POLL_RATE_MILLIS = 1000;
	
	/**
	 * Name for {@link QueuedFileWriter#executor} thread.
	 */
	private static final String THREAD_NAME = "Queued File Writer";
	
	/**
	 * Singleton instance of this class.
	 */
	private static QueuedFileWriter instance = new QueuedFileWriter();
	
	/**
	 * Executor service that maintains a single daemon thread for writing files.
	 */
	private final ScheduledExecutorService executor;

	/**
	 * Private constructor to fully initialize this instance.
	 */
	private QueuedFileWriter() {
		// One thread runs all writes one after another, so two writes never overlap. As a daemon
		// thread it does not keep the JVM alive, and writes still pending at exit may never run.
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, THREAD_NAME);
			
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		});
	}
	
	/**
	 * Gets the instance of this class.
	 * @return {@link QueuedFileWriter#instance}
	 */
	public static QueuedFileWriter getInstance() { return instance; }
	
	/**
	 * Add an object to the file write queue to write to a file.
	 * @param fileToWrite The IQueuedFileWriteable object to write to a file.
	 * @return Boolean reflecting whether the object was queued successfully.
	 */
	public boolean addToWriteQueue(IQueuedFileWriteable fileToWrite) {
		if (fileToWrite == null) { return false; }
		
		// Each call schedules its own write one second later, so queuing the same object twice
		// writes it twice.
		ScheduledFuture<?> ticket = executor.schedule(() -> {
			fileToWrite.writeToFileFromQueue();
		}, POLL_RATE_MILLIS, TimeUnit.MILLISECONDS);
		
		if (ticket != null) { return true; }
		else { return false; }
	}

}
