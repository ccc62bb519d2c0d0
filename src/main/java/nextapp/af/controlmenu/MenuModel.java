package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

/**
 * A labeled item which, when selected, opens a popup <code>ControlMenu</code>
 * containing its own items. 
 */
public interface MenuModel extends LabelSupport {
    
    /**
     * Retrieve the number of columns in which elements of this sub-menu should be arranged.
     * This method allows each sub-menu to dictate the number of columns in which its items should
     * be listed, overriding the <code>ControlMenu</code>'s base column count.
     * @return The number of columns in which elements of this sub-menu should be arranged.
     * A value of zero or less indicates that this sub-menu should use the column count
     * of the associated <code>ControlMenu</code>. 
     */
    public int getColumnCount();
    
    /**
     * Retrieves the icon which will be displayed when this <code>MenuModel</code> is open.
     * @return The icon which will be displayed when this <code>MenuModel</code>
     *         is open.
     */
    public Drawable getOpenIcon();

    /**
     * Retrieves the title which will be displayed when this <code>MenuModel</code> is open.
     * @return The title which will be displayed when this <code>MenuModel</code>
     *         is open.
     */
    public CharSequence getOpenTitle();
    
    /**
     * Retrieves the managed <code>Item</code> having the specified index.
     * @param index The index of the <code>Item</code>.
     * @return The specified <code>Item</code>
     */
    public ItemModel item(int index);

    /**
     * Invoked when this menu is opened.
     */
    public void onOpen();
    
    /**
     * Retrieves the number of managed item.
     * @return The number of managed items.
     */
    public int size();
}
