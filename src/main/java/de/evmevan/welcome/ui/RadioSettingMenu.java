package de.evmevan.welcome.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import de.evmevan.welcome.R;

/**
 * A settings row for one raw ringtone: a text and a radio button. The whole row takes the tap.
 */
public class RadioSettingMenu extends LinearLayout {
	private RadioButton radio;
	private int res;

	public RadioSettingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingMenu);
		TextView text = new TextView(context);
		text.setText(a.getString(R.styleable.SettingMenu_text));
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		res = a.getResourceId(R.styleable.SettingMenu_res, 0);
		a.recycle();

		radio = new RadioButton(context);
		radio.setClickable(false);
		addView(radio);
	}

	public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		radio.setOnCheckedChangeListener(listener);
	}

	public void setRadioSelected(boolean selected) {
		radio.setChecked(selected);
	}

	/**
	 * @return the name of the ringtone's file in the files folder: the raw resource's name
	 */
	public String getRawResourceName() {
		return getResources().getResourceEntryName(res);
	}
}
