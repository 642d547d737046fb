/*
 * Runs a background job on AsyncTask and relays each lifecycle callback to a swappable
 * TaskListener, so the UI side can detach and reattach while the job runs. onPreExecute builds the
 * CardApi that subclasses call in doInBackground, so overrides must call super first. On
 * completion, and on cancellation while a listener is attached, a host set through setHost is cast
 * to BackgroundTaskFragment and told to run its next task.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.config.ApiConfig;
import app.ui.BackgroundTaskFragment;
import app.util.CardApi;

public class BaseTask<T> extends AsyncTask<Bundle, Bundle, T>
{

	public static interface TaskListener<T>
	{
		void onPreExecute();

		void onProgressUpdate(Bundle data);

		void onPostExecute(T result);

		void onCancelled();

		void onAttatchAgain();

		void onAllFinished();
	}

	public static interface TaskHost
	{

	}

	protected CardApi repository;
	protected Boolean attached = false;
	protected Context context;
	protected TaskListener listener;
	protected TaskHost host;

	/**
	 * attached starts true only when a listener is given; host stays null until setHost is called.
	 */
	public BaseTask(Context activity, TaskListener listener)
	{
		this.context = activity;
		this.listener = listener;
		if (listener != null)
			this.attached = true;
		this.host = null;
	}

	public void detach()
	{
		// With the listener null, callbacks that arrive while detached are dropped by the null
		// checks below.
		listener = null;
		attached = false;
		synchronized (attached)
		{
			attached.notify();
		}

	}

	@SuppressWarnings("unchecked")
	public void attach(TaskListener listener)
	{
		attached = true;
		this.listener = listener;
		synchronized (listener)
		{
			listener.onAttatchAgain();
			listener.notify();
		}
		synchronized (attached)
		{
			attached.notify();
		}
	}

	public void setHost(TaskHost host)
	{
		this.host = host;
	}

	@Override
	protected T doInBackground(Bundle... params)
	{
		throw null;
	}

	@SuppressWarnings("unchecked")
	protected final void onCancelled()
	{
		if (listener != null)
		{
			listener.onCancelled();
			if (host != null)
				((BackgroundTaskFragment) host).runNextTask();
		}
	}

	@SuppressWarnings("unchecked")
	protected final void onPostExecute(T result)
	{
		// The host is told to run the next task before the listener sees this result.
		if (host != null)
			((BackgroundTaskFragment) host).runNextTask();
		if (listener != null)
			listener.onPostExecute(result);
	}

	@SuppressWarnings("unchecked")
	protected void onPreExecute()
	{
		repository = new CardApi(context, ApiConfig.DEFAULT);
		if (listener != null)
			listener.onPreExecute();
	}

	@SuppressWarnings("unchecked")
	protected final void onProgressUpdate(Bundle[] params)
	{
		if (listener != null)
			listener.onProgressUpdate(params[0]);
	}

}
