/*
 * Log4j appender that counts events in two MessageCounter instances, one for errors and one for
 * warnings. Log4jTest finds it on the root logger by APPENDER_NAME and reads both through the
 * getters.
 */
package fr.fenmerex.mire.logs;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log appender which counts errors and warnings
 */
public class MessageCountingAppender extends AppenderSkeleton {

	/**
	 * Log4jTest looks the appender up by this name, so changing it makes each new Log4jTest attach
	 * another appender.
	 */
	public static final String APPENDER_NAME = "ErrorCountingAppender";

	private MessageCounter errorCounter;

	private MessageCounter warningCounter;

	public MessageCountingAppender() {
		super();
		errorCounter = new MessageCounter();
		warningCounter = new MessageCounter();
		super.setName(APPENDER_NAME);
	}

	@Override
	protected void append(LoggingEvent event) {
		Level lvl = event.getLevel();
		// ERROR and above count as errors; only exactly WARN counts as a warning, and lower levels
		// are ignored.
		if (lvl.toInt() >= Level.ERROR_INT) {
			// Also applies to FATAL level
			errorCounter.increment();
		} else if (lvl.toInt() == Level.WARN_INT) {
			warningCounter.increment();
		}
	}

	public void close() {
		// do nothing
	}

	/**
	 * Events are only counted, never formatted, so no layout is needed.
	 */
	public boolean requiresLayout() {
		return false;
	}

	public MessageCount getErrorCount() {
		return errorCounter.getMessageCount();
	}

	public MessageCount getWarningCount() {
		return warningCounter.getMessageCount();
	}

}
