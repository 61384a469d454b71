package com.lenovo.feedback;

/**
 * The theme of the feedback screens, "dark" or light, as the caller passed it.
 */
public class FeedbackConfig {
	public static String sTheme;
}
