package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.synera.cards.client.models.CreditsPrice;

/**
 * Keeps only the CreditPriceFragment; the CreditsPrice argument is accepted but not stored.
 */
final class ProgressClickListener implements DialogInterface.OnClickListener
{
	final CreditPriceFragment owner;

	ProgressClickListener(CreditPriceFragment ch, CreditsPrice creditsPrice)
	{
		super();
		this.owner = ch;
	}

	public final void onClick(DialogInterface dialogInterface, int which)
	{
		// Only reads the shared progress dialog; the click has no further effect
		ProgressDialog progressDialog = CreditPriceFragment.progressDialog;
	}
}
