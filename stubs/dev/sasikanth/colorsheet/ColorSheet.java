// Stand-in for dev.sasikanth:colorsheet (served by no registry here): a dialog of round colour
// swatches, the selected one ringed. Tapping one calls the listener with that colour and closes the
// dialog. With noColorOption, a white swatch first stands for "no colour" and gives -1.
package dev.sasikanth.colorsheet;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The library's ColorSheet is a bottom sheet, while this stub extends a plain DialogFragment, so
 * it shows as a centred dialog with a five-column grid of fixed-size swatches.
 */
public class ColorSheet extends DialogFragment {
    private int[] colors;
    private int selectedColor;
    private boolean noColorOption;
    private Function1<Integer, Unit> listener;

    public ColorSheet colorPicker(int[] colors, int selectedColor, boolean noColorOption, Function1<Integer, Unit> listener) {
        this.colors = colors;
        this.selectedColor = selectedColor;
        this.noColorOption = noColorOption;
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "ColorSheet");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int size = Math.round(40 * metrics.density);
        int margin = Math.round(8 * metrics.density);
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(5);
        grid.setPadding(margin, margin, margin, margin);
        if (noColorOption)
            addSwatch(grid, -1, size, margin);
        for (int color : colors)
            addSwatch(grid, color, size, margin);
        return grid;
    }

    private void addSwatch(GridLayout grid, int color, int size, int margin) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (color == selectedColor)
            circle.setStroke(margin / 2, Color.BLACK);
        else if (color == -1)
            circle.setStroke(1, Color.GRAY);
        View swatch = new View(grid.getContext());
        swatch.setBackground(circle);
        swatch.setOnClickListener(view -> {
            listener.invoke(color);
            dismiss();
        });
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
        grid.addView(swatch, params);
    }
}
