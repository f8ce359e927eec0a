package com.apps.balli.acheckbook_ledger;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuItemImpl;
import android.util.AttributeSet;

/**
 * The view of an action-bar item (layout abc_action_menu_item_layout, which takes the place of
 * appcompat's). An item that asks for withText shows its title beside its icon on every screen;
 * appcompat's own view hides that title below 480 dp of width in portrait.
 */
public class TitledActionMenuItemView extends ActionMenuItemView {

	public TitledActionMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setIcon(Drawable icon) {
		super.setIcon(icon);
		showTitle();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		showTitle();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showTitle();
	}

	private void showTitle() {
		MenuItemImpl item = getItemData();
		if (item != null && item.showsTextAsAction()) {
			setText(item.getTitle());
		}
	}
}
