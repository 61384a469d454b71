package com.lenovo.lenovoabout.ui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lenovo.lenovoabout.info.model.InfoItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestCheckItemTest {
	@Test
	public void listsOnlyTheComponentsAndPermissionsTheManifestLacks() {
		ManifestCheckItem check = new ManifestCheckItem(RuntimeEnvironment.getApplication());
		List<String> missing = new ArrayList<String>();
		for (InfoItem item : check.getItems()) {
			missing.add(item.getSummary());
		}
		// declared: the About and feedback screens, INTERNET and ACCESS_NETWORK_STATE
		assertTrue(!missing.contains("com.lenovo.lenovoabout.LenovoAboutActivity"));
		assertTrue(!missing.contains("com.lenovo.feedback.feedback.FeedbackActivity"));
		assertTrue(!missing.contains("android.permission.INTERNET"));
		assertTrue(!missing.contains("android.permission.ACCESS_NETWORK_STATE"));
		// receivers are looked for among receivers, permissions among requested permissions
		assertTrue(missing.contains("com.lenovo.lenovoabout.LenovoNetReceiver"));
		assertTrue(missing.contains("android.permission.READ_LOGS"));
		assertEquals(InfoItem.Level.ERROR, check.getLevel());
	}
}
