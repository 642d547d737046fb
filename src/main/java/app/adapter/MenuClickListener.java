/*
 * Forwards a click on a suggestion row to SuggestViewHolder.Companion.dispatchText, passing the
 * holder and card id fixed when the listener was made.
 */
package app.adapter;

import android.view.View;

public final class MenuClickListener implements View.OnClickListener {
    public final SuggestViewHolder owner;
    public final String cardId;

    public MenuClickListener(SuggestViewHolder suggestViewHolder, String cardId) {
        owner = suggestViewHolder;
        this.cardId = cardId;
    }

    @Override
    public final void onClick(View view) {
        SuggestViewHolder.Companion.dispatchText(owner, cardId);
    }
}
