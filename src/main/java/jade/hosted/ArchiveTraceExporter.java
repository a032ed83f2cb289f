/*
 * Asks an ArchiveStore to save its read trace to a destination file on a single daemon thread,
 * repeating on a fixed delay. Any IOException from a save goes to the Errors callback, so it does
 * not stop later runs. close interrupts the worker, and awaitStopped lets a caller wait until it
 * has finished.
 */
package jade.hosted;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class ArchiveTraceExporter implements Closeable {
	interface Errors {
		void report(IOException error);
	}

	private final ScheduledExecutorService worker;

	ArchiveTraceExporter(final ArchiveStore store, final File destination,
			final Errors errors, long periodMillis) {
		worker = Executors.newSingleThreadScheduledExecutor(
				new ThreadFactory() {
			public Thread newThread(Runnable task) {
				Thread thread = new Thread(task, "jade-archive-trace");
				thread.setDaemon(true);
				return thread;
			}
		});
		// Fixed delay measures each period from the end of the previous save, so saves never
		// overlap; the first save runs one period after construction.
		worker.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try { store.saveReadTraceIfChanged(destination); }
				catch (IOException error) { errors.report(error); }
			}
		}, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
	}

	ArchiveTraceExporter(ArchiveStore store, File destination,
			Errors errors) {
		this(store, destination, errors, 10000);
	}

	public void close() {
		worker.shutdownNow();
	}

	boolean awaitStopped(long millis) throws InterruptedException {
		return worker.awaitTermination(millis, TimeUnit.MILLISECONDS);
	}
}
