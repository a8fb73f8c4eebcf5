/*
 * Tests ListController and PagedListController through subclasses whose load method only records
 * the requested cursor or page in asked and keeps the callback. Each test then answers requests by
 * hand: late, as failures or as last pages. Rows are built from JSON through Gson and read back
 * from the adapters as text or counts. The RecyclerView cases lay the view out at 720 by 600
 * pixels and fake the end-of-list scroll and the touches of a pull. JUnit builds a new test object
 * per test, so the recorded lists start empty.
 */
package com.dallevex.sylavio.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.list.PagedListController;
import com.dallevex.sylavio.activity.list.data.GroupData;
import com.google.gson.Gson;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.app.widget.recyclerview.PullToRefreshRecyclerView;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItem;
import com.sylavio.model.item.ListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of the app's two generic paged lists, as the screens use them: pages are asked for in
 * turn and appended, a page that says it is the last ends the paging, a late reply to an earlier
 * request is dropped, a failed refresh keeps what is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedListsTest {
    private static final Gson GSON = new Gson();
    private Activity host;
    private FrameLayout frame;

    /** Requested pages and their callbacks, answered by the test. */
    private final List<Integer> asked = new ArrayList<>();
    /**
     * Both load methods append to asked and to a callback list together, so callback i answers the
     * request recorded as asked.get(i).
     */
    private final List<ListController.LoadCallback> listCallbacks = new ArrayList<>();
    private final List<PagedListController.LoadCallback> pagedCallbacks = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(host);
        host.setContentView(frame);
    }

    @After
    public void tearDown() {
    }

    /**
     * Ids and titles run upward from from: resources(3, 2) gives Map 3 and Map 4, the titles
     * rowText prints.
     */
    private static List<ListItem> resources(int from, int count) {
        List<ListItem> items = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            items.add(GSON.fromJson("{\"id\":" + i + ",\"title\":\"Map " + i + "\",\"briefDesc\":\"A map\"}", ResourceDetailEntity.class));
        }
        return items;
    }

    private static ListController.ItemGroup day(String key, List<ListItem> items) {
        ListController.ItemGroup group = new ListController.ItemGroup();
        group.key = key;
        group.items = items;
        return group;
    }

    private static List<ListController.ItemGroup> groups(ListController.ItemGroup... groups) {
        List<ListController.ItemGroup> list = new ArrayList<>();
        for (ListController.ItemGroup g : groups) {
            list.add(g);
        }
        return list;
    }

    /**
     * Group headers are GroupData and print as [title]; any other row is cast to
     * ResourceDetailEntity, so this helper fits only the ListController tests.
     */
    private static String rowText(ListAdapter adapter, int position) {
        Object item = adapter.getItem(position);
        return item instanceof GroupData ? "[" + ((GroupData) item).title + "]" : ((ResourceDetailEntity) item).getTitle();
    }

    /**
     * Runs work queued on the main looper, such as a toast, before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Refresh asks cursor 1, and two days of two maps each give 2 headers plus 4 rows, 6 in all.
     * loadMore asks cursor 2, whose reply carries the last-page flag. Its 12-02 group extends the
     * day already shown, so only 12-03 adds a header. A later loadMore asks nothing, leaving [1,
     * 2], and shows a toast.
     */
    @Test
    public void theListPagesOnUntilALastPageAndMergesADayThatGoesOn() {
        PullToRefreshListView pull = new PullToRefreshListView(host);
        frame.addView(pull);
        ListController controller = new ListController(host, pull) {
            @Override
            public void loadData(int cursor, LoadCallback callback) {
                asked.add(cursor);
                listCallbacks.add(callback);
            }
        }.onCreate().refresh(false);
        listCallbacks.get(0).onLoaded(true, false, 1, groups(day("12-01", resources(1, 2)), day("12-02", resources(3, 2))));
        // The list view wraps the controller's adapter in a HeaderViewListAdapter; unwrapping it
        // keeps header and footer views out of the count and the row texts.
        ListAdapter adapter = ((HeaderViewListAdapter) pull.getrefreshableView().getAdapter()).getWrappedAdapter();
        assertEquals(6, adapter.getCount());

        pull.getrefreshableView().loadMore();
        listCallbacks.get(1).onLoaded(true, true, 2, groups(day("12-02", resources(5, 1)), day("12-03", resources(6, 1))));
        assertEquals("[12-01] Map 1 Map 2 [12-02] Map 3 Map 4 Map 5 [12-03] Map 6", rows(adapter));

        // Ends the earlier load first, so the refusal asserted below comes from the last-page
        // reply and not from a load still marked as running.
        pull.getrefreshableView().onLoadMoreComplete();
        pull.getrefreshableView().loadMore();
        idle();
        assertEquals("[1, 2]", asked.toString());
        assertEquals("无更多数据了", ShadowToast.getTextOfLatestToast());
    }

    private static String rows(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(i == 0 ? "" : " ").append(rowText(adapter, i));
        }
        return sb.toString();
    }

    /**
     * Grouping is off, so rows have no headers. Requests go 1, then 2 from loadMore, then 1 from
     * refresh, and the page 2 reply arrives after the refresh and is not shown. The failed refresh
     * keeps the three rows and shows an error toast. A failed page 2 is asked for again, giving
     * [1, 2, 1, 2, 2].
     */
    @Test
    public void theListDropsALateReplyAndKeepsItsRowsWhenARefreshFails() {
        PullToRefreshListView pull = new PullToRefreshListView(host);
        frame.addView(pull);
        ListController controller = new ListController(host, pull) {
            @Override
            public void loadData(int cursor, LoadCallback callback) {
                asked.add(cursor);
                listCallbacks.add(callback);
            }
        }.onCreate().withGroupDisabled(true).refresh(false);
        listCallbacks.get(0).onLoaded(true, false, 1, groups(day("12-01", resources(1, 3))));
        // Asked before the refresh, so this page 2 request is still open when the refresh starts
        // over.
        pull.getrefreshableView().loadMore();
        controller.refresh(false);
        listCallbacks.get(1).onLoaded(true, false, 2, groups(day("12-01", resources(4, 3))));
        ListAdapter adapter = ((HeaderViewListAdapter) pull.getrefreshableView().getAdapter()).getWrappedAdapter();
        assertEquals("page 2 came after the refresh asked for page 1", "Map 1 Map 2 Map 3", rows(adapter));

        // Callback 2 belongs to the refresh; failing it with null groups checks that the rows
        // already shown survive.
        listCallbacks.get(2).onLoaded(false, false, 1, null);
        idle();
        assertEquals("Map 1 Map 2 Map 3", rows(adapter));
        assertEquals("网络请求异常", ShadowToast.getTextOfLatestToast());

        pull.getrefreshableView().loadMore();
        listCallbacks.get(3).onLoaded(false, false, 2, null);
        pull.getrefreshableView().loadMore();
        assertEquals("a failed page is asked for again", "[1, 2, 1, 2, 2]", asked.toString());
    }

    private static List<PagedListController.ItemGroup> projectPage(int from, int count) {
        List<ListItem> items = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            items.add(GSON.fromJson("{\"id\":" + i + ",\"apiMcRes\":{\"id\":" + i + ",\"title\":\"Map " + i + "\",\"miniWorld\":{},\"baseTypeId\":1}}",
                    ResourceProjectGroupItem.class));
        }
        PagedListController.ItemGroup group = new PagedListController.ItemGroup();
        group.items = items;
        List<PagedListController.ItemGroup> page = new ArrayList<>();
        page.add(group);
        return page;
    }

    /**
     * A project list that has asked for page 1 and got 20 rows.
     */
    private PullToRefreshRecyclerView projectListWithItsFirstPage() {
        PullToRefreshRecyclerView recycler = new PullToRefreshRecyclerView(host);
        frame.addView(recycler, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 600));
        new PagedListController(host, recycler) {
            @Override
            public void fetchPage(int page, LoadCallback callback) {
                asked.add(page);
                pagedCallbacks.add(callback);
            }
        }.self().setHeadersHidden(true).refresh(false);
        pagedCallbacks.get(0).onLoaded(true, false, 1, projectPage(1, 20));
        return recycler;
    }

    /**
     * The end of page 1 asks page 2, answered with 5 rows. The next end asks page 3, answered with
     * success, the last-page flag and no groups. The end after that asks nothing and shows a
     * toast. Count: 20 + 5 rows plus header and footer, 27.
     */
    @Test
    public void theProjectListLoadsTheNextPageAtItsEndUntilAPageComesBackEmpty() {
        PullToRefreshRecyclerView recycler = projectListWithItsFirstPage();
        RecyclerView.Adapter adapter = recycler.getAdapter();

        scrollToEnd(recycler);
        assertEquals("[1, 2]", asked.toString());
        pagedCallbacks.get(1).onLoaded(true, false, 2, projectPage(21, 5));
        scrollToEnd(recycler);
        pagedCallbacks.get(2).onLoaded(true, true, 3, null);
        scrollToEnd(recycler);
        assertEquals("[1, 2, 3]", asked.toString());
        assertEquals("无更多数据了", ShadowToast.getTextOfLatestToast());
        assertEquals("25 rows, the header and the footer", 27, adapter.getItemCount());
    }

    /**
     * After a failed page 2, page 2 is still the next page, so reaching the end again repeats it.
     */
    @Test
    public void theProjectListAsksAgainForAPageThatFailed() {
        PullToRefreshRecyclerView recycler = projectListWithItsFirstPage();
        scrollToEnd(recycler);
        pagedCallbacks.get(1).onLoaded(false, false, 2, null);
        scrollToEnd(recycler);
        assertEquals("[1, 2, 2]", asked.toString());
    }

    /**
     * One finger pulls from y 50 to 500, and a second finger landing mid-pull must not refresh.
     * The refresh comes only when the finger lifts, seen as a second request for page 1.
     */
    @Test
    public void aSecondFingerLeavesThePulledHeaderOpenUntilTheRelease() {
        PullToRefreshRecyclerView recycler = projectListWithItsFirstPage();
        layOut(recycler);
        recycler.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 50));
        recycler.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 500));
        // Pointer index 1 sits in the action's index bits, so the event reports the second
        // pointer, id 1 as touch assigns ids, as the one going down.
        recycler.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 500));
        assertEquals("[1]", asked.toString());
        recycler.onTouchEvent(touch(MotionEvent.ACTION_UP, 1, 500));
        assertEquals("the release refreshes", "[1, 1]", asked.toString());
    }

    /**
     * The user flings the list to its last row and it comes to rest there.
     */
    private static void scrollToEnd(PullToRefreshRecyclerView recycler) {
        // Lays out so rows have views, then scrolls to the last adapter position, which counts the
        // footer, and lays out again so the scroll applies. The idle scroll state a settling fling
        // would bring is then delivered by a direct call, and queued work runs.
        layOut(recycler);
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        layOut(recycler);
        recycler.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        idle();
    }

    private static void layOut(PullToRefreshRecyclerView recycler) {
        // Idles first so adapter changes posted to the main looper apply. It then measures exactly
        // 720 by 600 and places the view at the origin.
        idle();
        recycler.measure(FrameLayout.MeasureSpec.makeMeasureSpec(720, FrameLayout.MeasureSpec.EXACTLY),
                FrameLayout.MeasureSpec.makeMeasureSpec(600, FrameLayout.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 600);
    }

    /** A touch at height y by the given number of fingers, all on one spot. */
    private static MotionEvent touch(int action, int fingers, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
