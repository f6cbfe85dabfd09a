package be.belvino.util.swing.task;

/**
 * Represents a task that can be executed in a potentially long-running Thread
 * in a {@link ProgressDialog}.
 */
public interface Task<Result> {
    
    /**
     * Returns the title of this task.
     */
    public String getTitle();
    
    /**
     * Returns the current status of this task or {@code null} if the task
     * does not want a status to be displayed.
     */
    public String getStatus();
    
    /**
     * Returns the current progress of this task as a number in the range 
     * {@code [0, 1]} or a negative number indicating indeterminate progress.
     */
    public float getProgress();
    
    /**
     * Executes this task and returns its result.
     */
    public Result execute()throws Exception;
    
} // interface Task
