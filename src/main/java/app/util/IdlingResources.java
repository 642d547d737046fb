package app.util;

import androidx.test.espresso.idling.CountingIdlingResource;

/**
 * Loading this class creates one CountingIdlingResource. DEFAULT_VALUE stays 0.
 */
public final class IdlingResources {

  public static final int DEFAULT_VALUE;

  static {
    DEFAULT_VALUE = 0;
    // The global task idling resource is created but not kept.
    new CountingIdlingResource("GLOBAL_TASK");
  }
}
