/*
 * JUnit runs this class's @Before before a subclass's, so subclasses can use db in their own
 * setup. db comes from the live activity, so everything a test writes goes through the app's own
 * helper.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import com.solsavio.springcleaningchecklistfrgoog.db.DBHelper;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's launcher Activity before each test and destroys it after, which closes the
 * database and lets the next test start clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected DBHelper db;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		db = DBHelper.getDBHelper(activity);
	}

	@After
	public void stopApp() {
		controller.pause().stop().destroy();
	}

	/** Stops the app and starts it again on the same database. */
	protected void restartApp() {
		// The later @After then stops the new controller, so each started activity is destroyed
		// once.
		stopApp();
		startApp();
	}

	/** Creates a list and returns it. */
	protected MyList newList(String name) {
		// Reads the list back by the link id that the create call returns.
		return db.getMyList(db.createNewEmptyListWithException(name));
	}
}
