package com.synera.cards.client;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsCancelClickListener implements DialogInterface.OnClickListener
{
    final JsResult result;

    JsCancelClickListener(JsResult result)
    {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        result.cancel();
    }
}
