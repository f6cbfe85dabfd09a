/*
 * Runs a Task on a new daemon thread and blocks the caller until it ends, returning its result. If
 * doTask throws, the exception is printed and rethrown wrapped in a RuntimeException. An Error
 * escapes the thread instead, leaving the cause null.
 */
package be.belvino.util;

public final class ThreadedTask {

  private ThreadedTask() {
    // do nothing
  }
  
	public interface Task<O> {
		public O doTask() throws Exception;
	}

	public static <O> O execTask(Task<O> task) throws InterruptedException {
		TaskThread<O> thread = new TaskThread<O>(task);
		thread.start();
		thread.join();
		if (!thread.finished)
			throw new RuntimeException("Task did not terminate correctly",
					thread.ex);
		return thread.result;
	}


	private static class TaskThread<O> extends Thread {

		public boolean finished = false;
		public Exception ex;
		public O result = null;
		private Task<O> task;

		TaskThread(Task<O> t) {
			task = t;
			setDaemon(true);
		}

		@Override
        public void run() {
			finished = false;
			try {
				result = task.doTask();
				finished = true;
			} catch (Exception e) {
				e.printStackTrace();
				ex = e;
			}
		}
	}
}
