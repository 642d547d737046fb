/*
 * Subscribes to a card using the CardID, otp and level read from the first bundle. It tags the
 * returned bundle "privatecardsub" so a shared listener can tell results apart.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public final class PrivateCardSubTask extends BaseTask<Bundle>
{
	public PrivateCardSubTask(Context context, TaskListener listener)
	{
		super(context, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		String cardID = params[0].getString("CardID");
		String otp = params[0].getString("otp");
		String level = params[0].getString("level");

		// subscribeCard takes level before otp.
		Bundle bundle = repository.subscribeCard(cardID, level, otp);
		bundle.putString("task", "privatecardsub");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		// The super call creates the CardApi that doInBackground uses.
		super.onPreExecute();
	}
}
