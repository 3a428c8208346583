/*
 * Checks the widgets that build their content from data rows. Each test starts a full-screen view
 * with the inline JSON source "teams" (three rows at /root/item) and one data-bound widget. The
 * tests then read the shown Text views and the Android widget's own state before and after a touch
 * or selection. texts walks a view tree, keeps only shown RFTextViews and orders them by their top
 * in the window, so the lists follow what is on screen. The User widget test runs the download
 * service by hand to load a second document.
 */
package com.dalrilio.viz.widgets;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.prop;
import static com.dalrilio.viz.Engine.tap;
import static com.dalrilio.viz.Engine.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.Spinner;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalrilio.viz.Engine;
import com.dalrilio.viz.network.NetworkService;
import com.dalrilio.viz.views.RFTextView;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataWidgetsTest {

	/** Three rows, /root/item, from an inline JSON source "teams". */
	private static final String TEAMS = "<datasources><JSONDataProvider id=\"teams\">" + prop("hide-activity-indicator", "YES")
			+ prop("data", "[{\"name\":\"Cards\",\"wins\":\"90\",\"year\":\"2011\"},{\"name\":\"Cubs\",\"wins\":\"61\",\"year\":\"2012\"},"
					+ "{\"name\":\"Reds\",\"wins\":\"97\",\"year\":\"2013\"}]")
			+ "</JSONDataProvider></datasources>";

	/**
	 * Each cell shows "index:name", e.g. "1:Cubs", so both the row and its order can be checked.
	 */
	private static final String ROW = "<Text>" + prop("text", "[data:row-index]:[data:row('name')]") + "</Text>";

	/** Starts a view with the teams source and the given widgets in a full-screen layout. */
	private static EngineStLBaseball start(String widgets) throws Exception {
		return Engine.start("<rfapp><view>" + TEAMS + "<widgets><VerticalLayout id=\"root\">" + prop("width", "100%")
				+ prop("height", "100%") + "<widgets>" + widgets + "</widgets></VerticalLayout></widgets></view></rfapp>");
	}

	/** The texts of the Text views under a view, top to bottom. */
	private static List<String> texts(View view) {
		List<RFTextView> found = new ArrayList<>();
		collect(view, found);
		// Window tops compare views under different parents; List.sort is stable, so equal tops
		// keep tree order.
		found.sort((a, b) -> Integer.compare(top(a), top(b)));
		List<String> texts = new ArrayList<>();
		for (RFTextView v : found) {
			texts.add(((RFTextWidget) v.getWidget()).getText());
		}
		return texts;
	}

	private static void collect(View view, List<RFTextView> found) {
		// Views that are not shown, on their own or through a parent, are left out.
		if (view instanceof RFTextView && view.isShown()) {
			found.add((RFTextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private static int top(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	private static String button(String id, String actions) {
		// The Button has only a height, and its actions are passed in as markup.
		return "<Button id=\"" + id + "\">" + prop("height", "40") + "<actions>" + actions + "</actions></Button>";
	}

	@Test
	public void repeaterShowsACellPerRowBetweenItsHeaderAndFooterAndGoesToARow() throws Exception {
		EngineStLBaseball activity = start("<Repeater id=\"list\">" + prop("row-data-id", "teams") + prop("row-data-path", "/root/item")
				+ prop("item-height", "100") + prop("width", "100%") + prop("height", "150")
				+ "<widgets area=\"header\"><Text id=\"h1\">" + prop("text", "Teams") + prop("height", "30") + "</Text></widgets>"
				+ "<widgets>" + ROW + "</widgets>"
				+ "<widgets area=\"footer\"><Text id=\"f1\">" + prop("text", "End") + prop("height", "30") + prop("width", "100%") + "</Text></widgets></Repeater>"
				+ button("last", "<function on=\"touch\">" + prop("widget-id", "list") + prop("function-name", "goto-row")
						+ "<values>" + prop("row-index", "2") + "</values></function>"));
		View list = Engine.widget(activity, "list").getView();
		// Five texts means the header, the three row cells and the footer are all present.
		await(() -> texts(list).size() == 5);
		assertEquals(List.of("Teams", "0:Cards", "1:Cubs", "2:Reds", "End"), texts(list));
		// the header's and footer's texts are laid out in their areas, not left at 0x0
		assertEquals(30, Engine.widget(activity, "h1").getView().getHeight());
		assertEquals(list.getWidth(), Engine.widget(activity, "f1").getView().getWidth());

		tap(activity, "last");
		// goto-row 2 scrolls by 2 x item-height, 2 x 100 = 200 px, after which the Cards cell is
		// no longer among the shown Texts.
		assertEquals(200, list.getScrollY());
		assertEquals(List.of("Teams", "1:Cubs", "2:Reds", "End"), texts(list));
	}

	@Test
	public void galleryShowsAPagePerRowAndGoesToAPage() throws Exception {
		EngineStLBaseball activity = start("<Gallery id=\"pages\">" + prop("page-data-id", "teams") + prop("page-data-path", "/root/item")
				+ prop("width", "100%") + prop("height", "100") + "<widgets>" + ROW + "</widgets></Gallery>"
				+ button("third", "<function on=\"touch\">" + prop("widget-id", "pages") + prop("function-name", "goto-page-index")
						+ "<values>" + prop("page-index", "2") + "</values></function>"));
		Gallery pages = (Gallery) Engine.widget(activity, "pages").getView();
		// Pages are added after the source loads, so the test waits for the first child.
		await(() -> pages.getChildCount() > 0);
		// One page per row: 3 rows give 3 pages.
		assertEquals(3, pages.getCount());
		assertEquals(List.of("0:Cards"), texts(pages.getSelectedView()));

		tap(activity, "third");
		assertEquals(2, pages.getSelectedItemPosition());
		assertEquals(List.of("2:Reds"), texts(pages.getSelectedView()));
	}

	@Test
	public void selectorTakesItemsFromAListOrFromDataAndFiresItemSelected() throws Exception {
		EngineStLBaseball activity = start("<Selector id=\"color\">" + prop("item-text", "\"Red\" \"Blue\"") + prop("width", "200") + prop("height", "40")
				+ "<actions><set on=\"item-selected\"><values>" + prop("picked-color", "[form:color]") + "</values></set></actions></Selector>"
				+ "<Selector id=\"team\">" + prop("row-data-id", "teams") + prop("row-data-path", "/root/item")
				+ prop("item-text", "[data:row('name')]") + prop("width", "200") + prop("height", "40") + "</Selector>"
				+ "<Selector id=\"size\">" + prop("selected-item-text", "Large") + prop("item-text", "\"Small\" \"Large\"")
				+ prop("item-value", "\"S\" \"L\"") + prop("width", "200") + prop("height", "40") + "</Selector>"
				+ "<Text id=\"picked\">" + prop("text", "picked [session:picked-color]") + "</Text>");
		RFSelectorWidget team = (RFSelectorWidget) Engine.widget(activity, "team");
		// Items from data arrive after the source loads.
		await(() -> ((Spinner) team.getView()).getCount() == 3);
		assertEquals(List.of("Cards", "Cubs", "Reds"), List.of(team.getItemText()));
		Spinner color = (Spinner) Engine.widget(activity, "color").getView();
		assertEquals(2, color.getCount());
		// The session value is not set before any pick, so it shows as empty.
		assertEquals("picked ", text(activity, "picked"));

		// the drop-down list sets the user's pick this way
		color.setSelection(1);
		Engine.idle();
		// With no item-value, the form value is the item's text.
		assertEquals("Blue", Engine.widget(activity, "color").getFormValue());
		assertEquals("picked Blue", text(activity, "picked"));
		// a selection made before the items are there is kept, and the form gets the item's value
		assertEquals("L", Engine.widget(activity, "size").getFormValue());
	}

	@Test
	public void viewPagerMakesAPageFromItsTemplatePerRow() throws Exception {
		EngineStLBaseball activity = start("<ViewPager id=\"pager\">" + prop("row-data-id", "teams") + prop("row-data-path", "/root/item")
				+ prop("width", "100%") + prop("height", "100") + "<widgets><VerticalLayout><widgets>" + ROW + "</widgets></VerticalLayout></widgets></ViewPager>");
		ViewPager pager = (ViewPager) Engine.widget(activity, "pager").getView();
		// The first page is built after the rows load, so the test waits for the page in view to
		// show Cards.
		await(() -> List.of("0:Cards").equals(shownPage(pager)));
		assertEquals(List.of("0:Cards"), shownPage(pager));

		// With smoothScroll false the page changes at once, without an animation to run.
		pager.setCurrentItem(1, false);
		Engine.idle();
		assertEquals(List.of("1:Cubs"), shownPage(pager));
	}

	/** The texts of the page the view pager shows. */
	private static List<String> shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the scroll offset is the one in view; if none
			// matches, an empty list is returned.
			if (page.getLeft() == pager.getScrollX()) {
				return texts(page);
			}
		}
		return List.of();
	}

	@Test
	public void lineChartPlotsASeriesFromItsSource() throws Exception {
		EngineStLBaseball activity = start("<LineChart id=\"chart\">" + prop("series-datasources", "teams") + prop("series-data-paths", "/root/item")
				+ prop("series-x-value-paths", "year") + prop("series-y-value-paths", "wins") + prop("series-line-titles", "Wins")
				+ prop("series-line-colors", "#C41E3A") + prop("chart-title", "Seasons") + prop("width", "100%") + prop("height", "200") + "</LineChart>");
		XYPlot chart = (XYPlot) Engine.widget(activity, "chart").getView();
		// The series is added only after the source has loaded.
		await(() -> !chart.getSeriesSet().isEmpty());
		assertEquals("Seasons", chart.getTitle());
		assertEquals(1, chart.getSeriesSet().size());
		XYSeries wins = chart.getSeriesSet().iterator().next();
		assertEquals("Wins", wins.getTitle());
		assertEquals(3, wins.size());
		// Index 2 is the third row: x comes from its year 2013 and y from its wins 97, both parsed
		// from strings.
		assertEquals(2013.0, wins.getX(2).doubleValue(), 0);
		assertEquals(97.0, wins.getY(2).doubleValue(), 0);
	}

	@Test
	public void userWidgetLoadsItsRfmlFromTheNetworkIntoItsOwnSandbox() throws Exception {
		// The served document has its own source "own" and also reads "teams" from the outer view
		// through import-datasources.
		String url = Engine.serve("/card.xml", "<rfapp><view><datasources><XMLDataProvider id=\"own\">" + prop("hide-activity-indicator", "YES")
				+ prop("data", "<![CDATA[<r><n>inside</n></r>]]>") + "</XMLDataProvider></datasources>"
				+ "<widgets><VerticalLayout><widgets><Text id=\"card_text\">" + prop("text", "[data:own('/r/n')] [data:teams('/root/item[3]/name')]")
				+ "</Text></widgets></VerticalLayout></widgets></view></rfapp>");
		EngineStLBaseball activity = start("<User id=\"card\">" + prop("load-from", url + "/card.xml") + prop("import-datasources", "teams")
				+ prop("width", "100%") + prop("height", "100") + "</User>"
				+ "<Text id=\"outside\">" + prop("text", "[data:own('/r/n')]") + "</Text>");

		// the engine asks Android to start its NetworkService (declared in the manifest); the test runs it.
		// Robolectric's ResultReceiver answers on the sending thread, so the service works on the main
		// thread, where Android hands the result to the widget.
		Intent download = shadowOf(activity).getNextStartedService();
		// A resolved service shows that the intent matches a service declared in the manifest.
		assertNotNull(activity.getPackageManager().resolveService(download, 0));
		NetworkService service = Robolectric.buildService(NetworkService.class, download).create().get();
		// onHandleIntent is not public, so reflection calls it directly on the test thread.
		Method onHandleIntent = NetworkService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, download);

		RFUserWidget card = (RFUserWidget) Engine.widget(activity, "card");
		await(() -> texts(card.getView()).contains("inside Reds"));
		assertEquals(List.of("inside Reds"), texts(card.getView()));
		// its widgets and sources live in its own sandbox
		assertNotNull(card.getSandbox().findWidgetById("card_text"));
		// The card's widgets are not registered with the outer view, so the lookup finds nothing.
		assertNull(Engine.widget(activity, "card_text"));
		// "own" belongs to the card's sandbox, so the outer Text resolves it to empty.
		assertEquals("", text(activity, "outside"));
	}
}
