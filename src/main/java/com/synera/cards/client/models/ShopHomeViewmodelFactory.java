package com.synera.cards.client.models;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** Builds the ShopHomeViewmodel of one card. */
public class ShopHomeViewmodelFactory implements ViewModelProvider.Factory {
    private final String cardName;
    private final String cardId;

    public ShopHomeViewmodelFactory(String cardName, String cardId) {
        this.cardName = cardName;
        this.cardId = cardId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new ShopHomeViewmodel(cardName, cardId);
    }
}
