/*
 * Holds the text of one main-screen menu row; the row's place in the list, not its text, decides
 * what a tap does.
 */
package lantatix.tools.coolalarm;

/**
 * One entry of the main screen's menu, shown by MenuItemAdapter.
 */
public class MenuItem {
	private String menuDescription;

	public MenuItem(String menuDescription) {
		this.menuDescription = menuDescription;
	}

	public String getMenuDescription() {
		return menuDescription;
	}
}
