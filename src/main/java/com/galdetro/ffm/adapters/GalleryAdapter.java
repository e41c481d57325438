/*
 * Shows images from a zip archive in a ViewPager. open reads each entry: jpg, png and bmp files
 * become items with a thumbnail, and a json file becomes a catalog of titles keyed by entry name.
 * Each page first shows its thumbnail; when a page becomes current, the full image is decoded on
 * one background thread and posted to its view. open must run before the pager uses the adapter,
 * and close ends the work, frees the thumbnails and closes the archive.
 */
package com.galdetro.ffm.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.widget.HackyViewPager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.val;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class GalleryAdapter extends PagerAdapter {
	class Item {
		ZipArchiveEntry entry;
		Bitmap thumbnail;
		Future<?> executor;
		String title;

		@NonNull
		@Override
		public String toString() {
			// Used as the spinner label: the catalog title when there is one, otherwise the entry
			// name.
			return title == null ? entry.getName() : title;
		}
	}

	private ZipFile zip;
	private List<Item> data = new ArrayList<>();
	private JsonObject catalogData;
	/**
	 * One thread, so full-size images decode one at a time in the order pages became current.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * setPrimaryItem is called repeatedly for the same page, so this stops a second decode until
	 * the current page changes.
	 */
	private int lastPosition = -1;

	public void open(File file) throws IOException {
		zip = new ZipFile(file);
		val entries = zip.getEntries();
		while (entries.hasMoreElements()) {
			val item = new Item();
			item.entry = entries.nextElement();
			// Extensions match regardless of case, and other entries are skipped; if the archive
			// has several json files, the last one read is the catalog.
			val ext = FilenameUtils.getExtension(item.entry.getName());
			if (ext.compareToIgnoreCase("jpg") == 0
					|| ext.compareToIgnoreCase("png") == 0
					|| ext.compareToIgnoreCase("bmp") == 0) {
				try (val inputStream = zip.getInputStream(item.entry)) {
					item.thumbnail = PhotoUtils.bitmapFromStream(inputStream, 300);
				}
				data.add(item);
			} else if (ext.compareToIgnoreCase("json") == 0) {
				try (val inputStream = zip.getInputStream(item.entry)) {
					val streamReader = new InputStreamReader(inputStream, "UTF-8");
					val jsonReader = new JsonReader(streamReader);
					catalogData = new Gson().fromJson(jsonReader, JsonObject.class);
				}
			}
		}
		// Titles are set after all entries are read because the json entry may come after the
		// images.
		if (catalogData != null) {
			for (val item : data) {
				if (catalogData.has(item.entry.getName())) {
					item.title = catalogData.get(item.entry.getName()).getAsString();
				}
			}
		}
	}

	/**
	 * Returns null when the archive has no catalog; the spinner holds the same list as the pager,
	 * so a spinner index is also a page index.
	 */
	public SpinnerAdapter getCatalogAdapter(Context context) {
		if (catalogData == null) {
			return null;
		}

		return new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, data);

	}

	/**
	 * shutdownNow interrupts a decode in progress; the recycled thumbnails must not be drawn after
	 * this.
	 */
	public void close() {
		executorService.shutdownNow();
		for (val item : data) {
			item.thumbnail.recycle();
		}
		IOUtils.closeQuietly(zip);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@SuppressLint("CheckResult")
	@Override
	public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		if (lastPosition != position) {
			lastPosition = position;
			PhotoView view = (PhotoView) object;

			// The Future is kept on the item so destroyItem can cancel it, and the bitmap is set
			// through post so the view is touched on the UI thread.
			data.get(position).executor = executorService.submit(() -> {
				InputStream inputStream = null;
				try {
					inputStream = zip.getInputStream(data.get(position).entry);
					val bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					view.post(() -> view.setImageBitmap(bitmap));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			});
		}
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(container.getContext());
		photoView.setImageBitmap(this.data.get(position).thumbnail);
		// The container must be a HackyViewPager; photo clicks are passed on to it.
		photoView.setOnClickListener(((HackyViewPager) container)::callOnClick);
		container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
		return photoView;
	}

	/**
	 * Cancels any pending full-size decode for this page before the view is removed.
	 */
	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		val item = data.get(position);
		if (item.executor != null) {
			item.executor.cancel(true);
		}
		PhotoView photoView = (PhotoView) object;
		val drawable = (BitmapDrawable) photoView.getDrawable();
		if (drawable != null) {
			val bitmap = drawable.getBitmap();
			// картинку в элементе сетки не надо пока убивать:
			// скорее всего будет еще использоваться
			if (bitmap != null && item.thumbnail != bitmap) {
				bitmap.recycle();
			}
		}
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}
}
