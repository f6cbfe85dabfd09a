/*
 * Runs Runnables on reusable daemon threads, creating up to maxthreads of them on demand. The
 * executors array holds idle threads. invokeLater takes one out and hands it work, starts a new
 * thread while under the limit, or waits up to timeout milliseconds for release to return one.
 * After stop, idle threads wake and exit, and busy ones exit after their current task.
 */
package be.belvino.util;

public final class ThreadPool
{
	public static final int DEFAULT_TIMEOUT = 30 * 1000; // 30 seconds

	private final int priority;
	private final int timeout;
	private final Executor[] executors;
	/**
	 * Counts threads created so far; only the first size slots of executors are ever filled.
	 */
	private int size = 0;
	private volatile boolean running = true;

	public ThreadPool( final int maxthreads, final int timeout, final int priority )
	{
		this.priority = priority;
		this.timeout = timeout;
		executors = new Executor[maxthreads];
	}

	public ThreadPool( final int maxthreads, final int timeout )
	{
		this( maxthreads, timeout, Thread.NORM_PRIORITY );
	}

	public ThreadPool( final int maxthreads )
	{
		this( maxthreads, ThreadPool.DEFAULT_TIMEOUT );
	}

	public void stop()
	{
		synchronized( this )
		{
			if( !running )
				return;
			running = false;
		}

		for( int i=0; i < size; i++ )
		{
			if( executors[i] != null )
			{
				synchronized( executors[i] )
				{
				    executors[i].notify();
					executors[i] = null;
				}
			}
		}
	}
	
	public synchronized Thread invokeLater( final Runnable notify )
	{
		if( notify == null )
			throw new NullPointerException();

		final long sleep = System.currentTimeMillis() + timeout;
		
		try
		{
			while (true)
			{
				if( !running )
					throw new IllegalStateException( "not running" );
					
				for( int i=0; i < size; i++ )
				{
					if( executors[i] != null )
					{
						final Executor e = executors[i];
						executors[i] = null;
						e.setWork( notify );
						return e;
					}
				}
				
				// The new thread is not stored here; it joins the idle slots only when it releases
				// itself after its first task.
				if( size < executors.length )
					return new Executor( notify, ++size );
					
				// The deadline is fixed before the loop, so repeated wakeups never extend the
				// total wait.
				final long sleepfor = sleep-System.currentTimeMillis();
				if( sleepfor <= 0 )
					throw new IllegalStateException("timeout, all threads busy");
				
				// no break, go sleep
				wait( sleepfor );
			}
		} catch (final InterruptedException e)
		{
			throw new IllegalStateException( e.toString() );
		}
	}

	private synchronized void release( final Executor e )
	{
		if( !running )
			return;

		for( int i=0; i < size; i++)
		{
			if( executors[i] == null )
			{
				executors[i] = e;
				break;
			}
		}
		
		notify();
	}

	private final class Executor extends Thread
	{
		private Runnable work;

		private Executor( final Runnable start, final int num )
		{
		    super( "ThreadPool.Executor-"+num+"/"+executors.length );
			setDaemon( true );
			setPriority( priority );
			work = start;
			start();
		}

		private synchronized void setWork( final Runnable work )
		{
			this.work = work;
			notify();
		}

		private synchronized Runnable getWork() throws InterruptedException
		{
			while (running)
			{
				if( work != null )
				{
					final Runnable ret = work;
					work = null;
					return ret;
				}
				wait();
			}
			return null;
		}

		@Override
        public void run()
		{
			while( true )
			{
				Runnable run = null;
				try
				{
					run = getWork();
					if( run == null )
						break;

					run.run();
				}
				catch (final Throwable e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Clears any interrupt left by the task so it cannot break the next wait in
					// getWork.
					interrupted();
					if( run != null )
						release( this );
				}
			}
		}
	}
}
