/*
 * Builds its whole layout in code: a vertical LinearLayout of rows, four cells per row, each cell
 * a padded frame holding one square swatch. Only the cell whose colour equals the initial one gets
 * a light grey background, so its padding shows as a border; the other cells are transparent. Each
 * cell's click listener captures its own colour, reports it to the listener and dismisses the
 * dialog, so the listener must not be null.
 */
package ua.com.evdetra.driver.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * A grid of colour swatches; tapping one hands its colour to the listener and closes the dialog.
 * The swatch of the initial colour is framed.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Twelve ARGB colours, which form three full rows of COLUMNS. Framing needs an exact int
     * match, so an initial colour that differs only in alpha gets no frame.
     */
    private static final int[] COLORS = {
            0xFF00CC00, 0xFF00FF00, 0xFF008800, 0xFF00FFFF,
            0xFF0088FF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000,
            0xFFFF8800, 0xFFFFFF00, 0xFFFFFFFF, 0xFF888888 };
    private static final int COLUMNS = 4;

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 56 dp in pixels. At density 2 this is 112 px, and frame is 112 / 12 = 9 px, used as grid
        // padding, swatch margin and cell padding.
        int size = (int) (56 * getContext().getResources().getDisplayMetrics().density);
        int frame = size / 12;
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(frame, frame, frame, frame);
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            final int color = COLORS[i];
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(frame, frame, frame, frame);
            LinearLayout cell = new LinearLayout(getContext());
            cell.setPadding(frame, frame, frame, frame);
            cell.setBackgroundColor(color == mInitialColor ? Color.LTGRAY : Color.TRANSPARENT);
            cell.addView(swatch, lp);
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.colorChanged(color);
                    dismiss();
                }
            });
            row.addView(cell);
        }
        setContentView(grid);
    }
}
