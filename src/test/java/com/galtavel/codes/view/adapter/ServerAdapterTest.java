/*
 * Checks ServerAdapter inside a RecyclerView under Robolectric: row labels, what a tap hands the
 * listener, how a throwing listener is handled, and a null list. Each test builds the adapter over
 * Video objects that carry only titles, shows it through show, then reads or clicks the laid-out
 * child views.
 */
package com.galtavel.codes.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtavel.codes.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerAdapterTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView show(ServerAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Running the looper lets the layout pass bind and attach the rows before the test reads
        // the children.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<Video> videos(String... titles) {
        List<Video> videos = new ArrayList<>();
        for (String title : titles) {
            Video video = new Video();
            video.setTitle(title);
            videos.add(video);
        }
        return videos;
    }

    @Test
    public void rowsAreLabelledAndATapHandsTheListenerTheServer() {
        // A null or empty title is labelled "Server" plus its position counted from 1: index 1
        // gives "Server 2" and index 4 gives "Server 5".
        List<Video> videos = videos("HD", null, "", "SD", "");
        ServerAdapter adapter = new ServerAdapter(activity, videos, "movie");
        Object[] tapped = new Object[3];
        adapter.setOnItemClickListener((v, obj, position, holder) -> {
            tapped[0] = obj;
            tapped[1] = position;
            tapped[2] = holder;
        });
        RecyclerView list = show(adapter);

        String[] labels = {"HD", "Server 2", "Server 3", "SD", "Server 5"};
        assertEquals(labels.length, list.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((Button) list.getChildAt(i)).getText().toString());
        }
        // Tapping the fourth row hands the listener that row's Video itself, position 3, and the
        // holder at that position.
        list.getChildAt(3).performClick();
        assertSame(videos.get(3), tapped[0]);
        assertEquals(3, tapped[1]);
        assertSame(list.findViewHolderForAdapterPosition(3), tapped[2]);
    }

    @Test
    public void aFailingListenerShowsAnError() {
        ServerAdapter adapter = new ServerAdapter(activity, videos("HD"), "movie");
        adapter.setOnItemClickListener((v, obj, position, holder) -> {
            // The adapter catches this and shows a toast instead, so performClick does not throw.
            throw new IllegalStateException("listener failed");
        });
        show(adapter).getChildAt(0).performClick();

        assertEquals("Error selecting server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNullListShowsNoRows() {
        // A null list counts as empty rather than throwing.
        assertEquals(0, show(new ServerAdapter(activity, null, "movie")).getChildCount());
    }
}
