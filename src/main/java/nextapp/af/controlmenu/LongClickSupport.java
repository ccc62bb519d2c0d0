package nextapp.af.controlmenu;

import android.view.View;

/**
 * An item that performs an action when long-clicked.
 */
public interface LongClickSupport extends ItemModel {

    public View.OnLongClickListener getOnLongClickListener();

    public boolean isEnabled();
}
