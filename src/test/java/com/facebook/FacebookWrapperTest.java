/*
 * Checks under Robolectric that FacebookWrapper answers false when no session is active. The
 * active session is cleared before and after, so no state passes between tests, and answers are
 * collected in a list to show the callback ran exactly once.
 */
package com.facebook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Facebook sign-in the reader's share goes through */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FacebookWrapperTest {

	@Test
	public void isLoggedInAnswersFalseWhenNoTokenIsCached() {
		Session.setActiveSession(null);
		List<Boolean> answers = new ArrayList<Boolean>();
		new FacebookWrapper("fb-app").isLoggedIn(Robolectric.buildActivity(Activity.class).get(), answers::add);
		Session.setActiveSession(null);
		assertEquals(List.of(false), answers);
	}
}
