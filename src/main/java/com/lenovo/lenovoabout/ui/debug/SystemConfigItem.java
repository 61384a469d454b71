/*
 * Shows three leaves, for the CMCC build, the overseas (row) build and background data, taken from
 * `AboutConfig`. Each leaf is marked WARN exactly when its setting restricts update or feature
 * behaviour: CMCC true, row true, or background data disabled.
 */
package com.lenovo.lenovoabout.ui.debug;

import com.lenovo.lenovoabout.api.AboutConfig;
import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoLeaf;
import com.lenovo.lenovoabout.info.model.InfoItem.Level;

public class SystemConfigItem extends InfoGroup {
	public SystemConfigItem(AboutConfig config) {
		super("系统配置信息", "row, cmcc, cta, background data");
		addItem(new InfoLeaf("移动定制版", config.isCmcc() ? "是， 不显示检查更新，禁止后台检查更新, 联网操作弹窗提示用户。" : "否", 
				config.isCmcc() ? Level.WARN : Level.NORMAL));
		addItem(new InfoLeaf("海外版", config.isRow() ? "是， 隐藏检查更新，隐藏意见反馈, 隐藏QQ, 微博" : "否", 
				config.isRow() ? Level.WARN : Level.NORMAL));
		addItem(new InfoLeaf("后台数据", config.isBackgroundDataEnabled() ? "允许后台数据" : "禁止后台数据, 自动检查更新失效", 
				config.isBackgroundDataEnabled() ? Level.NORMAL : Level.WARN));
	}
}
