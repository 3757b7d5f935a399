/*
 * Empty abstract base for tasks that run as a plain Runnable.
 */
package app.scheduler;

public abstract class BaseTask implements Runnable {
}
