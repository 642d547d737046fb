/*
 * A close listener that returns false, which lets SearchView apply its default close behaviour.
 */
package com.synera.cards.client;

import androidx.appcompat.widget.SearchView;

final class SearchCloseListener implements SearchView.OnCloseListener {
    @Override
    public boolean onClose() {
        return false;
    }
}
