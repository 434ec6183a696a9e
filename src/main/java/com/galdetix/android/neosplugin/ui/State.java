package com.galdetix.android.neosplugin.ui;

/**
 * States of the live stream. MjpegViewThread reports CONNECTION_ERROR by its ordinal, 3.
 */
public enum State {
    DISCONNECTED,
    CONNECTION_PROGRESS,
    CONNECTED,
    CONNECTION_ERROR,
    STOPPING_PROGRESS
}
