/*
 * Shows a block of HTML text with tappable links across a whole config row. The text is indented
 * by the item's indentLevel from the reading-start side.
 */
package de.priritor.yf_androie.config.items;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.yf_androie.config.BaseActivity;

public class ExplanationItem extends ThreeColumnItem {

    public ExplanationItem(BaseActivity activity, String htmlText) {
        super(activity, null, null);

        TextView descriptionView = (TextView) this.descriptionView;
        descriptionView.setText(Html.fromHtml(htmlText));
        // LinkMovementMethod lets links in the HTML respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void makeTableRow() {
        tableRow.removeAllViews();

        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.9);
        param.column = 0;
        param.span = 3;
        // The indent is 30 px per level plus a 4 px base, so level 2 gives 64 px. It goes on the
        // right when ems.rightToLeft is set and on the left otherwise.
        if (ems.rightToLeft) {
            param.leftMargin = 4;
            param.rightMargin = indentLevel * 30 + 4;
        } else {
            param.leftMargin = indentLevel * 30 + 4;
            param.rightMargin = 4;
        }
        param.topMargin = 2;
        param.bottomMargin = 2;
        tableRow.addView(descriptionView, param);
    }
}
