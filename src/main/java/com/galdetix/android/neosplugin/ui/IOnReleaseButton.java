/*
 * Single-method callback contract; what releaseButton does depends on each implementation.
 */
package com.galdetix.android.neosplugin.ui;

public interface IOnReleaseButton {

    void releaseButton();

}
