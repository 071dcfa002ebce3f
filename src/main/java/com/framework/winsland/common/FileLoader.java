/*
 * A process-wide daemon thread, made lazily by getInstance, that does nothing but wait on its own
 * monitor until exitRun sets exit and wakes it. exitRun also clears the singleton, so the next
 * getInstance returns a fresh thread that the caller still has to start().
 */
package com.framework.winsland.common;

/**
 * 说明：进程级后台加载线程，应用启动时start，退出时exitRun结束。
 */
public class FileLoader extends Thread {

	private static FileLoader instance = null;
	private volatile boolean exit = false;

	private FileLoader() {
		super("FileLoader");
		setDaemon(true);
	}

	public static synchronized FileLoader getInstance() {
		if (instance == null) {
			instance = new FileLoader();
		}
		return instance;
	}

	public void run() {
		synchronized (this) {
			// Re-checking exit sends spurious wakeups and interrupts back to waiting.
			while (!exit) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * 说明：结束线程，下次getInstance得到新的实例
	 */
	public void exitRun() {
		synchronized (this) {
			exit = true;
			notifyAll();
		}
		synchronized (FileLoader.class) {
			instance = null;
		}
	}
}
