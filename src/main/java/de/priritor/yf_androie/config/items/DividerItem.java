/*
 * Draws a thin grey ruler across all three columns of a config row, with no title, unit or
 * control.
 */
package de.priritor.yf_androie.config.items;

import android.view.View;
import android.widget.TableRow;

import de.priritor.yf_androie.config.BaseActivity;

public class DividerItem extends ThreeColumnItem {

    /**
     * Pixels, since LayoutParams take raw pixel sizes.
     */
    static final int RULER_HEIGHT = 2;
    static final int RULER_COLOR = 0xff484848;

    public DividerItem(BaseActivity activity) {
        super(activity, null, null);
    }

    @Override
    protected void makeTableRow() {
        // A fresh ruler View is created on each rebuild, so the old one is removed first.
        tableRow.removeAllViews();

        View v = new View(ba);
        v.setBackgroundColor(RULER_COLOR);

        // The ruler matches the row width and is RULER_HEIGHT pixels high.
        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, RULER_HEIGHT, (float) 0.9);
        param.column = 0;
        param.span = 3;
        param.leftMargin = 4;
        param.rightMargin = 4;
        param.topMargin = 2;
        param.bottomMargin = 2;
        tableRow.addView(v, param);
    }
}
