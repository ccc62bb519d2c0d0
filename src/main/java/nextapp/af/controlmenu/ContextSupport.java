package nextapp.af.controlmenu;

import android.view.View;

/**
 * An item that provides a context menu.
 */
public interface ContextSupport extends ItemModel {

    public View.OnCreateContextMenuListener getOnCreateContextMenuListener();
}
