package listener;

import android.os.Bundle;

/**
 * What a card screen (CardHomeActivity, InformationActivity) tells the fragments it hosts about
 * its card. Fragments cast their host activity to this in onAttach.
 */
public interface CardActionListener {

    /** The card's display name, or null when the card is not stored. */
    String getCardName();

    /**
     * A pending point confirmation (keys "remark", "tid", "point") handed over once; null when
     * there is none.
     */
    Bundle getPointBundle();

    /** URL of the card's icon image, or null for a card without one (photo cards). */
    String getIconUrl();

    /** A feed task (task name, feed id) finished in a fragment; the host marks and refreshes. */
    void onFeedTaskDone(String task, String feedId);

    /** Name and icon URL of the card, as the feed lists show them with each post. */
    default String[] getCardData() {
        return new String[]{getCardName(), getIconUrl()};
    }
}
