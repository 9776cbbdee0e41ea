package ricoh.ant;

import java.util.logging.Level;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An abstract base class for ant custom tasks which filters log messages
 * against a local alert level and a verbosity flag.
 * 
 * Messages at or above the alert level are always logged; when the task
 * is verbose, all messages are logged.  One way of turning the verbose
 * flag on is to set the property LoggingTask.DEBUG_PROP_FLAG in the
 * project.  Setting the alert level to "off" suppresses all messages.
 * 
 */
public abstract class LoggingTask extends Task {
	private boolean verbose;
	private int alertLevel;
	private boolean debugOn;
	public final static String DEBUG_PROP_FLAG = "ricoh.ant.debugOn";

	/**
	 * Perform default routine setup tasks.
	 */
	public final void init() {
		// Default alert level INFO, so FINE and lower are dropped unless verbose or debug is on.
		alertLevel = Level.INFO.intValue();

		// debugging is turned on, so set global verbosity
		if (getProject().getProperty(DEBUG_PROP_FLAG) != null) {
			this.debugOn = true;
			this.setVerbose(true);
		}

		initialize();
	}

	/**
	 * Called at the end of init() so that derived tasks may perform
	 * their own setup.
	 */
	public abstract void initialize();

	/**
	 * Overrides the default log method to check against the verbosity flag
	 * and a local alert level.  Nothing is logged when the alert level is off
	 * or the message is null.
	 * @param msg The message to log
	 * @param msgLevel The level of the message
	 */
	public final void log(String msg, int msgLevel) {
		// OFF suppresses everything, even when verbose or debug is on.
		if (this.alertLevel == Level.OFF.intValue()) {
			return;
		}
		if (msg != null) {
			// Levels are java.util.logging integers, so Ant's own small priority numbers passed
			// here rank below INFO. A message that passes goes to Ant at Ant's own priority.
			if (msgLevel >= this.alertLevel 
					|| this.verbose 
					|| this.debugOn) {
				super.log(msg, msgLevel >= Level.SEVERE.intValue() ? Project.MSG_ERR
						: msgLevel >= Level.WARNING.intValue() ? Project.MSG_WARN
						: Project.MSG_INFO);
			}
		}
	}

	/**
	 * Overrides the original log method to integrate with this class' 
	 * overriding log method
	 * 
	 * @param msg The message to log at the info level
	 */
	public void log(String msg) {
		log(msg, Level.INFO.intValue());
	}

	/**
	 * Logs a message at the given java.util.logging level.
	 * @param msg The message to log
	 * @param msgLevel The level of the message
	 */
	public void log(String msg, Level msgLevel) {
		this.log(msg, msgLevel.intValue());
	}

	/**
	 * Sets the alert level for filtering out all log messages below that
	 * level.  An overall verbose state takes precedence over this value.
	 * @param alertLevel The level below which messages are filtered out
	 * 
	 * @see #setAlertLevel(String level)
	 * @see #setVerbose(boolean verbose)
	 */
	protected void configAlertLevel(Level alertLevel) {
		this.alertLevel = alertLevel.intValue();
	}

	/**
	 * Results in an alert level being set for all subclassed ant tasks.
	 * 
	 * @param level A level to set
	 * @see #setVerbose(boolean verbose)
	 */
	public void setAlertLevel(String level) {
		// Case-insensitive; unrecognized names leave the level unchanged, and null throws.
		if (level.toLowerCase().equals("severe")) {
			this.configAlertLevel(Level.SEVERE);
		}
		if (level.toLowerCase().equals("warning")) {
			this.configAlertLevel(Level.WARNING);
		}
		if (level.toLowerCase().equals("info")) {
			this.configAlertLevel(Level.INFO);
		}
		if (level.toLowerCase().equals("config")) {
			this.configAlertLevel(Level.CONFIG);
		}
		if (level.toLowerCase().equals("fine")) {
			this.configAlertLevel(Level.FINE);
		}
		if (level.toLowerCase().equals("finer")) {
			this.configAlertLevel(Level.FINER);
		}
		if (level.toLowerCase().equals("finest")) {
			this.configAlertLevel(Level.FINEST);
		}
		if (level.toLowerCase().equals("off")) {
			this.configAlertLevel(Level.OFF);
		}
	}
	
	/**
	 * Sets whether all messages are logged regardless of the alert level.
	 * @param isVerbose true to log all messages
	 */
	public void setVerbose(boolean isVerbose) {
		this.verbose = isVerbose;
	}

	/**
	 * Performs the work of the derived task.
	 */
	public abstract void execute();

}
