package com.synera.cards.client.utils;

import module.ImageModuleBase;

public class HttpCacheModule extends ImageModuleBase {}
