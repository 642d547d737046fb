/*
 * Redeems the "code" value together with its "feed_id" through CardApi.useCode, and tags the
 * returned bundle "UseCoupon". super.onPreExecute must run first so that the CardApi exists.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public final class UseCouponTask extends BaseTask<Bundle>
{
	private String code;

	public UseCouponTask(Context context, TaskListener listener)
	{
		super(context, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		code = params[0].getString("code");
		String feedId = params[0].getString("feed_id");

		Bundle bundle = repository.useCode(code, feedId);
		bundle.putString("task", "UseCoupon");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
