package nextapp.af.controlmenu;

/**
 * An item of a <code>MenuModel</code>.
 */
public interface ItemModel {
}
