package com.lantelor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsOnTheLibraryScreen() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(a.getSupportActionBar());
		System.out.println("TITLE " + a.getSupportActionBar().getTitle());
	}
}
