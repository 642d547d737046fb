package app.task;

import android.content.Context;
import android.os.Bundle;

import app.config.ApiConfig;
import app.util.CardApi;

public final class CouponDetailTask extends BaseTask<Bundle>
{
	public CouponDetailTask(Context activity, TaskListener listener)
	{
		super(activity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		String couponId = params[0].getString("coupon_id");
		String cardId = params[0].getString("card_id");

		// fetchCouponDetail takes cardId first, which is the reverse of the order the keys are read.
		Bundle bundle = repository.fetchCouponDetail(cardId, couponId);
		bundle.putString("task", "getcoupondetail");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		// BaseTask.onPreExecute also creates a repository, and doInBackground uses that later one.
		repository = new CardApi(context, ApiConfig.DEFAULT);
		super.onPreExecute();
	}
}
