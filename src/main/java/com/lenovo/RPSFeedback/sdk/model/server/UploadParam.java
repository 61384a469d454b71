package com.lenovo.RPSFeedback.sdk.model.server;

import com.lenovo.RPSFeedback.sdk.model.local.LocalCfgMgr;
import com.lenovo.RPSFeedback.sdk.util.JsonUtil;

import java.util.UUID;

/**
 * Describes one message: its ID, and as comma lists matched by position the type and the file
 * name of each of its parts.
 */
public class UploadParam {
	public static class MsgInfo {
		String messageID = UUID.randomUUID().toString();
		String dataType = "MSG";
		String localFileName = "msg";

		public String getMessageID() {
			return messageID;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public String getLocalFileName() {
			return localFileName;
		}

		public void setLocalFileName(String localFileName) {
			this.localFileName = localFileName;
		}
	}

	String appKey;
	MsgInfo msgInfo = new MsgInfo();

	public UploadParam(LocalCfgMgr cfg) {
		appKey = cfg.getApplicationToken();
	}

	public MsgInfo getMsgInfo() {
		return msgInfo;
	}

	public String toJsonString() {
		return JsonUtil.toJson(this);
	}
}
