/*
 * Lists scanned videos and folders, lets the user browse into folders and start playback, and
 * first downloads a native library when LibUtil reports one is needed. onCreate checks device
 * support and starts that download; onCreateOptionsMenu then runs an at-most-daily scan and builds
 * the list. Scanning runs on a low-priority thread that hands all UI work back through the shared
 * Handler, and goToDir swaps in a new adapter for the chosen folder. currentDir and currentVideo
 * survive configuration changes through onRetainNonConfigurationInstance. The download task
 * retries once with an alternate URL and then exits the process if the library is still needed.
 */
package com.lantelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.lantelor.model.Video;
import com.lantelor.util.FileUtil;
import com.lantelor.util.LibUtil;
import com.lantelor.util.PropertyManager;
import com.lantelor.util.VideoManager;
import com.lantelor.view.VideoListAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class MainActivity extends SherlockActivity {
    /**
     * Progress Dialog type (Download progress)
     * */
    private static final int DIALOG_DOWNLOAD_PROGRESS = 100;

    /**
     * Directory currently listed. null at the top level.
     */
    Video currentDir = null;

    /**
     * Last video the user tapped; saved together with currentDir across configuration changes.
     */
    Video currentVideo = null;

    ListView videoListView = null;

    /**
     * Created during field initialization on the UI thread, so every post() from the scan thread
     * or the download task runs its Runnable on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Progress Dialog for download lib.
     * */
    ProgressDialog mProgressDialog = null;

    /**
     * True while the codec download may go on; the copy loop checks it on each chunk and stops
     * once cancelling the dialog clears it.
     */
    boolean inDownCodec = false;
    /**
     * Set once the fallback URL has been tried, so onPostExecute retries at most one time before
     * exiting.
     */
    boolean useAltUrl = false;

    @Override
    public void onBackPressed() {
        // Back moves up one level through findParent; only at the top level does it close the
        // activity.
        if (currentDir != null) {
            goToDir(VideoManager.mgr().findParent(currentDir));
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window decor uses it.
        setTheme(R.style.Theme_Sherlock_Light);

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_main);

        videoListView = (ListView) this.findViewById(R.id.videoList);

        // Restores the pair saved by onRetainNonConfigurationInstance: index 0 is the folder and
        // index 1 the video. It is null on a fresh start.
        Video[] videos = (Video[])getLastNonConfigurationInstance();
        if (videos != null) {
            currentDir = videos[0];
            currentVideo = videos[1];
        }

        // On an unsupported device, both OK and cancel finish the activity; the early return skips
        // the download and the rating setup.
        if (!PropertyManager.mgr().isSupport()) {
            new AlertDialog.Builder(this).setMessage(R.string.not_support)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
            return;
        }

        if (LibUtil.needDownloadLib) {
            downloadLib();
        }

        final View rateNotice = this.findViewById(R.id.rateNotice);
        final View adView = this.findViewById(R.id.adView);
        // The rating prompt shows until the user has rated; after that the ad view takes its
        // place.
        if (!PropertyManager.mgr().getRated()) {
            rateNotice.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
        this.findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String device = Build.MODEL;
                // Build.MODEL may be null, and lowercasing lets the substring test match any case.
                device = device == null ? "" : device.toLowerCase();
                boolean isKindle = device.contains("kindle");
                // The model name picks which store URL to open; both branches handle a missing
                // store app the same way.
                if (isKindle) {
                    Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                        // The rated flag is stored only when a store activity actually opened.
                        PropertyManager.mgr().setRated(true);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_market, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                        PropertyManager.mgr().setRated(true);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_market, Toast.LENGTH_SHORT).show();
                    }
                }
                // The notice is hidden and the ad shown even when no store app was found.
                rateNotice.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
    * Showing Dialog
    * */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                // showDialog calls this, and it fills mProgressDialog, which the download task
                // later reads for progress and dismissal.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getText(R.string.downloading_codec));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Only back can cancel, not a touch outside. Cancelling clears inDownCodec so the
                // copy loop stops, then exits the whole process.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        inDownCodec = false;
                        System.exit(0);
                    }
                });
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Resets the spinner and shows the refresh item once the menu exists, since both look up
        // the menu_refresh view.
        hideProcess();
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        // Scans only when the library is present and the device is supported; otherwise
        // onPostExecute of the download task starts a forced scan.
        if (!LibUtil.needDownloadLib && PropertyManager.mgr().isSupport()) {
            scanVideo(false);
        }
        initVideoView(currentDir);

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar up arrow acts like back, but never finishes the activity.
                goToDir(VideoManager.mgr().findParent(currentDir));
                break;
            case R.id.menu_refresh:
                scanVideo(true);
                break;
            case R.id.menu_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.menu_exit:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Keeps the browse position across rotation; onCreate reads it back.
        return new Video[] {currentDir, currentVideo};
    }

    final void finishScan() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VideoManager.mgr().resetTxt();
                // Maps the old folder onto the freshly scanned tree, so the user stays where they
                // were after a rescan.
                currentDir = VideoManager.mgr().findCurrent(currentDir);
                goToDir(currentDir);
            }
        });

        // Both runnables go to the same handler, so the list refresh runs before the spinner is
        // hidden.
        hideProcess();
    }

    final void goToDir(final Video dir) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                // A null dir means the top level: the adapter gets a null uri and the up arrow is
                // disabled.
                String last = dir == null ? null : dir.uri;
                videoListView.setAdapter(new VideoListAdapter(MainActivity.this, last, handler));
                currentDir = dir;
                if (last == null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
            }
        });
    }

    private void hideProcess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.setSupportProgressBarIndeterminateVisibility(false);
                MainActivity.this.findViewById(R.id.menu_refresh).setVisibility(View.VISIBLE);
            }
        });
    }

    private void initVideoView(Video dir) {
        goToDir(dir);

        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its Video in the tag under R.id.video_info; rows without one
                // are ignored.
                Video v = (Video) view.getTag(R.id.video_info);
                if (v == null) {
                    return;
                }
                if (v.isVideo) {
                    currentVideo = v;
                    // A missing file is reported as either gone or as storage not mounted, based
                    // on the external storage state.
                    boolean isExist = currentVideo.isExist();
                    if (!isExist) {
                        String state = Environment.getExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                            Toast.makeText(getApplicationContext(), R.string.video_not_exist, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.sdcard_notmounted, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent startVideo = new Intent(MainActivity.this, VideoActivity.class);
                        startVideo.putExtra(VideoActivity.INTENT_VIDEO_URI, v.uri);
                        // Starts playback with the video's uri as the only extra.
                        startActivityForResult(startVideo, 1);
                    }
                } else {
                    // go to the directory.
                    goToDir(v);
                }
            }
        });
    }

    final void scanVideo(boolean force) {
        long last = PropertyManager.mgr().getLastScanTime();
        long now = Calendar.getInstance().getTimeInMillis();
        // Unless forced, the scan is skipped when at most a day (86,400,000 ms) has passed since
        // the last successful scan. For example, a last scan 23 hours ago gives a difference of
        // 82,800,000, which is at most a day, so the scan is skipped.
        if (!force && (now - last) <= DateUtils.DAY_IN_MILLIS) {
            return;
        }

        // The spinner is shown before the thread starts, so it appears even when the thread finds
        // a scan already running.
        showProcess();

        Thread t = new Thread() {
            @Override
            public void run() {
                // In that case this thread returns without calling finishScan; the running scan's
                // own finishScan hides the spinner.
                if (VideoManager.mgr().isScanning()) {
                    return;
                }
                VideoManager.mgr().setScanning(true);
                boolean result = VideoManager.mgr().scan();

                if (result) {
                    // The new list is posted before thumbnails are made, so entries appear while
                    // thumbnail() runs on this background thread.
                    goToDir(currentDir);
                    VideoManager.mgr().thumbnail();
                } else {
                    // toasts must be shown from the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this.getApplicationContext(), R.string.sdcard_notmounted, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // finishScan runs after success and after failure. Only success records the scan
                // time, so a failed scan is tried again the next time the menu is created.
                finishScan();
                VideoManager.mgr().setScanning(false);
                if (result)
                    PropertyManager.mgr().setLastScanTime(Calendar.getInstance().getTimeInMillis());
            }
        };
        // Low priority keeps the file walk and thumbnail work from competing with the UI thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void showProcess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.findViewById(R.id.menu_refresh).setVisibility(View.GONE);
                MainActivity.this.setSupportProgressBarIndeterminateVisibility(true);
            }
        });
    }
    

    /**
     * Background Async Task to download file
     * */
    static class DownloadFileAsync extends AsyncTask<String, Integer, String> {
        /**
         * The activity is held for the task's lifetime; its dialog, flags and scan are all reached
         * through this reference.
         */
        private final MainActivity activity;

        DownloadFileAsync(MainActivity activity) {
            this.activity = activity;
        }

       @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the progress dialog and arms the cancel flag before doInBackground starts.
            activity.showDialog(DIALOG_DOWNLOAD_PROGRESS);
            activity.inDownCodec = true;
        }

        @Override
        protected String doInBackground(String... aurl) {
            // Read once, so the temporary file and the final file use the same CPU variant.
            int cpuVersion = PropertyManager.mgr().getCpuVersion();
            try {
                URL url = new URL(aurl[0]);
                // This connection only supplies the content length; url.openStream below opens a
                // separate connection for the body.
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int lenghtOfFile = conexion.getContentLength();
                activity.mProgressDialog.setMax(lenghtOfFile);

                // download the file
                final InputStream input = new BufferedInputStream(url.openStream());

                // The download goes to a temporary file first, so the final path only ever
                // receives a complete file.
                File tmp = FileUtil.getFFMPEGFileTmp(activity, cpuVersion);
                if (!tmp.getParentFile().exists()) {
                    tmp.getParentFile().mkdirs();
                }
                final OutputStream output = new FileOutputStream(tmp);

                // Data is copied in 1 KB chunks, and progress is published after each chunk.
                final byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (!activity.inDownCodec) break;
                    total += count;
                    // publishing the progress....
                    publishProgress((int) total);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // The file is moved only when the byte count equals the reported length. A
                // 2,000,000-byte body with a length of 2,000,000 is kept; a length of -1, an empty
                // body or a loop stopped by cancel leaves the temporary file unmoved.
                if (total != 0 && total == lenghtOfFile) {
                    tmp.renameTo(FileUtil.getFFMPEGFile(activity, cpuVersion));
                }
            } catch (Exception e) {
                // Errors are only logged; onPostExecute still runs and decides what to do from
                // LibUtil.needDownloadLib.
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            if (activity.mProgressDialog != null) {
                activity.mProgressDialog.setProgress(progress[0]);
            }
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String unused) {
            // The choice below reads LibUtil.needDownloadLib after this load attempt.
            LibUtil.loadLib(activity);

            if (activity.mProgressDialog != null) {
                // Dismissal goes through the dialog id, so the activity's managed-dialog
                // bookkeeping stays consistent.
                activity.dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            }

            if (LibUtil.needDownloadLib) {
                // First failure: retries once with the alternate URL through a new task, since an
                // AsyncTask can run only once. Second failure: exits the process.
                if (!activity.useAltUrl) {
                    activity.useAltUrl = true;
                    int cpuVersion = PropertyManager.mgr().getCpuVersion();
                    new DownloadFileAsync(activity).execute(FileUtil.getFFMPEGUrl(cpuVersion, true));
                } else {
                    System.exit(0);
                }
            } else {
                // Forced, so the library's arrival triggers a scan regardless of the one-day
                // limit.
                activity.scanVideo(true);
            }
        }
    }

    private void downloadLib() {
        // Resets the retry flag, so each download sequence starts from the primary URL and gets
        // one fallback.
        useAltUrl = false;
        int cpuVersion = PropertyManager.mgr().getCpuVersion();
        String url = FileUtil.getFFMPEGUrl(cpuVersion, false);
        new DownloadFileAsync(this).execute(url);
    }
}
