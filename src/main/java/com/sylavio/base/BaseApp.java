/*
 * Runs a bootstrap of numbered tasks for the application. onCreate calls onPreInit and then, if
 * needsBootstrap allows, creates a UI handler, a background HandlerThread and the task mask, and
 * schedules the start 500 ms later. At start, each task whose bit is set in the mask runs: task 0
 * on the dedicated worker thread, which is then quit, and the others on the AppExecutors executor.
 * Each completion sets a bit in doneMask on the UI thread and is reported to state listeners.
 * Progress listeners are kept separately and are fed by subclasses through notifyProgress.
 */
package com.sylavio.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseApp extends MultiDexApplication {

  /**
   * Set only in initialize, so getUiHandler returns null when the bootstrap has not run.
   */
  private static Handler uiHandler;
  private Handler workerHandler;
  private HandlerThread workerThread;
  private List<StateListener> stateListeners;
  protected List<ProgressListener> progressListeners;
  /**
   * Bit i of taskMask marks task i to run; doneMask gains bit i, on the UI thread, when task i
   * finishes.
   */
  private int taskMask;
  private int doneMask;
  private boolean started;
  private Runnable delayedStart;

  /**
   * Final, so subclasses hook in through onPreInit and the abstract methods.
   */
  @Override
  public final void onCreate() {
    super.onCreate();
    onPreInit();
    if (needsBootstrap()) {
      initialize();
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    if (stateListeners != null) {
      stateListeners.clear();
    }
  }

  private void quitThread(HandlerThread thread) {
    try {
      if (thread != null) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
          thread.quitSafely();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
          thread.quit();
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * The handlers and the listener list exist before initTasks and scheduleStart, because the
   * delayed start and listener registration rely on them.
   */
  private void initialize() {
    AppExecutors.init(this);
    uiHandler = new Handler();
    workerThread = new HandlerThread("SelbeZo-Worker", Process.THREAD_PRIORITY_BACKGROUND);
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
    taskMask = getTaskMask();
    stateListeners = new ArrayList<>();
    initTasks();
    scheduleStart(500);
  }

  /**
   * Reposting removes any pending start first, so a call made before the start replaces the delay;
   * for example, scheduleStart(0) runs the tasks at once instead of after 500 ms. After the start,
   * calls have no effect.
   */
  public void scheduleStart(int delay) {
    if (!started) {
      if (delayedStart == null) {
        delayedStart = new Runnable() {
          @Override
          public void run() {
            if (started) return;
            started = true;
            // For example, taskMask 0b101 with a task count of 3 runs tasks 0 and 2.
            for (int i = 0; i < getTaskCount(); i++) {
              if ((taskMask & (1 << i)) > 0) {
                runTask(i);
              }
            }
          }
        };
      }
      uiHandler.removeCallbacks(delayedStart);
      uiHandler.postDelayed(delayedStart, delay);
    }
  }

  /**
   * The task runs off the UI thread, and the bookkeeping is posted back, so doneMask and the
   * listeners are touched only on the UI thread.
   */
  private void runTask(final int task) {
    Runnable job = new Runnable() {
      @Override
      public void run() {
        executeTask(task);
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            doneMask |= 1 << task;
            notifyStateListeners(task);
          }
        });
        // task 0 runs on the worker thread, which is shut down once it is done
        if (task == 0) {
          quitThread(workerThread);
          workerThread = null;
          workerHandler = null;
        }
      }
    };
    if (task == 0) {
      workerHandler.post(job);
    } else {
      AppExecutors.getInstance().getExecutor().execute(job);
    }
  }

  private void notifyStateListeners(int lastCompletedTask) {
    // Iterating over a copy lets a listener remove itself during its callback.
    for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
      listener.onTaskDone(lastCompletedTask, doneMask, taskMask);
    }
  }

  public final void addStateListener(final StateListener stateListener) {
    if (stateListener != null && !stateListeners.contains(stateListener)) {
      stateListeners.add(stateListener);
      // A listener added after some tasks have finished gets a catch-up callback with -1 as the
      // last completed task.
      if (doneMask > 0) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            stateListener.onTaskDone(-1, doneMask, taskMask);
          }
        });
      }
    }
  }

  public final void removeStateListener(StateListener stateListener) {
    if (stateListener != null)
      stateListeners.remove(stateListener);
  }

  public final void addProgressListener(ProgressListener l) {
    if (progressListeners == null)
      progressListeners = new ArrayList<>();
    if (l != null && !progressListeners.contains(l)) {
      progressListeners.add(l);
    }
  }

  public final void removeProgressListener(ProgressListener l) {
    if (l != null && progressListeners != null) {
      progressListeners.remove(l);
    }
  }

  protected final void notifyProgress(int progress) {
    // Does nothing until a progress listener has been added.
    if ((progressListeners != null) && (progressListeners.size() > 0)) {
      for (ProgressListener progressListener : progressListeners) {
        progressListener.onProgress(progress);
      }
    }
  }

  public final Handler getUiHandler() {
    return uiHandler;
  }

  /**
   * Also true when taskMask is 0.
   */
  public final boolean isAllDone() {
    return doneMask == taskMask;
  }

  public final boolean isTaskDone(int task, int master) {
    // When master is a real task index from a normal callback, this is true only for that task;
    // when master is negative, as in the catch-up call, it checks doneMask.
    return (task == master) || ((master < 0) && ((doneMask & (1 << task)) > 0));
  }

  protected void onPreInit() {

  }

  public abstract int getTaskCount();

  public abstract int getTaskMask();

  public abstract void initTasks();

  public abstract void executeTask(int index);

  public abstract boolean needsBootstrap();

  public interface ProgressListener {
    void onProgress(int progress);
  }

  public interface StateListener {
    void onTaskDone(int lastCompletedTask, int completeMask, int totalMask);
  }
}
