package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A labeled item that performs an action when clicked, and optionally when long-clicked.
 */
public class DefaultActionModel implements LabelSupport, ActionSupport, LongClickSupport {

    private boolean enabled = true;
    private Drawable icon;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private CharSequence title;

    /**
     * Creates a new instance of <code>DefaultActionModel</code>.
     * @param title The title.
     * @param icon The icon.
     * @param onClickListener The listener invoked when the item is clicked.
     */
    public DefaultActionModel(CharSequence title, Drawable icon, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
