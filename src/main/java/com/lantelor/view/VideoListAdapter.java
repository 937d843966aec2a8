package com.lantelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantelor.R;
import com.lantelor.model.Video;
import com.lantelor.util.FileUtil;
import com.lantelor.util.VideoManager;

import java.io.IOException;
import java.util.List;

/**
 * The rows of one folder of the library (null: the top): folders, then videos, each row tagged
 * R.id.video_info with its Video. Thumbnails are read off the UI thread and set through handler.
 */
public class VideoListAdapter extends BaseAdapter {
	private Context context;
	private Handler handler;
	private List videos;

	public VideoListAdapter(Context context, String folderUri, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.videos = VideoManager.mgr().list(folderUri, false);
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
		final Video v = (Video) videos.get(position);
		row.setTag(R.id.video_info, v);
		((TextView) row.findViewById(R.id.item_name)).setText(v.name);
		((TextView) row.findViewById(R.id.item_duration)).setText(v.getDurationTxt());
		((TextView) row.findViewById(R.id.item_size)).setText(v.getFileSizeTxt());
		final ImageView icon = (ImageView) row.findViewById(R.id.item_icon);
		icon.setImageResource(v.isVideo ? R.drawable.ic_video : R.drawable.ic_folder);
		if (v.isVideo && v.thumbnail != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						final Bitmap bmp;
						// FileUtil's bitmap cache is a plain HashMap
						synchronized (FileUtil.class) {
							bmp = FileUtil.readBitmapFromPPM(v.thumbnail);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// the row may show another video by now
								if (row.getTag(R.id.video_info) == v) {
									icon.setImageBitmap(bmp);
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		return row;
	}
}
