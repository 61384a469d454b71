package com.lenovo.RPSFeedback.sdk.util;

public final class Constants {
	public static final class MsgConstants {
		/** The kind of a message part: the text (MSG) or an attached image. */
		public enum DataType {
			MSG,
			IMAGE,
		}
	}
}
