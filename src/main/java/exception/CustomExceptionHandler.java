package exception;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Crash log: writes the stack trace of an uncaught exception to a file in localPath, posts it to
 * url when there is one, then hands the exception on to the handler that was installed before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final String localPath;
	private final String url;

	public CustomExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		this.url = url;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// LoginActivity installs one on every start: a new one replaces an old one instead of
		// wrapping it, so a crash is logged once.
		this.defaultHandler = (previous instanceof CustomExceptionHandler)
				? ((CustomExceptionHandler) previous).defaultHandler : previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		printWriter.close();
		final String stacktrace = result.toString();
		final String filename = System.currentTimeMillis() + ".stacktrace";

		writeToFile(stacktrace, filename);
		if (url != null) {
			// The crashing thread may be the main one, where network calls are refused; the post
			// gets a few seconds before the process goes down.
			Thread sender = new Thread() {
				@Override
				public void run() {
					sendToServer(stacktrace, filename);
				}
			};
			sender.start();
			try {
				sender.join(5000);
			} catch (InterruptedException ignored) {
			}
		}

		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, e);
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			File dir = new File(localPath);
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, filename));
			writer.write(stacktrace);
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendToServer(String stacktrace, String filename) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "filename=" + URLEncoder.encode(filename, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
