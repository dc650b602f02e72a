package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;

import com.taltador.android.qis.adapter.DesktopAdapter;
import com.taltador.android.qis.app.ServerConfig;

public class StartTest extends AppTestCase {

	@Test
	public void homeAndSignIn() {
		DesktopActivity home = home();
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		int tiles = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (!((DesktopAdapter) grid.getAdapter().getItem(i)).getModule().isEmpty())
				tiles++;
		assertEquals(ServerConfig.HOME_MENU_NAME.split(",").length, tiles);
		signIn(home);
		assertTrue(texts(home).length() > 0);
	}
}
