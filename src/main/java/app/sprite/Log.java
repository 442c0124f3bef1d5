/*
 * Writes diagnostic lines to standard output with an "[Info] " or "[Exception] " prefix; exception
 * then also prints the stack trace.
 */
package app.sprite;

public final class Log {
	public static void info(String message) {
		String line = new StringBuffer().append("[Info] ").append(message).toString();
		System.out.println(line);
	}

	public static void exception(Exception e) {
		String line = new StringBuffer().append("[Exception] ").append(e.getMessage()).toString();
		System.out.println(line);
		e.printStackTrace();
	}
}
