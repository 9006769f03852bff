package de.lanvotia.epass;

/***
 * Callback handler for log entries.
 * @deprecated
 */
@Deprecated
public interface OnLogging
{
	/**
	 * Callback for log entries.
	 * @param message The log message.
	 */
	void onLogging(String message);
}
