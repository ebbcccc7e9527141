package com.brivovia.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.widget.SimpleSearchView;
import com.brivovia.gpndbooster.R;

import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers for the store screens' jobs: the launcher activity past its guide, the activity that one
 * started, the search box, list rows and the action bar's menu.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StoreTestCase extends AppTestCase {

    /** Builds the activity that the given one started last, as the host would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets real time pass the search box's 500 ms guard between tip requests and submits. */
    public static void pause() {
        final long start = System.currentTimeMillis();
        waitFor("the 500 ms guard", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() - start > 600;
            }
        });
    }

    public static SimpleSearchView searchBox(Activity search) {
        return (SimpleSearchView) search.findViewById(R.id.search_actionbar_edit);
    }

    /** Types the text into the search box and presses its go button; waits for the results. */
    public static void submit(final SearchActivity search, String text) {
        pause();
        searchBox(search).getSearchSrcText().setText(text);
        pause();
        search.findViewById(R.id.search_go_btn).performClick();
        waitForResults(search);
    }

    public static void waitForResults(final SearchActivity search) {
        waitFor("the results", new Callable<Boolean>() {
            public Boolean call() {
                View results = search.findViewById(R.id.search_result_show_view);
                return results != null && results.isShown()
                        && search.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Taps the shown row of the list that holds the text. */
    public static void tapRow(Activity activity, int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** From the home screen: the search button, a search for the keyword, then its row of the app. */
    public static AppDetailsActivity openDetails(MainActivity main, String keyword, String app) {
        main.findViewById(R.id.actionbar_home_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        submit(search, keyword);
        tapRow(search, R.id.pull_listview, app);
        final AppDetailsActivity details = next(search, AppDetailsActivity.class);
        waitForDetails(details, app);
        return details;
    }

    public static void waitForDetails(final AppDetailsActivity details, final String app) {
        waitFor("the details of " + app, new Callable<Boolean>() {
            public Boolean call() {
                return findText(details.findViewById(R.id.app_name), app) != null
                        && details.findViewById(R.id.loadingView).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Waits until the latest toast shows the text. */
    public static void waitForToast(final String text) {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Opens the action bar's menu and taps its item. */
    public static void menu(BaseFragmentActivity activity, String item) {
        activity.findViewById(R.id.actionbar_home_menu).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ((View) findText(popup.getContentView(), item).getParent()).performClick();
    }
}
