package com.sollario.android.reader.framework.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sollario.android.reader.framework.sql.models.PS_EditionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PS_EditionDataSourceTest {

	@Test
	public void storesAnEditionAndItsDownloadState() {
		PS_EditionDataSource source = new PS_EditionDataSource(RuntimeEnvironment.getApplication());
		source.createEdition("e1", "p1", 4, "March 2015");
		assertEquals(PS_EditionModel.DOWNLOAD_QUEUED, source.getEdition("e1").download_state);

		source.startDownload("e1");
		source.setDownloadProgress("e1", 3);
		PS_EditionModel edition = source.getEdition("e1");
		assertEquals(PS_EditionModel.DOWNLOAD_IN_PROGRESS, edition.download_state);
		assertEquals(3, edition.downloadProgress);
		assertEquals("March 2015", edition.name);

		source.pauseDownload("e1");
		assertEquals(PS_EditionModel.DOWNLOAD_PAUSED, source.getEdition("e1").download_state);

		source.deleteEdition("e1", false);
		assertNull(source.getEdition("e1"));
	}
}
