package com.evtator.global;

/**
 * Update and its wrapper implement this, and Gson reads their field names as JSON keys.
 */
public interface ProguadSkipInterface {
    /* marker for classes that proguard should skip */
}
