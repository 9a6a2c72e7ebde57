/*
 * Prints one line of heap figures in whole megabytes, rounded down; used is total minus free, and
 * max is the most the JVM may grow to.
 */
package ai.utils;

/**
 * Prints the memory figures of this JVM.
 */
public final class MonitorUtils {

	private static final long MB = 1024 * 1024;

	private MonitorUtils() {
	}

	public static void printVM(String label) {
		Runtime rt = Runtime.getRuntime();
		System.out.println(label + " used=" + (rt.totalMemory() - rt.freeMemory()) / MB + "MB free="
				+ rt.freeMemory() / MB + "MB total=" + rt.totalMemory() / MB + "MB max=" + rt.maxMemory() / MB + "MB");
	}
}
