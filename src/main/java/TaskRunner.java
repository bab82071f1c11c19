/**
 * Runnable that wraps execute with listener callbacks: onEnter before it, onReady after a normal
 * finish, or onError with the caught exception. Subclasses override execute, and the listener is
 * optional.
 */
class TaskRunner implements Runnable
{
	protected final App owner;

	/// слушатель.
	private StepListener listener;

	public TaskRunner(App owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		try
		{
			if (listener != null) listener.onEnter();
			execute();
			if (listener != null) listener.onReady();
		}
		catch (Exception e)
		{
			if (listener != null) listener.onError(e);
		}
	}

	/**
	  Выполнение задачи.
	*/
	protected void execute()
	{
		// ничего
	}

	public final void setListener(StepListener listener)
	{
		this.listener = listener;
	}
}
