package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic implementation of <code>MenuModel</code>;
 */
public class DefaultMenuModel implements MenuModel {

    /**
     * The default of -1 (any value of 0 or less) makes ControlMenu use its own column count.
     */
    private int columnCount = -1;
    private boolean enabled = true;
    /**
     * Items keep their insertion order, which is the order of buttons in the rows. Duplicates are
     * allowed and each one yields its own button.
     */
    private List<ItemModel> items = new ArrayList<ItemModel>();
    private Drawable icon;
    private Drawable openIcon;
    private CharSequence openTitle;
    private CharSequence title;
    
    /**
     * Creates a new instance of <code>DefaultMenuModel</code>.
     */
    public DefaultMenuModel() {
        // No title and no icon. ControlMenu starts with this empty model.
        this(null, null);
    }
    
    /**
     * Creates a new instance of <code>DefaultMenuModel</code>.
     * @param title The title of this <code>DefaultMenuModel</code>.
     * @param icon The icon for this <code>DefaultMenuModel</code>.
     */
    public DefaultMenuModel(CharSequence title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
    
    /**
     * Adds an item to the managed set of items.
     * @param item The item to add.
     */
    public void addItem(ItemModel item) {
        // Appends to the end. A ControlMenu shows the change only after it renders again.
        items.add(item);
    }
    
    /**
     * @see nextapp.af.controlmenu.MenuModel#getColumnCount()
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * @see nextapp.af.controlmenu.LabelSupport#getIcon()
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * @see nextapp.af.controlmenu.MenuModel#getOpenIcon()
     */
    public Drawable getOpenIcon() {
        return openIcon;
    }

    /**
     * @see nextapp.af.controlmenu.MenuModel#getOpenTitle()
     */
    public CharSequence getOpenTitle() {
        return openTitle;
    }

    /**
     * @see nextapp.af.controlmenu.LabelSupport#getTitle()
     */
    public CharSequence getTitle() {
        return title;
    }

    /**
     * @see nextapp.af.controlmenu.LabelSupport#isEnabled()
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @see nextapp.af.controlmenu.MenuModel#item(int)
     */
    public ItemModel item(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        return items.get(index);
    }

    /**
     * @see nextapp.af.controlmenu.MenuModel#onOpen()
     */
    public void onOpen() {
        // Intentionally empty.
    }
    
    /**
     * Removes all items from the managed set of items.
     */
    public void removeAllItems() {
        items.clear();
    }
    
    /**
     * Removes an item from the managed set of items.
     * @param item The item to remove.
     */
    public void removeItem(ItemModel item) {
        // Removes only the first entry equal to the item. Nothing happens if the item is absent.
        items.remove(item);
    }
    
    /**
     * Sets the column count of this <code>DefaultMenuModel</code>.
     * @param columnCount The column count.
     */
    public void setColumnCount(int columnCount) {
        // A value of 0 or less means the ControlMenu's own count applies.
        this.columnCount = columnCount;
    }

    /**
     * Sets the enabled state of this <code>DefaultMenuModel</code>.
     * @param enabled The enabled state.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Sets the icon of this <code>DefaultMenuModel</code>.
     * @param icon The icon.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    
    /**
     * Sets the 'open' icon of this <code>DefaultMenuModel</code>.
     * @param openIcon The 'open' icon.
     */
    public void setOpenIcon(Drawable openIcon) {
        this.openIcon = openIcon;
    }
    
    /**
     * Sets the 'open' title of this <code>DefaultMenuModel</code>.
     * @param openTitle The 'open' title.
     */
    public void setOpenTitle(CharSequence openTitle) {
        this.openTitle = openTitle;
    }
    
    /**
     * Sets the text title of this <code>DefaultMenuModel</code>.
     * @param title The text title.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }
    
    /**
     * @see nextapp.af.controlmenu.MenuModel#size()
     */
    public int size() {
        return items.size();
    }
}
