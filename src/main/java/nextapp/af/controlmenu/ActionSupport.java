package nextapp.af.controlmenu;

import android.view.View;

/**
 * An item that performs an action when clicked.
 */
public interface ActionSupport extends ItemModel {

    public View.OnClickListener getOnClickListener();

    public boolean isEnabled();
}
