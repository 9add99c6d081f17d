package za.co.lannelor;

import static za.co.lannelor.StoreTest.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in Robolectric with two products in its Json folder and prints the launcher grid.
// Run on request only: mvn -B -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		product(1, "1000", "http://127.0.0.1:8080/p1.epub");
		product(2, "2000", "http://127.0.0.1:8080/p2.epub");
		Activity a = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
		System.out.println(a.getTitle() + " - store grid (" + grid(a).getAdapter().getCount() + " products):");
		for (int i = 0; i < grid(a).getAdapter().getCount(); i++) {
			System.out.println("  [" + cell(a, i) + "]");
		}
	}

}
