/*
 * Builds a settings row in code from the icon and text attributes of the SettingMenu styleable.
 * The row holds the icon, the text taking the remaining width, and a toggle at the end. Callers
 * drive the toggle only through setToggleState and setToggleListener.
 */
package de.evmevan.welcome.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.evmevan.welcome.R;

/**
 * A settings row: an icon, a text and a toggle.
 */
public class ToggleSettingMenu extends LinearLayout {
	private ToggleButton toggle;

	public ToggleSettingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);

		// Attributes come from the layout XML, and the TypedArray is recycled once the icon and
		// text are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingMenu);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(a.getDrawable(R.styleable.SettingMenu_icon));
		addView(icon);
		TextView text = new TextView(context);
		text.setText(a.getString(R.styleable.SettingMenu_text));
		// Width 0 with weight 1 gives the text all the width the icon and toggle leave free.
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		a.recycle();

		toggle = new ToggleButton(context);
		addView(toggle);
	}

	/**
	 * setChecked notifies a listener that is already set whenever the state changes. Setting the
	 * state before the listener shows a stored value without firing it.
	 */
	public void setToggleState(boolean checked) {
		toggle.setChecked(checked);
	}

	public void setToggleListener(CompoundButton.OnCheckedChangeListener listener) {
		toggle.setOnCheckedChangeListener(listener);
	}
}
