package com.cydevia.lagukangenband;

import android.app.Application;

/**
 * Base Application of the app. It adds nothing of its own; AndromoApplication builds on it.
 */
public class AirBopApplication extends Application {
}
