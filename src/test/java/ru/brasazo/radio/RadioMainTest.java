package ru.brasazo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioMainTest {
	@Rule public Host host = new Host();

	@Test
	public void tapPlaysTheItem() {
		Activity main = host.launch();
		ListView list = (ListView) main.findViewById(R.id.radio_list);
		shadowOf(list).performItemClick(2);
		host.run();
		assertEquals(RadioService.PLAY, RadioService.getState());
		assertEquals(2, list.getCheckedItemPosition());
		assertEquals("Secret Agent", ((Toolbar) main.findViewById(R.id.action_bar)).getSubtitle().toString().split(" - ")[0]);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(host.service(RadioService.class)).getLastForegroundNotification();
		assertTrue(n != null);
	}
}
