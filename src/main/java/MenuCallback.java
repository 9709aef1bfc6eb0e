/**
 * Receives the choice made in a MenuList (fire, 5 or the left soft key on an item).
 */
public interface MenuCallback {
	void onMenuAction(Object source, int action, int index);
}
