/*
 * Factory methods that create library widgets preset with this app's drawables, colours and
 * styles, so each screen gets the same menu and table appearance without repeating the setup. Each
 * call returns a new instance that is not yet attached to any layout.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.res.Resources;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.util.InfoTable;
import nextapp.systempanel.R;

public class UIUtil {
    public static ControlMenu newControlMenu(Context context) {
        ControlMenu controlMenu = new ControlMenu(context);
        // Separate drawables are set for plain and selected buttons, and for the popup and the
        // buttons inside it.
        controlMenu.setButtonBackgroundResource(R.drawable.control_button);
        controlMenu.setButtonSelectionBackgroundResource(R.drawable.control_button_selection);
        controlMenu.setPopupBackgroundResource(R.drawable.menu_popup_background);
        controlMenu.setPopupButtonBackgroundResource(R.drawable.control_button_trans);
        controlMenu.setPopupAnimationStyle(R.style.animation_popup_menu);
        return controlMenu;
    }
    
    public static InfoTable newListInfoTable(Context context) {
        Resources res = context.getResources();
        InfoTable infoTable = new InfoTable(context);
        // Headers and subheaders have their own lead drawables but share the body drawable; rows
        // alternate between the even and odd colours.
        infoTable.setHeaderLeadBackground(res.getDrawable(R.drawable.bg_header_lead));
        infoTable.setHeaderBackground(res.getDrawable(R.drawable.bg_header));
        infoTable.setSubheaderLeadBackground(res.getDrawable(R.drawable.bg_header_sub_lead));
        infoTable.setSubheaderBackground(res.getDrawable(R.drawable.bg_header));
        infoTable.setItemEvenBackgroundColor(res.getColor(R.color.list_even_bg));
        infoTable.setItemOddBackgroundColor(res.getColor(R.color.list_odd_bg));
        return infoTable;
    }

    public static InfoTable newLayoutInfoTable(Context context) {
        InfoTable infoTable = new InfoTable(context);
        // Only a header padding of 20 is set; the rest of the appearance stays at InfoTable's
        // defaults.
        infoTable.setHeaderPadding(20);
        return infoTable;
    }
}
