/*
 * Runs named processings on a fixed pool of worker threads. run registers a numbered handle under
 * the executor lock and queues a runnable. A worker takes the first queued task whose name is not
 * already running, so tasks with the same name run one after another while different names run in
 * parallel. Each handle moves from WAITING to RUNNING to a final state and wakes anyone waiting
 * for it. Disabling is allowed only once every registered task has finished, and stop ends the
 * workers and waits for them.
 */
package com.garnolor.dqd.internal.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.threads.ThreadSet;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.parameters.DqdRuntimeParameters;
import com.garnolor.dqd.core.DqdTaskResult;
import com.garnolor.dqd.core.DqdTaskResultCode;
import com.garnolor.dqd.core.DqdTaskStatus;
import com.garnolor.dqd.core.IDqdExecutor;
import com.garnolor.dqd.internal.engine.process.DqdProcessingReporter;
import com.garnolor.dqd.internal.engine.process.IDqdProcessingInfo;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DqdExecutor implements IDqdExecutor {

	private static final int THREAD_POOL_SIZE = DqdRuntimeParameters.DQD_EXECUTOR_PARALLEL;

	private final ILogger logger;
	private boolean enabled = true;
	/**
	 * Guards enabled, idSeed, tasks and tasksById; the runner uses its own separate lock.
	 */
	private final Object lockObject = new Object();
	private final Runner runner;
	private long idSeed = 0;
	/**
	 * Handles are only ever added, never removed, so the list and map keep every task run since
	 * construction, including finished ones.
	 */
	private final List<DqdTaskHandle> tasks = new ArrayList<>();
	private final Map<Long, DqdTaskHandle> tasksById = new HashMap<>();

	public DqdExecutor(ILogger logger) throws DqdConfigException {
		this.logger = logger;
		this.runner = new Runner(THREAD_POOL_SIZE, logger);
	}

	/**
	 * Get current tasks.
	 */
	public List<IDqdTaskHandle> getTasks() {
		synchronized (lockObject) {
			return new ArrayList<IDqdExecutor.IDqdTaskHandle>(tasks);
		}
	}

	/**
	 * Return task with specified id, or <code>null</code>.
	 */
	public IDqdExecutor.IDqdTaskHandle getTaskById(long id) {
		synchronized (lockObject) {
			return tasksById.get(id);
		}
	}

	/**
	 * Disable engine.
	 *
	 * @throws DqdException
	 *             if there is any running task.
	 */
	public void disable() throws DqdException {
		// tasks can be only finished tasks
		synchronized (lockObject) {
			// check for running tasks
			for (DqdTaskHandle task: tasks) {
				// A task that is still WAITING or RUNNING blocks disabling, and the exception
				// names the first such task found.
				if (!task.getStatus().isFinished()) {
					throw new DqdException("Cannot disable DQD engine because of task " + task + " in state " + task.getStatus().name());
				}
			}

			enabled = false;
		}
	}

	/**
	 * Enable engine.
	 */
	public void enable() throws DqdException {
		synchronized (lockObject) {
			this.enabled = true;
		}
	}

	/**
	 * Return true if there is no active task.
	 */
	public boolean isIdle() {
		synchronized (lockObject) {
			// An empty list counts as idle; otherwise every task must report a finished status.
			return tasks.isEmpty() || tasks.stream().allMatch(task -> task.getStatus().isFinished());
		}
	}

	public void stop() {
		runner.stop();
	}

	public IDqdTaskHandle run(String name, IDqdRunnableProcessing processing) throws DqdException {
		// Created before taking the lock, the reporter serves as the processing's progress
		// reporter. It is also the handle's source for its name, timestamps and subtasks.
		DqdProcessingReporter progressReporter = new DqdProcessingReporter(name, logger);

		DqdTaskHandle taskHandle;
		synchronized (lockObject) {
			if (!enabled) {
				throw new DqdException("Cannot run processing because engine is disabled.");
			}

			// Pre-increment makes the first id 1. Ids are unique within one executor because
			// idSeed only grows, and only under the lock.
			taskHandle = new DqdTaskHandle(++idSeed, progressReporter, logger);
			tasks.add(taskHandle);
			tasksById.put(taskHandle.getId(), taskHandle);
		}

		DqdTaskRunnable task = new DqdTaskRunnable(taskHandle, name, progressReporter, processing);
		// Queued after the executor lock is released. If the runner is stopped, enqueue throws
		// IllegalStateException after the handle is already registered.
		runner.enqueue(task);

		return taskHandle;
	}

	private class DqdTaskRunnable implements Runnable {

		private final DqdTaskHandle taskHandle;
		private final String name;
		private final IDqdProcessingReporter progressReporter;
		private final IDqdRunnableProcessing processing;

		private DqdTaskRunnable(DqdTaskHandle taskHandle, String name, IDqdProcessingReporter progressReporter, IDqdRunnableProcessing processing) {
			this.taskHandle = taskHandle;
			this.name = name;
			this.progressReporter = progressReporter;
			this.processing = processing;
		}

		/**
		 * Tasks with the same name never run at the same time.
		 */
		private String getRequiredLock() {
			// The name is the lock key, so two runs with the same name never run at once.
			return this.name;
		}

		@Override
		public void run() {
			progressReporter.taskStarted();
			taskHandle.taskStarted();
			try {
				// Any Throwable from the processing, errors included, becomes a FAILURE result
				// instead of reaching the worker thread.
				processing.run(progressReporter);
				taskHandle.setResult(DqdTaskResultCode.OK, null);
			} catch (Throwable e) {
				taskHandle.setResult(DqdTaskResultCode.FAILURE, e);
			} finally {
				// Runs on every path out of run, so the reporter is marked finished and the
				// processing disposed whether or not it succeeded.
				progressReporter.taskFinished();
				processing.dispose();
			}
		}
	}

	private class DqdTaskHandle implements IDqdTaskHandle {

		private final long id;
		/**
		 * Volatile so that getStatus, as used by disable and isIdle, sees updates without taking
		 * the handle's monitor.
		 */
		private volatile DqdTaskStatus status = DqdTaskStatus.WAITING;
		private DqdTaskResult result;
		private final IDqdProcessingInfo processingInfo;
		private final ILogger logger;

		public DqdTaskHandle(long id, IDqdProcessingInfo processingInfo, ILogger logger) {
			this.id = id;
			this.processingInfo = processingInfo;
			this.logger = logger;
		}

		public void taskStarted() {
			status = DqdTaskStatus.RUNNING;

			logger.info(MessageFormat.format("Task #{0} {1} started", id, processingInfo.getName()));
		}

		public void setResult(DqdTaskResultCode resultCode, Throwable exception) {
			synchronized (this) {
				// A second call finds a non-null result and fails the assertion.
				AssertUtil.assertNull(result, "Trying to set result of DQD task more than once");

				// If another thread set ABORTING, the result becomes ABORTED whatever the
				// processing did. For example, a processing that returns normally after being
				// marked ABORTING ends as ABORTED, not FINISHED_OK.
				if (status == DqdTaskStatus.ABORTING) {
					// task was marked as aborting by someone else
					resultCode = DqdTaskResultCode.ABORTED;
				}

				result = new DqdTaskResult(resultCode, exception);
				switch (resultCode) {
				case OK:
					status = DqdTaskStatus.FINISHED_OK;
					break;
				case FAILURE:
					status = DqdTaskStatus.FINISHED_FAILURE;
					break;
				case ABORTED:
					status = DqdTaskStatus.ABORTED;
					break;
				default:
					throw new IllegalStateException("Unknown result code: " + resultCode);
				}
				notifyAll();
			}
			// Logs outside the monitor using the possibly replaced code, so an aborted task is
			// logged as finished with ERROR.
			if (resultCode == DqdTaskResultCode.OK) {
				logger.info(MessageFormat.format("Task #{0} {1} finished successfully.", id, processingInfo.getName()));
			} else {
				if (exception != null) {
					logger.warn(MessageFormat.format("Task #{0} {1} finished with ERROR:", id, processingInfo.getName()), exception);
				} else {
					logger.warn(MessageFormat.format("Task #{0} {1} finished with ERROR", id, processingInfo.getName()));
				}
			}
		}

		/**
		 * Wait for task to complete and then return a result.
		 *
		 * @return task result
		 * @throws InterruptedException
		 *             if interrupted
		 */
		@Override
		public DqdTaskResult waitFor() throws InterruptedException {
			synchronized (this) {
				// The loop repeats the check after every wake-up; result is assigned under the
				// same monitor right before notifyAll.
				while (this.result == null) {
					wait();
				}
				return this.result;
			}
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public DqdTaskStatus getStatus() {
			return status;
		}

		@Override
		public DqdTaskResult getResult() {
			return result;
		}

		@Override
		public String getName() {
			return processingInfo.getName();
		}

		@Override
		public Date getStartTimestamp() {
			return processingInfo.getStartTimestamp();
		}

		@Override
		public Date getFinishTimestamp() {
			return processingInfo.getFinishTimestamp();
		}

		@Override
		public List<IDqdProcessingInfo> getSubtasks() {
			return processingInfo.getSubtasks();
		}

		@Override
		public String toString() {
			return MessageFormat.format("#{0} {1}", id, processingInfo.getName());
		}

	}

	private static class Runner {

		private final ILogger logger;
		private boolean stopped;
		private final Object lockObject = new Object();
		private final ThreadSet threads;
		private List<DqdTaskRunnable> queue = new ArrayList<>();
		private Set<String> activeLocks = new HashSet<>();

		public Runner(int poolSize, ILogger logger) {
			this.threads = new ThreadSet(getClass().getName());
			threads.enqueue(new InnerRunnable(), poolSize);
			this.logger = logger;
		}

		public void stop() {
			synchronized (lockObject) {
				// Setting the flag and notifying all waiters under the lock makes each idle worker
				// wake, see stopped and return. A busy worker returns after its current task, and
				// queued tasks not yet taken are never run.
				stopped = true;
				lockObject.notifyAll();
			}

			try {
				// Blocks until the workers end; if interrupted, the interrupt is logged and stop
				// returns without waiting further.
				threads.join();
			} catch (InterruptedException e) {
				logger.fatal("Interrupted while waiting for DqdExecutor threadPool to finish", e);
			}
		}

		public void enqueue(DqdTaskRunnable runnable) {
			synchronized (lockObject) {
				if (stopped) {
					throw new IllegalStateException("The executor is already stopped");
				}

				queue.add(runnable);
				lockObject.notify();
			}
		}

		private DqdTaskRunnable dequeueRunnableJob() {
			synchronized (lockObject) {
				// Scans in queue order and takes the first task whose name holds no active lock.
				// For example, with queue [A, B, A] and A running, B is taken and both A entries
				// stay queued.
				for (DqdTaskRunnable runnable : queue) {
					if (!activeLocks.contains(runnable.getRequiredLock())) {
						queue.remove(runnable);
						// The name is locked before the monitor is released, so no other worker
						// can take a task with the same name.
						activeLocks.add(runnable.getRequiredLock());
						return runnable;
					}
				}

				// null means nothing can run now: either the queue is empty or every queued name
				// is locked.
				return null;
			}
		}

		private void releaseLock(DqdTaskRunnable runnable) {
			synchronized (lockObject) {
				activeLocks.remove(runnable.getRequiredLock());
				// Freeing a name may make a queued task with that name runnable, so one waiting
				// worker is woken.
				lockObject.notify();
			}
		}

		private class InnerRunnable implements Runnable {

			@Override
			public void run() {
				while (true) {
					DqdTaskRunnable runnable;
					synchronized (lockObject) {
						if (stopped) {
							return;
						}
						runnable = dequeueRunnableJob();
						if (runnable == null) {
							try {
								// Interrupts are ignored; after any wake-up, the loop checks
								// stopped and the queue again.
								lockObject.wait();
							} catch (InterruptedException e) {
								// no need to handle
							}
							continue;
						}
					}

					try {
						runnable.run();
					} catch (Throwable t) {
						// Not even DQC runtime exceptions should get here.
						System.err.println("Failed to execute DQD task:");
						t.printStackTrace();
					}
					// Reached even if run threw, because every Throwable is caught above, so a
					// name never stays locked after its task.
					releaseLock(runnable);
				}
			}

		}

	}

}
