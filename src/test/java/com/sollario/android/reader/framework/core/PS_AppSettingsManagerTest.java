/*
 * Checks that the settings loaded at app start survive a fresh PS_AppSettingsManager reading them
 * back from storage. Every public String field and the first two publications' GUIDs and names
 * must match, and a publication stored with an empty name must come back with it. The first test
 * also checks that a later start replaces the restored settings object with a new one.
 */
package com.sollario.android.reader.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.testsupport.App;
import com.sollario.testsupport.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(AppTestRunner.class)
public class PS_AppSettingsManagerTest {

	@Test
	public void aSecondStartUsesTheStoredSettingsAndRefreshesThem() throws IllegalAccessException {
		App.start();
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
		PS_AppSettings loaded = app.getAppSettingsManager().getAppSettings();

		// the next start of the process reads the settings the first one stored (PS_Application.onCreate)
		PS_AppSettingsManager stored = new PS_AppSettingsManager(app);
		stored.initialize();
		PS_AppSettings restored = stored.getAppSettings();
		// Compares by reflection over the public fields, so a String field added to PS_AppSettings
		// is covered without changing the test. The field name serves as the assertion message.
		for (Field field : PS_AppSettings.class.getFields()) {
			if (field.getType() == String.class) {
				// String.valueOf turns a null field into "null", and the replace maps that to "",
				// so null on one side and empty on the other count as equal.
				assertEquals(field.getName(), String.valueOf(field.get(loaded)).replace("null", ""),
						String.valueOf(field.get(restored)).replace("null", ""));
			}
		}
		assertEquals(2, restored.publications.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(loaded.publications.get(i).GUID, restored.publications.get(i).GUID);
			assertEquals(loaded.publications.get(i).name, restored.publications.get(i).name);
		}

		// Puts the restored manager in place for the next App.start. assertNotSame then shows the
		// start swapped in a new settings object rather than keeping the restored one.
		app.appSettingsManager = stored;
		App.start();
		assertNotSame(restored, app.getAppSettingsManager().getAppSettings());
	}

	@Test
	public void aLastTitleWithoutANameIsStoredAndRestored() {
		App.start();
		PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
		PS_AppSettings loaded = app.getAppSettingsManager().getAppSettings();
		loaded.publications.get(1).name = "";
		// Writes the changed settings so the new manager below reads the empty name from storage,
		// not from memory.
		app.getAppSettingsManager().setAppSettings(loaded);

		PS_AppSettingsManager stored = new PS_AppSettingsManager(app);
		stored.initialize();
		assertEquals(2, stored.getAppSettings().publications.size());
		assertEquals("", stored.getAppSettings().publications.get(1).name);
	}
}
