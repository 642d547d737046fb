/*
 * Empty AppGlideModule subclass that adds no registrations or option changes of its own.
 */
package com.synera.cards.client.utils;

import com.bumptech.glide.module.AppGlideModule;

public class HttpCacheModule extends AppGlideModule {}
