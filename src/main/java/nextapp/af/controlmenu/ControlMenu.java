/*
 * Shows a MenuModel as a vertical stack of button rows and opens sub-menus as popups. render()
 * rebuilds every button from the model, honouring the visible and selected item sets, and wires
 * each button to an action, a sub-menu toggle, a context menu or a long-click listener. A sub-menu
 * click goes through openCloseMenu(), which fills a PopupWindow with a child ControlMenu linked
 * back through parent and sizes it with PopupData. closeMenu() undoes that through the shared
 * activeSubMenu and popup fields. Most setters only store a value that takes effect at the next
 * render(), which setModel(), setColumnCount() and update() trigger.
 */
package nextapp.af.controlmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashSet;
import java.util.Set;

import nextapp.af.Coordinate;
import nextapp.af.util.LayoutUtil;

public class ControlMenu extends LinearLayout {

    /**
     * Snapshots the geometry for one popup when constructed, so it must be created after layout.
     * The popup covers the space on the far side of the bar within the top view. Example: top view
     * at y=0 with height 1000 and bar at y=900 with height 100: 900 is not below 500, so popupY=0
     * and popupHeight=900. With the bar at y=0 instead, popupY=100 and popupHeight=0+1000-100=900.
     */
    private class PopupData {
        
        private final Coordinate topViewPosition;
        private final int topViewWidth; 
        private final int topViewHeight;
        private final int menuBarHeight;
        private final Coordinate menuBarPosition;
        private final boolean menuBarAtTop;
        private final int popupY;
        private final int popupHeight;
        
        private PopupData() {
            View topView;
            // Falls back to the root view whenever windowView is null or not currently shown.
            if (windowView == null || !windowView.isShown()) {
                topView = getRootView();
            } else {
                topView = windowView;
            }
            topViewPosition = LayoutUtil.getWindowRelativePosition(topView);
            topViewWidth = topView.getWidth(); 
            topViewHeight = topView.getHeight();
            menuBarHeight = getHeight();
            menuBarPosition = LayoutUtil.getWindowRelativePosition(ControlMenu.this);
            // Compares the window-relative bar position with half the top view's height, without
            // adding the top view's own offset.
            menuBarAtTop = menuBarPosition.y < topViewHeight / 2;
            if (menuBarAtTop) {
                popupY = menuBarPosition.y + menuBarHeight;
                popupHeight = topViewPosition.y + topViewHeight - popupY;
            } else {
                popupY = topViewPosition.y;
                popupHeight = menuBarPosition.y - popupY;
            }
        }
        
        /**
         * Gravity TOP|LEFT makes the x and y offsets count from the window's top-left corner,
         * matching the window-relative positions gathered above.
         */
        private void showPopup(PopupWindow popupWindow) {
            popupWindow.setWidth(topViewWidth);
            popupWindow.setHeight(popupHeight);
            popupWindow.showAtLocation(ControlMenu.this, Gravity.TOP | Gravity.LEFT, topViewPosition.x, popupY);
        }
    }
    
    private int buttonBackgroundResourceId;
    private int buttonSelectionBackgroundResourceId;
    private int columnCount = 3;
    private int popupBackgroundResourceId;

    private int popupButtonBackgroundResourceId;
    private int popupAnimationStyle;
    /**
     * A flag indicating whether buttons are laid out horizontally (icon beside title, true)
     * or vertically (icon above title, false).
     */
    private boolean horizontal;
    /**
     * Starts as an empty DefaultMenuModel so render() has a model before setModel() is called.
     */
    private MenuModel model;
    private boolean compact = false;
    private boolean compactWhenPossible = false;
    /**
     * Set together with popup in openCloseMenu() and cleared together in closeMenu(). Non-null
     * only while a sub-menu popup is showing.
     */
    private MenuModel activeSubMenu;
    private PopupWindow popup;
    private View windowView;
    
    private boolean compactPopup = false;
    /**
     * Set only on the child menu inside a popup, so an action clicked there can also close the
     * owner's menu.
     */
    private ControlMenu parent;
    
    private boolean itemAutoSelect = false; 
    /**
     * Created on first use. Null means no item is selected.
     */
    private Set<ItemModel> selectedItems;
    /**
     * Created on first use. Null means every item is visible.
     */
    private Set<ItemModel> invisibleItems;
    
    public ControlMenu(Context context) {
        this(context, null);
    }

    public ControlMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        model = new DefaultMenuModel();
    }

    /**
     * Clears the selected state of all items.
     */
    public void clearItemSelected() {
        if (null != selectedItems) {
            selectedItems.clear();
        }
    }

    /**
     * Closes any open menu.
     * @return true if a menu was closed
     */
    public boolean closeMenu() {
        // Restores the sub-menu button's normal title and icon, which openCloseMenu() may have
        // swapped for the open variants. The return value depends only on whether a popup existed.
        if (activeSubMenu != null) {
            Button b = findButtonForItem(activeSubMenu);
            if (b != null) {
                b.setText(activeSubMenu.getTitle());
                Drawable icon = activeSubMenu.getIcon();
                setMenuButtonIcon(b, icon, activeSubMenu.isEnabled());
            }
            activeSubMenu = null;
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
            return true;
        } else {
            return false;
        }
    }
    
    private LinearLayout createRow() {
        LinearLayout newLayout = new LinearLayout(getContext());
        newLayout.setLayoutParams(LayoutUtil.linear(true, false));
        return newLayout;
    }
    
    private Button findButtonForItem(ItemModel item) {
        // Relies on render() tagging each button with its item. Returns null when the item has no
        // button in this menu.
        View v = findViewWithTag(item);
        if (v == null || !(v instanceof Button)) {
            return null;
        }
        return (Button) v;
    }
    
    public int getButtonSelectionBackgroundResource() {
        return buttonSelectionBackgroundResourceId;
    }
    
    public int getColumnCount() {
        return columnCount;
    }    
    
    public MenuModel getModel() {
        return model;
    }
    
    public boolean isCompactPopup() {
        return compactPopup;
    }    

    public boolean isItemAutoSelect() {
        return itemAutoSelect;
    }
    
    public boolean isItemSelected(ItemModel item) {
        return selectedItems != null && selectedItems.contains(item);
    }
    
    public boolean isItemVisible(ItemModel item) {
        return invisibleItems == null || !invisibleItems.contains(item);
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != View.VISIBLE) {
            // If we're no longer visible, unconditionally close any open menu.
            closeMenu();
        }
    }
    
    /**
     * Open/closes the supplied sub menu.  
     * @param menu The sub menu.
     */
    public void openCloseMenu(MenuModel menu) {
        // Acts as a toggle: if any popup was open, even one for a different sub-menu, this call
        // only closes it.
        boolean menuClosed = closeMenu();
        if (!menuClosed) {
            Button b = findButtonForItem(menu);
            if (b != null) {
                if (menu.getOpenTitle() != null) {
                    b.setText(menu.getOpenTitle());
                }
                if (menu.getOpenIcon() != null) {
                    setMenuButtonIcon(b, menu.getOpenIcon(), menu.isEnabled());
                }
            }
            
            activeSubMenu = menu;
            
            menu.onOpen();
            
            // The popup gets a translucent black backdrop. The interceptor returns false, so the
            // popup handles touches itself.
            this.popup = new PopupWindow(getContext());
            popup.setAnimationStyle(this.popupAnimationStyle);
            popup.setBackgroundDrawable(new ColorDrawable(0x3f000000));
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            LinearLayout windowLayout = new LinearLayout(getContext());
            // The layout fills the popup, so a tap inside the popup but outside the child menu
            // closes the menu.
            windowLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    closeMenu();
                }
            });
            
            PopupData popupData = new PopupData();
            
            ControlMenu popupControlMenu = new ControlMenu(getContext());
            LinearLayout.LayoutParams popupLayoutParams = LayoutUtil.linear(true, false);
            // Anchors the child menu against the bar: at the top of the popup when the bar is
            // above it, at the bottom otherwise.
            popupLayoutParams.gravity = popupData.menuBarAtTop ? Gravity.TOP : Gravity.BOTTOM;
            
            popupControlMenu.setLayoutParams(popupLayoutParams);
            // These must be set before setModel() below, because its render() reads the compact
            // flag and button background.
            popupControlMenu.setCompact(compactPopup);
            popupControlMenu.setCompactPopup(compactPopup);
            popupControlMenu.parent = this;
            popupControlMenu.setButtonBackgroundResource(popupButtonBackgroundResourceId);
            // A resource id of 0 means none was configured, so a mostly opaque black fill is used
            // instead.
            if (popupBackgroundResourceId == 0) {
                popupControlMenu.setBackgroundColor(0xcf000000);
            } else {
                popupControlMenu.setBackgroundResource(popupBackgroundResourceId);
            }
            
            popupControlMenu.setModel(menu);
            windowLayout.addView(popupControlMenu);
            popup.setContentView(windowLayout);
            // showPopup() below overwrites this width with the top view's width. The
            // outside-touchable call here replaces the true set earlier.
            popup.setWidth(this.getWidth());
            popup.setOutsideTouchable(false);
            
            popupData.showPopup(popup);
        }
    }
    
    /**
     * Rebuilds every child view from the model, so any per-button state not held in fields is lost
     * on each call.
     */
    private void render() {
        Context context = getContext();
        
        int vPadding = LayoutUtil.spToPx(getContext(), 5);
        
        removeAllViews();
        final int size = model.size();
        
        Resources r = getResources();
        // Icons sit beside titles when compact is set or the device is in landscape. Otherwise
        // they sit above titles.
        horizontal = compact || r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Example: with compactWhenPossible set in portrait, two visible labelled items switch to
        // the side-by-side layout, while three keep icons above titles.
        if (!horizontal && compactWhenPossible) {
            int visibleLabelItemCount = 0;
            for (int i = 0; i < size; ++i) {
                ItemModel item = model.item(i);
                if (isItemVisible(item)) {
                    if (item instanceof LabelSupport) {
                        ++visibleLabelItemCount;
                    }
                }
            }
            
            horizontal = visibleLabelItemCount <= 2;
        }
        
        int columns;
        // A positive model column count overrides this menu's own columnCount.
        if (model.getColumnCount() > 0) {
            columns = model.getColumnCount();
        } else {
            columns = columnCount;
        }
        
        LinearLayout currentLayout = null;
        int rowSize = 0;
        
        for (int i = 0; i < size; ++i) {
            ItemModel item = model.item(i);
            if (isItemVisible(item)) {
                // A NewLineModel only ends a row that already holds a button, so consecutive line
                // breaks or a leading one never create empty rows.
                if (item instanceof NewLineModel) {
                    if (currentLayout != null && rowSize > 0) {
                        currentLayout = null;
                    }
                    continue;
                }
                // Items without a label get no button and are skipped.
                if (!(item instanceof LabelSupport)) {
                    continue;
                }
                // With 3 columns, seven items give rows of 3, 3 and 1. With 0 or less, every button
                // gets its own row.
                if (currentLayout == null || rowSize >= columns) {
                    currentLayout = createRow();
                    addView(currentLayout);
                    rowSize = 0;
                }
                LabelSupport labelItem = (LabelSupport) item;
    
                Button b = new Button(context);
                if (!labelItem.isEnabled()) {
                    b.setEnabled(false);
                }
                // The tag lets findButtonForItem() find this button again from its item.
                b.setTag(item);
                LinearLayout.LayoutParams labelLayoutParams = LayoutUtil.linear(true, true, 1);
                if (labelItem.getIcon() == null) {
                    b.setGravity(Gravity.CENTER);
                } else if (horizontal) {
                    
                    b.setCompoundDrawablePadding(vPadding);
                    b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    b.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
                setMenuButtonIcon(b, labelItem.getIcon(), labelItem.isEnabled());
                b.setText(labelItem.getTitle());
                // Enabled labels use opaque white text.
                if (labelItem.isEnabled()) {
                    b.setTextColor(0xffffffff);
                } else {
                    // White at alpha 0x7f for disabled items.
                    b.setTextColor(0x7fffffff);
                }
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The selection background applies only when a selection resource has been set.
                // Otherwise every button uses the normal background.
                if (buttonSelectionBackgroundResourceId == 0) {  
                    b.setBackgroundResource(buttonBackgroundResourceId);
                } else {
                    b.setBackgroundResource(isItemSelected(item) ? 
                            buttonSelectionBackgroundResourceId : buttonBackgroundResourceId);
                }
                b.setLayoutParams(labelLayoutParams);
                
                // Action items are checked before MenuModel, so an item that is both and has a
                // listener behaves as an action. Closing this menu and the parent's menu dismisses
                // the whole popup chain before the listener runs.
                if (item instanceof ActionSupport && ((ActionSupport) item).getOnClickListener() != null) {
                    b.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            closeMenu();
                            if (parent != null) {
                                parent.closeMenu();
                            }
                            
                            // Auto-select re-renders this menu inside the click, so the clicked
                            // button view is discarded and rebuilt with the selection background.
                            if (itemAutoSelect) {
                                clearItemSelected();
                                setItemSelected(item, true);
                                render();
                            }
                            
                            // Disabled action items still close menus and update the selection,
                            // but their listener is skipped.
                            if (((ActionSupport) item).isEnabled()) {
                                OnClickListener l = ((ActionSupport) item).getOnClickListener();
                                l.onClick(v);
                            }
                        }
                    });
                } else if (item instanceof MenuModel) {
                    b.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            openCloseMenu((MenuModel) item);
                        }
                    });
                }
                
                if (item instanceof ContextSupport && ((ContextSupport) item).getOnCreateContextMenuListener() != null) {
                    b.setOnCreateContextMenuListener(((ContextSupport) item).getOnCreateContextMenuListener());
                }
                
                if (item instanceof LongClickSupport && ((LongClickSupport) item).getOnLongClickListener() != null) {
                    // The long click is always consumed, even when the item is disabled and its
                    // listener is not run.
                    b.setOnLongClickListener(new OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            closeMenu();
                            if (((LongClickSupport) item).isEnabled()) {
                                ((LongClickSupport) item).getOnLongClickListener().onLongClick(v);
                            }
                            return true;
                        }
                    });
                }
                
                // The row always exists here, because the check above creates one when none exists
                // or the current row is full.
                currentLayout.addView(b);
                ++rowSize;
            }
        }
    }
    
    public void setButtonBackgroundResource(int resourceId) {
        buttonBackgroundResourceId = resourceId;
    }

    public void setButtonSelectionBackgroundResource(int resourceId) {
        buttonSelectionBackgroundResourceId = resourceId;
    }
    
    /**
     * Sets the number of columns which will be displayed by this <code>ControlMenu</code>.
     * This parameter is ignored when the selected <code>MenuModel</code> specifies a
     * positive column count. 
     * @param ct The number of columns this control menu should attempt to display.
     */
    public void setColumnCount(int ct) {
        // Unlike most setters, this one re-renders at once.
        columnCount = ct;
        render();
    }
    
    /**
     * Sets the display mode of this <code>ControlMenu</code> to be compact.
     * In compact mode, button icons are placed beside their titles rather than above them.
     * For popup menu compaction use <code>setCompactPopup</code>.
     * @param compact True if this <code>ControlMenu</code> should be 
     *          displayed in compact mode. 
     */
    public void setCompact(boolean compact) {
        // Takes effect only at the next render().
        this.compact = compact;
    }
    
    /**
     * Sets the display mode of this <code>ControlMenu</code>'s popups to be compact.
     * In compact mode, button icons are placed beside their titles rather than above them.
     * For root menu compaction use <code>setCompact</code>.
     * @param compactPopup True if popup menu items should be 
     *          displayed in compact mode. 
     */
    public void setCompactPopup(boolean compactPopup) {
        this.compactPopup = compactPopup;
    }

   /**
    * Sets whether compact mode should be used automatically when no more than
    * two visible labeled items are present.
    * @param compactWhenPossible The new flag state.
    */
   public void setCompactWhenPossible(boolean compactWhenPossible) {
       this.compactWhenPossible = compactWhenPossible;
   }
   
   /**
    * Enables item auto selecting.  When an action item is clicked, all other items
    * of this <code>ControlMenu</code> are unselected and the clicked item is selected.
    * @param itemAutoSelect The new item auto select state.
    */
   public void setItemAutoSelect(boolean itemAutoSelect) {
       this.itemAutoSelect = itemAutoSelect; 
   }
    
   /**
    * Sets the selected state of an item.  Selected items are rendered with the
    * selection background.
    * @param item The item
    * @param selected True if the item should have
    *          the 'selected' background set, false if the default button background
    *          should be set.
    */
   public void setItemSelected(ItemModel item, boolean selected) {
       // Does not re-render. Call update() to show the new background. Adding an item twice or
       // removing an absent one leaves the set unchanged.
       if (selectedItems == null) {
           selectedItems = new HashSet<ItemModel>();
       }
       
       if (selected) {
           selectedItems.add(item);
       } else {
           selectedItems.remove(item);
       }
   }
   
   public void setItemVisible(ItemModel item, boolean visible) {
       // Like setItemSelected(), this changes only the set. Hidden items disappear at the next
       // render().
       if (invisibleItems == null) {
           invisibleItems = new HashSet<ItemModel>();
       }
       if (visible) {
           invisibleItems.remove(item);
       } else {
           invisibleItems.add(item);
       }
   }
   
    /**
     * Puts the icon on the left or top according to horizontal from the last render(), so
     * closeMenu() and openCloseMenu() place icons the same way as render().
     */
    private void setMenuButtonIcon(Button button, Drawable icon, boolean enabled) {
        if (horizontal) {
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    /**
     * Re-renders at once, so settings such as compact or button backgrounds should be applied
     * before this call.
     */
    public void setModel(MenuModel newValue) {
        model = newValue;
        render();
    }

    /**
     * Sets the pop-up animation style.
     * @param anim The animation style.
     */
    public void setPopupAnimationStyle(int anim) {
        this.popupAnimationStyle = anim;
    }
    
    public void setPopupButtonBackgroundResource(int resourceId) {
        this.popupButtonBackgroundResourceId = resourceId;
    }
    
    public void setPopupBackgroundResource(int resourceId) {
        this.popupBackgroundResourceId = resourceId;
    }
    
    /**
     * Re-renders after visibility or selection changes made through the setters.
     */
    public void update() {
        render();
    }
}
