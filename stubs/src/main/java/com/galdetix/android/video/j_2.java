// Stand-in for the map host's video overlay layer: a view laid over the video player under an id.
package com.galdetix.android.video;

import android.view.View;
import android.widget.RelativeLayout;

public class j_2 {

    private final String id;
    private final View view;
    private final RelativeLayout.LayoutParams params;

    // The flag is not needed here.
    public j_2(String id, View view, RelativeLayout.LayoutParams params, boolean flag) {
        this.id = id;
        this.view = view;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public View getView() {
        return view;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return params;
    }
}
