/*
 * A BaseTask that returns a Bundle and is built from a FragmentActivity; it adds no work of its
 * own.
 */
package app.task;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BundleTask extends BaseTask<Bundle>
{
	public BundleTask(FragmentActivity activity, TaskListener listener)
	{
		super(activity, listener);
	}
}
