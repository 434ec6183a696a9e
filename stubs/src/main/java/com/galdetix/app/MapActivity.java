// Stand-in for the map host's map screen: a toolbar row above the map view, a drop-down pane and a preference pane.
package com.galdetix.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.atak.plugins.impl.AbstractPluginTool;
import com.galdetix.android.dropdown.DropDownReceiver;
import com.galdetix.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends FragmentActivity {

    private final List<AbstractPluginTool> tools = new ArrayList<>();
    private final List<Button> toolButtons = new ArrayList<>();
    private LinearLayout toolbar;
    private MapView mapView;
    private FrameLayout dropDownPane;
    private FrameLayout preferencePane;
    private DropDownReceiver openDropDown;
    private Fragment preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);

        mapView = new MapView(this);
        dropDownPane = new FrameLayout(this);
        dropDownPane.setId(View.generateViewId());
        dropDownPane.setVisibility(View.GONE);
        preferencePane = new FrameLayout(this);
        preferencePane.setId(View.generateViewId());
        preferencePane.setVisibility(View.GONE);

        LinearLayout panes = new LinearLayout(this);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        panes.addView(mapView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        panes.addView(dropDownPane, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        panes.addView(preferencePane, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(panes, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    public MapView getMapView() {
        return mapView;
    }

    public FrameLayout getDropDownPane() {
        return dropDownPane;
    }

    public FrameLayout getPreferencePane() {
        return preferencePane;
    }

    public DropDownReceiver getOpenDropDown() {
        return openDropDown;
    }

    public void setOpenDropDown(DropDownReceiver receiver) {
        openDropDown = receiver;
    }

    public List<AbstractPluginTool> getTools() {
        return tools;
    }

    public void addTool(final AbstractPluginTool tool) {
        Button button = new Button(this);
        button.setText(tool.getShortName());
        button.setContentDescription(tool.getName());
        button.setCompoundDrawablesWithIntrinsicBounds(tool.getIcon(), null, null, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool.press();
            }
        });
        tools.add(tool);
        toolButtons.add(button);
        toolbar.addView(button);
    }

    public void removeTool(AbstractPluginTool tool) {
        int index = tools.indexOf(tool);
        if (index >= 0) {
            tools.remove(index);
            toolbar.removeView(toolButtons.remove(index));
        }
    }

    // The pane takes the fraction of the width beside the map.
    public void showDropDownPane(double widthFraction) {
        ((LinearLayout.LayoutParams) mapView.getLayoutParams()).weight =
                (float) (1 - widthFraction);
        ((LinearLayout.LayoutParams) dropDownPane.getLayoutParams()).weight =
                (float) widthFraction;
        dropDownPane.setVisibility(View.VISIBLE);
        dropDownPane.requestLayout();
    }

    public void hideDropDownPane() {
        ((LinearLayout.LayoutParams) mapView.getLayoutParams()).weight = 1f;
        dropDownPane.setVisibility(View.GONE);
        dropDownPane.requestLayout();
    }

    public void showPreferences(Fragment fragment) {
        closePreferences();
        getFragmentManager().beginTransaction()
                .replace(preferencePane.getId(), fragment)
                .commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        preferencePane.setVisibility(View.VISIBLE);
        preferences = fragment;
    }

    public void closePreferences() {
        if (preferences != null) {
            getFragmentManager().beginTransaction()
                    .remove(preferences)
                    .commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            preferences = null;
        }
        preferencePane.setVisibility(View.GONE);
    }

    // Back goes to the open drop-down first; one that does not consume it is closed.
    @Override
    public void onBackPressed() {
        if (preferences != null) {
            closePreferences();
        } else if (openDropDown != null) {
            if (!openDropDown.backButtonPressed()) {
                openDropDown.closeDropDown();
            }
        } else {
            super.onBackPressed();
        }
    }
}
