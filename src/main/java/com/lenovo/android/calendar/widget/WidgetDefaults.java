package com.lenovo.android.calendar.widget;

/**
 * Global defaults
 */
public class WidgetDefaults {
	/**
	 * Default theme for the widget
	 */
	public static final String DEFAULT_THEME = ThemeStyle.BLACK.name();

	/**
	 * Alternate theme for the widget
	 */
	public static final String ALTERNATE_THEME = ThemeStyle.DARK.name();

	/**
	 * Default alignment for the widget
	 */
	public static final String DEFAULT_ALIGNMENT = AlignmentStyle.RIGHT.name();


}
