/*
 * Checks three view concerns under Robolectric: the decode format of the Glide instance that the
 * app builds, the measured size of the home screen's header inside and outside activity_000, and
 * that DetachingRecyclerView loses its adapter when removed from its parent. The header tests
 * measure views directly with exact specs, without a layout pass.
 */
package com.mivorio.dev658544.app671843;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void glideFromTheManifestDecodesArgb8888() throws Exception {
		// decodeFormat is private, so reflection reads it from the instance that Glide.get builds
		// for the application.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void headerFitsTheShareOfItsContainer() {
		// The home screen's header: 400x120 dp, both sides adjusted, at most 0.3 of the
		// container's height.
		View home = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_000, null);
		// Inflating with a null parent leaves no layout params, so they are set before measuring.
		home.setLayoutParams(new ViewGroup.LayoutParams(1000, 500));
		home.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		View header = home.findViewById(R.id.header);
		// Worked: the height cap is 0.3 × 500 = 150, and the 400:120 ratio then gives a width of
		// 150 × 400 / 120 = 500.
		assertEquals(150, header.getMeasuredHeight());
		assertEquals(500, header.getMeasuredWidth());
	}

	@Test
	public void headerOutsideItsContainerKeepsTheSpecsLimits() {
		// No ancestor is the home view: the walk goes up to the window and the specs alone limit.
		Activity000 activity = Robolectric.setupActivity(Activity000.class);
		View header = activity.findViewById(R.id.header);
		((ViewGroup) header.getParent()).removeView(header);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(header);
		header.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		// Only the specs limit here: the width is 1000, and 1000 × 120 / 400 = 300 fits within the
		// 500 height.
		assertEquals(1000, header.getMeasuredWidth());
		assertEquals(300, header.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		Activity000 activity = Robolectric.setupActivity(Activity000.class);
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// A minimal adapter with one empty item, enough to check that the adapter is present
		// before removal.
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		content.addView(list);
		assertNotNull(list.getAdapter());
		// Removal detaches the list from the window, and the test expects the adapter to be null
		// afterwards.
		content.removeView(list);
		assertNull(list.getAdapter());
	}
}
