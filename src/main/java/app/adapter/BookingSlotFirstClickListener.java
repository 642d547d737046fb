/*
 * Click handler for a booking slot row: a tap passes the adapter and slot fixed at construction to
 * SlotAdapter.openDetailScreen, whichever view was clicked.
 */
package app.adapter;

import android.view.View;

import com.synera.cards.client.models.BookingSlotResponse;

public final class BookingSlotFirstClickListener implements View.OnClickListener {

    public final BookingSlotResponse.DataModel slot;
    public final SlotAdapter adapter;

    public BookingSlotFirstClickListener(SlotAdapter adapter, BookingSlotResponse.DataModel slot) {
        this.adapter = adapter;
        this.slot = slot;
    }

    @Override
    public void onClick(View v) {
        SlotAdapter.openDetailScreen(adapter, slot);
    }
}
