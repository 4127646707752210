package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.SpecialAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialActivityTest {
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static SpecialAdapter adapter(SpecialActivity activity) {
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_special)).getRefreshableView();
		return (SpecialAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void firstPageShowsTheServersRows() {
		SpecialActivity activity = Robolectric.setupActivity(SpecialActivity.class);
		SpecialAdapter adapter = adapter(activity);
		Host.waitFor(() -> adapter.getCount() == 10);

		List<Map<String, Object>> expected = server.filter(new HashMap<String, Object>());
		for (int i = 0; i < 10; i++) {
			View row = adapter.getView(i, null, null);
			String title = ((TextView) row.findViewById(R.id.tv_special_title)).getText().toString();
			String tag = (String) expected.get(i).get("trip_title_tag");
			assertEquals((tag.isEmpty() ? "" : "[" + tag + "]") + expected.get(i).get("trip_title"), title);
			assertEquals(expected.get(i).get("trip_price_sz"),
					((TextView) row.findViewById(R.id.tv_special_price)).getText().toString());
		}
	}
}
