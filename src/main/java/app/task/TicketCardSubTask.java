/*
 * Subscribes by ticket using the "serial" value and an optional "ticketcardid", and tags the
 * returned bundle "ticketcardsub".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public final class TicketCardSubTask extends BaseTask<Bundle>
{
	public TicketCardSubTask(Context context, TaskListener listener)
	{
		super(context, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		String serial = params[0].getString("serial");
		// A missing key yields null, which is passed unchanged to subscribeByTicket.
		String cardID = params[0].getString("ticketcardid", null);

		Bundle bundle = repository.subscribeByTicket(serial, cardID);
		bundle.putString("task", "ticketcardsub");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
