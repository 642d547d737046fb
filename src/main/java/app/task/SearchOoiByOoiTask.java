/*
 * Searches places by the name stored under "ooi", near the latitude and longitude read from
 * ContextUtils. It stores the result in a new bundle through SearchBaseTask.putResult and tags it
 * "SearchOOIbyOOI".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.util.ContextUtils;

public final class SearchOoiByOoiTask extends SearchBaseTask
{
	private Context taskContext;

	public SearchOoiByOoiTask(Context context, TaskListener listener)
	{
		super(context, listener);
		// Kept for the location lookups in doInBackground.
		this.taskContext = context;
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		String name = params[0].getString("ooi");
		double latitude = ContextUtils.getLatitude(taskContext);
		double longitude = ContextUtils.getLongitude(taskContext);

		Bundle bundle = new Bundle();
		SearchBaseTask.putResult(bundle, repository.searchPlaceByName(name, latitude, longitude));
		bundle.putString("task", "SearchOOIbyOOI");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
