/*
 * Builds the log4j root logger setup from values given through the setters. configure() removes
 * every existing root appender, adds a rolling file appender unless file output is off, always
 * adds a logcat appender and then sets the root level. The setters only store values, so they must
 * all run before configure() for their values to take effect. Calling configure() again replaces
 * the earlier appenders instead of adding more beside them.
 */
package com.velralio.smartprint.log;

import android.util.Log;

import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sets up log4j: a size-rolling file appender (optional) and a logcat appender on the root
 * logger, with the root level.
 */
public class LogConfigurator {
	private String fileName;
	private String filePattern;
	private long maxFileSize;
	private int maxBackupSize;
	/**
	 * File output is on unless turned off; when it is off, configure() never reads the file name,
	 * pattern or size settings.
	 */
	private boolean useFileAppender = true;
	private Level rootLevel;
	private String logCatPattern;
	private String logCatTagPattern;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setMaxBackupSize(int maxBackupSize) {
		this.maxBackupSize = maxBackupSize;
	}

	public int getMaxBackupSize() {
		return maxBackupSize;
	}

	public void setUseFileAppender(boolean useFileAppender) {
		this.useFileAppender = useFileAppender;
	}

	public void setRootLevel(Level rootLevel) {
		this.rootLevel = rootLevel;
	}

	public void setLogCatPattern(String logCatPattern) {
		this.logCatPattern = logCatPattern;
	}

	public void setLogCatTagPattern(String logCatTagPattern) {
		this.logCatTagPattern = logCatTagPattern;
	}

	/**
	 * Replaces the root logger's appenders with the configured ones.
	 */
	public void configure() {
		Logger root = Logger.getRootLogger();
		// Clearing first lets configure() run more than once without writing each event twice to
		// the same target.
		root.removeAllAppenders();
		if (useFileAppender) {
			try {
				// log4j creates the missing parent folders of the file.
				RollingFileAppender file = new RollingFileAppender(new PatternLayout(filePattern), fileName);
				file.setMaximumFileSize(maxFileSize);
				// Number of rolled-over files log4j keeps beside the current one.
				file.setMaxBackupIndex(maxBackupSize);
				root.addAppender(file);
			} catch (IOException e) {
				// A file that cannot be opened ends configuration with an unchecked exception, so
				// the logcat appender and the root level are then not set.
				throw new RuntimeException("Exception configuring log system", e);
			}
		}
		root.addAppender(new LogCatAppender(new PatternLayout(logCatPattern), new PatternLayout(logCatTagPattern)));
		root.setLevel(rootLevel);
	}

	/** Writes each event to logcat, the tag formatted by its own layout. */
	private static class LogCatAppender extends AppenderSkeleton {
		private final Layout tagLayout;

		LogCatAppender(Layout messageLayout, Layout tagLayout) {
			// The message layout goes into the inherited layout field that append() formats;
			// requiresLayout() returning true tells log4j this appender needs one.
			this.layout = messageLayout;
			this.tagLayout = tagLayout;
		}

		@Override
		protected void append(LoggingEvent event) {
			int level = event.getLevel().toInt();
			// Maps each log4j level to the highest logcat priority it reaches: a level between
			// WARN and ERROR becomes Log.WARN, FATAL becomes ASSERT, and anything below DEBUG,
			// such as TRACE, becomes VERBOSE.
			int priority = level >= Level.FATAL_INT ? Log.ASSERT : level >= Level.ERROR_INT ? Log.ERROR
					: level >= Level.WARN_INT ? Log.WARN : level >= Level.INFO_INT ? Log.INFO
					: level >= Level.DEBUG_INT ? Log.DEBUG : Log.VERBOSE;
			String message = layout.format(event);
			if (event.getThrowableInformation() != null) {
				// The stack trace goes after a newline, so the whole trace reaches logcat in the
				// same entry as the message.
				message += '\n' + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
			}
			Log.println(priority, tagLayout.format(event), message);
		}

		@Override
		public boolean requiresLayout() {
			return true;
		}

		@Override
		public void close() {
		}
	}
}
