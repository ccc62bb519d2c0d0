package nextapp.af.controlmenu;

/**
 * Ends the current row of buttons: the next item starts a new row.
 */
public class NewLineModel implements ItemModel {
}
