/*
 * Builds a two-column table of labelled values with full-width header and subheader rows between
 * them. Each add method creates one TableRow through createTableRow and appends it right away. The
 * rows read the styling fields at that moment, so setters only affect rows added after them. Item
 * rows alternate their background by the table's current child count, and header and subheader
 * rows count toward that parity too.
 */
package nextapp.af.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class InfoTable extends TableLayout {

    /**
     * A background color is applied after this drawable, so a non-zero headerBackgroundColor
     * replaces it.
     */
    private Drawable headerBackground;
    /**
     * Zero means unset, and the row then keeps the drawable background or none; a fully
     * transparent color therefore can't be chosen here.
     */
    private int headerBackgroundColor;
    private Drawable headerLeadBackground;
    /**
     * Kept in pixels and used as the top margin of header rows, so headers get more space above
     * them than the 1px used for items and subheaders.
     */
    private int headerPaddingPx;
    private int itemEvenBackgroundColor;
    private int itemOddBackgroundColor;
    private Drawable subheaderBackground;
    private int subheaderBackgroundColor;
    private Drawable subheaderLeadBackground;
    /**
     * Horizontal inset in pixels for labels and values, also used to size the header lead image
     * and text padding.
     */
    private int tablePaddingPx;
    
    public InfoTable(Context context) {
        super(context);

        // The sp values are converted once, using the context's display metrics; setHeaderPadding
        // can replace the header value later.
        headerPaddingPx = LayoutUtil.spToPx(context, 3);
        tablePaddingPx = LayoutUtil.spToPx(context, 10);
        
        // Both columns stretch to share the width. Column 1 may also shrink, so a long value is
        // narrowed instead of pushing the table wider than its parent.
        setColumnStretchable(0, true);
        setColumnStretchable(1, true);
        setColumnShrinkable(1, true);
    }
    
    public void addHeader(CharSequence headerText) {
        TableRow row = createTableRow(headerPaddingPx);
        
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        // Spanning both columns lets the header run the full width of the table.
        layoutParams.span = 2;
        layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
        layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;

        LinearLayout headerContainer = new LinearLayout(getContext());
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setLayoutParams(layoutParams);
        row.addView(headerContainer);

        ImageView headerLead = new ImageView(getContext());
        // At 10sp converted to 20px, the lead image is at least 20 * 3 / 4 = 15px wide.
        headerLead.setMinimumWidth(tablePaddingPx * 3 / 4);
        headerLead.setImageDrawable(headerLeadBackground);
        // Height fills the container, so the lead drawable stretches to the height of the header
        // text.
        headerLead.setLayoutParams(LayoutUtil.linear(false, true));
        headerContainer.addView(headerLead);
        
        TextView textView = new TextView(getContext());
        // Typefaces.LIGHT falls back to plain sans-serif on older platforms, so this call needs no
        // version check.
        textView.setTypeface(Typefaces.LIGHT);
        textView.setText(headerText);
        textView.setPadding(tablePaddingPx / 4, 2, tablePaddingPx, 2);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerContainer.addView(textView);
        
        if (headerBackground != null) {
            row.setBackgroundDrawable(headerBackground);
        }
        // setBackgroundColor replaces whatever background was set above, so a non-zero color takes
        // precedence over the drawable.
        if (headerBackgroundColor != 0) {
            row.setBackgroundColor(headerBackgroundColor);
        }
        
        addView(row);
    }
    
    /**
     * Adds a label and value row. With a null label, the value spans both columns and gets left
     * padding in place of the label's.
     */
    public void addItem(CharSequence itemLabel, View value) {
        TableRow row = createTableRow(1);

        if (itemLabel != null) {
            TextView labelTextView = new TextView(getContext());
            labelTextView.setPadding(tablePaddingPx, 0, tablePaddingPx, 0);
            labelTextView.setText(itemLabel);
            row.addView(labelTextView);
        }
        row.addView(value);
        TableRow.LayoutParams layoutParams = LayoutUtil.tableRow(false, false);
        // Without a label the value would otherwise fill only column 0 and leave column 1 empty.
        if (itemLabel == null) {
            layoutParams.span = 2;
        }
        value.setLayoutParams(layoutParams);
        
        value.setPadding(itemLabel == null ? tablePaddingPx : 0, 0, tablePaddingPx, 0);
        
        // The count is taken before this row is added. After one header (count 1), the first item
        // gets the odd color and the next (count 2) the even one. A zero color leaves the row
        // without a background.
        int backgroundColor = (getChildCount() % 2 == 1) ? itemOddBackgroundColor : itemEvenBackgroundColor;
        
        if (backgroundColor != 0) {
            row.setBackgroundColor(backgroundColor);
        }
        addView(row);
    }

    /**
     * Adds a value that spans both columns. It is inset with margins, not padding, so the view's
     * own padding is left untouched.
     */
    public void addItem(View value) {
        TableRow row = createTableRow(1);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
        layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = tablePaddingPx;
        layoutParams.rightMargin = tablePaddingPx;
        value.setLayoutParams(layoutParams);
        row.addView(value);
        // The parity rule is the same as in the labelled addItem, so both kinds of item row
        // alternate together.
        int backgroundColor = (getChildCount() % 2 == 1) ? itemOddBackgroundColor : itemEvenBackgroundColor;
        if (backgroundColor != 0) {
            row.setBackgroundColor(backgroundColor);
        }
        addView(row);
    }
    
    /**
     * Works like addHeader, but uses a 1px top margin and the platform's default text typeface and
     * size, with the subheader drawable and color fields.
     */
    public void addSubheader(CharSequence subheaderText) {
        TableRow row = createTableRow(1);
        
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 2;
        layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
        layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;

        LinearLayout subheaderContainer = new LinearLayout(getContext());
        subheaderContainer.setOrientation(LinearLayout.HORIZONTAL);
        subheaderContainer.setLayoutParams(layoutParams);
        row.addView(subheaderContainer);

        ImageView subheaderLead = new ImageView(getContext());
        subheaderLead.setMinimumWidth(tablePaddingPx * 3 / 4);
        subheaderLead.setImageDrawable(subheaderLeadBackground);
        subheaderLead.setLayoutParams(LayoutUtil.linear(false, true));
        subheaderContainer.addView(subheaderLead);

        TextView textView = new TextView(getContext());
        textView.setText(subheaderText);
        textView.setPadding(tablePaddingPx / 4, 2, tablePaddingPx, 2);
        textView.setTextColor(0xFFFFFFFF);
        subheaderContainer.addView(textView);
        
        if (subheaderBackground != null) {
            row.setBackgroundDrawable(subheaderBackground);
        }
        // As for headers, a non-zero color overrides the drawable set just above.
        if (subheaderBackgroundColor != 0) {
            row.setBackgroundColor(subheaderBackgroundColor);
        }
        
        addView(row);
    }
    
    /**
     * Wraps the value in a plain TextView and goes through addItem, so it follows the same label,
     * span and color rules.
     */
    public void addTextItem(CharSequence itemLabel, CharSequence itemValue) {
        TextView valueTextView = new TextView(getContext());
        valueTextView.setText(itemValue);
        addItem(itemLabel, valueTextView);
    }
    
    /**
     * The top margin is skipped for the very first row, so the table's content starts flush at its
     * top edge.
     */
    private TableRow createTableRow(int topMargin) {
        TableRow row = new TableRow(getContext());
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        if (getChildCount() > 0) {
            layoutParams.topMargin = topMargin;
        }
        row.setLayoutParams(layoutParams);
        return row;
    }

    /**
     * @return the headerBackground
     */
    public Drawable getHeaderBackground() {
        return headerBackground;
    }

    /**
     * @return the headerBackgroundColor
     */
    public int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    /**
     * @return the headerLeadBackground
     */
    public Drawable getHeaderLeadBackground() {
        return headerLeadBackground;
    }

    /**
     * @return the itemEvenBackgroundColor
     */
    public int getItemEvenBackgroundColor() {
        return itemEvenBackgroundColor;
    }

    /**
     * @return the itemOddBackgroundColor
     */
    public int getItemOddBackgroundColor() {
        return itemOddBackgroundColor;
    }

    /**
     * @return the subheaderBackground
     */
    public Drawable getSubheaderBackground() {
        return subheaderBackground;
    }

    /**
     * @return the subheaderBackgroundColor
     */
    public int getSubheaderBackgroundColor() {
        return subheaderBackgroundColor;
    }

    /**
     * @return the subheaderLeadBackground
     */
    public Drawable getSubheaderLeadBackground() {
        return subheaderLeadBackground;
    }

    /**
     * @param headerBackground the headerBackground to set
     */
    public void setHeaderBackground(Drawable headerBackground) {
        this.headerBackground = headerBackground;
    }

    /**
     * @param headerBackgroundColor the headerBackgroundColor to set
     */
    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    /**
     * @param headerLeadBackground the headerLeadBackground to set
     */
    public void setHeaderLeadBackground(Drawable headerLeadBackground) {
        this.headerLeadBackground = headerLeadBackground;
    }
    
    /**
     * @param padding the padding above headers in SP units.
     */
    public void setHeaderPadding(int padding) {
        this.headerPaddingPx = LayoutUtil.spToPx(getContext(), padding);
    }

    /**
     * @param itemEvenBackgroundColor the itemEvenBackgroundColor to set
     */
    public void setItemEvenBackgroundColor(int itemEvenBackgroundColor) {
        this.itemEvenBackgroundColor = itemEvenBackgroundColor;
    }

    /**
     * @param itemOddBackgroundColor the itemOddBackgroundColor to set
     */
    public void setItemOddBackgroundColor(int itemOddBackgroundColor) {
        this.itemOddBackgroundColor = itemOddBackgroundColor;
    }

    /**
     * @param subheaderBackground the subheaderBackground to set
     */
    public void setSubheaderBackground(Drawable subheaderBackground) {
        this.subheaderBackground = subheaderBackground;
    }

    /**
     * @param subheaderBackgroundColor the subheaderBackgroundColor to set
     */
    public void setSubheaderBackgroundColor(int subheaderBackgroundColor) {
        this.subheaderBackgroundColor = subheaderBackgroundColor;
    }

    /**
     * @param subheaderLeadBackground the subheaderLeadBackground to set
     */
    public void setSubheaderLeadBackground(Drawable subheaderLeadBackground) {
        this.subheaderLeadBackground = subheaderLeadBackground;
    }
}
