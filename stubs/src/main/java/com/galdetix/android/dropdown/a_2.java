// Stand-in for the map host's drop-down holder: only its nested state listener is used.
package com.galdetix.android.dropdown;

public final class a_2 {

    private a_2() {
    }

    public interface b_2 {
        void onDropDownSelectionRemoved();

        void onDropDownVisible(boolean visible);

        void onDropDownSizeChanged(double width, double height);

        void onDropDownClose();
    }
}
