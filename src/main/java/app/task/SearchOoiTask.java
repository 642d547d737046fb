/*
 * Searches places by the value stored under "tag", near the latitude and longitude read from
 * ContextUtils. It stores the result in a new bundle through SearchBaseTask.putResult and tags it
 * "SearchOOI".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.util.ContextUtils;

public final class SearchOoiTask extends SearchBaseTask
{
	private Context taskContext;

	public SearchOoiTask(Context context, TaskListener listener)
	{
		super(context, listener);
		// Kept for the location lookups in doInBackground.
		this.taskContext = context;
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		String tag = params[0].getString("tag");
		double latitude = ContextUtils.getLatitude(taskContext);
		double longitude = ContextUtils.getLongitude(taskContext);

		Bundle bundle = new Bundle();
		SearchBaseTask.putResult(bundle, repository.searchPlaceByTag(tag, latitude, longitude));
		bundle.putString("task", "SearchOOI");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
