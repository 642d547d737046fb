/*
 * Redeems a coupon without scanning. It builds a code string from the card and feed ids, passes it
 * to useCode with no feed id, and tags the returned bundle "UseCouponNoQr".
 */
package app.task;

import android.os.Bundle;

import com.synera.cards.client.CouponActivity;

public final class UseCouponNoQrTask extends BaseTask<Bundle>
{
	private String cardId;

	public UseCouponNoQrTask(CouponActivity activity, TaskListener listener)
	{
		super(activity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params)
	{
		cardId = params[0].getString("card_id");
		String feedId = params[0].getString("feed_id");
		params[0].getString("coupon_id");

		String code = "ldcd://UC:9" + cardId.substring(2) + ":" + feedId + ":0:0";
		Bundle bundle = repository.useCode(code, null);
		bundle.putString("task", "UseCouponNoQr");

		return bundle;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
