/*
 * Tests saving notice images to the gallery. The path runs from the detail screen's image grid
 * into the viewer, then into the selection grid, then to the download. A successful save writes
 * one PNG into MibabyImages under external storage, clears the selection, and broadcasts a
 * media-scan intent for that file. The second test binds tiles directly through the adapter with a
 * recycled view, to check that a tile shows and toggles the selection of its current image. It
 * also checks that a failed download is reported with a toast and leaves no file.
 */
package com.elneto.mibaby.bureau.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.AppTestRunner;
import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.TestSignIn;
import com.elneto.mibaby.bureau.activity.GrideViewSelect;
import com.elneto.mibaby.bureau.activity.PolicyNoticeDetail;
import com.elneto.mibaby.bureau.activity.ShowImage2;
import com.elneto.mibaby.bureau.bean.ImageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SaveImagesTest {

	@Test
	public void chosenImageIsSavedAndScanned() throws Exception {
		MibabyApplication app = TestSignIn.signIn();
		PolicyNoticeDetail d = Robolectric.buildActivity(PolicyNoticeDetail.class,
				new Intent().putExtra("noticeId", "1")).setup().get();
		GridView images = d.findViewById(R.id.notice_images);
		// Notice 1 has exactly one image, so the grid settles at a single child.
		TestSignIn.waitFor(() -> images.getChildCount() == 1);
		images.performItemClick(images.getChildAt(0), 0, 0);
		ShowImage2 show = Robolectric.buildActivity(ShowImage2.class, shadowOf(d).getNextStartedActivity()).setup().get();
		// The viewer shows the position as "1/1": the first of one image.
		assertEquals("1/1", ((TextView) show.findViewById(R.id.show_image_index)).getText().toString());

		show.findViewById(R.id.show_save).performClick();
		GrideViewSelect sel = Robolectric.buildActivity(GrideViewSelect.class, shadowOf(show).getNextStartedActivity()).setup().get();
		GridView grid = sel.findViewById(R.id.gvImages);
		grid.getChildAt(0).findViewById(R.id.id_image).performClick();
		// Tapping the tile's image selects it.
		assertEquals(1, sel.getSelectedImgs().size());
		sel.findViewById(R.id.id_download).performClick();
		TestSignIn.waitFor(() -> "下载完成,图片已保存到图库".equals(ShadowToast.getTextOfLatestToast()));
		// A completed download clears the selection.
		assertEquals(0, sel.getSelectedImgs().size());

		File[] saved = new File(Environment.getExternalStorageDirectory(), "MibabyImages").listFiles();
		assertEquals(1, saved.length);
		// The saved file starts with the PNG signature, so it holds real image bytes.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").substring(0, 4));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The media-scan request is expected to be the last broadcast sent.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved[0].getAbsolutePath(), scan.getData().getPath());
	}

	static int selectIcon(View tile) {
		// Reads the tile's selection mark by the resource it was created from: pictures_selected
		// or picture_unselected.
		return shadowOf(((ImageView) tile.findViewById(R.id.item_select)).getDrawable()).getCreatedFromResId();
	}

	/** A tile the grid hands on to another image shows and toggles that image; an image that can't be fetched is told, not saved. */
	@Test
	public void recycledTilesFollowTheirImageAndAFailedDownloadIsTold() throws Exception {
		TestSignIn.signIn();
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		// notice1.png downloads, and none.png is expected to fail, as the failure toast below
		// shows.
		for (String f : new String[] { "notice1.png", "none.png" }) {
			ImageInfo i = new ImageInfo();
			i.setUrl("https://api.service.example/files/" + f);
			i.setThumbUrl(i.getUrl());
			images.add(i);
		}
		GrideViewSelect sel = Robolectric.buildActivity(GrideViewSelect.class,
				new Intent().putParcelableArrayListExtra(MibabyApplication.Extra.IMAGES, images)).setup().get();
		GridView grid = sel.findViewById(R.id.gvImages);
		View tile = grid.getAdapter().getView(0, null, grid);
		tile.findViewById(R.id.id_image).performClick();
		assertEquals(R.drawable.pictures_selected, selectIcon(tile));

		// The same tile view, rebound to image 1, must show image 1 as unselected even though
		// image 0 is selected.
		grid.getAdapter().getView(1, tile, grid);
		assertEquals(R.drawable.picture_unselected, selectIcon(tile));
		tile.findViewById(R.id.id_image).performClick();
		assertEquals(2, sel.getSelectedImgs().size());
		// Rebound to image 0, a tap now deselects image 0, which leaves only image 1 selected.
		grid.getAdapter().getView(0, tile, grid);
		tile.findViewById(R.id.id_image).performClick();
		assertEquals(images.get(1).getUrl(), sel.getSelectedImgs().get(0).getUrl());

		// Only the image that is expected to fail is selected, so the download ends in the failure
		// toast.
		sel.findViewById(R.id.id_download).performClick();
		TestSignIn.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "MibabyImages").listFiles();
		// The folder may not exist at all, in which case listFiles returns null.
		assertTrue(saved == null || saved.length == 0);
	}
}
