package com.example.zhibaoteacher.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.zhibaoteacher.R;
import com.example.zhibaoteacher.service.ReleaseService;

/**
 * The home screen, with the upload panel that ReleaseService reports to. The service calls in
 * from background threads, so every call hands its view work to the main thread.
 */
public class HomeFragment extends Fragment {
    public static HomeFragment instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View panel;
    private TextView text;
    private ProgressBar progress;
    private Button pause;
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = inflater.inflate(R.layout.fragment_home, container, false);
        text = panel.findViewById(R.id.upload_text);
        progress = panel.findViewById(R.id.upload_progress);
        pause = panel.findViewById(R.id.upload_pause);
        pause.setOnClickListener(v -> {
            ReleaseService.instance.Stop(paused ? "yes" : "no");
            paused = !paused;
            pause.setText(paused ? R.string.upload_continue : R.string.upload_pause);
        });
        panel.findViewById(R.id.upload_cancel).setOnClickListener(v -> {
            ReleaseService.instance.Stop("stop");
            panel.setVisibility(View.GONE);
        });
        return panel;
    }

    /** Shows the panel as the pictures' compression starts. */
    public void upDate() {
        handler.post(() -> {
            paused = false;
            pause.setText(R.string.upload_pause);
            pause.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            text.setText(R.string.upload_preparing);
            panel.setVisibility(View.VISIBLE);
        });
    }

    /** "show": the panel at pic of total; "gone": hides it. */
    public void Show(final String type, final int pic, final int total) {
        handler.post(() -> {
            if (type.equals("gone")) {
                panel.setVisibility(View.GONE);
            } else {
                progress.setMax(total);
                progress.setProgress(pic);
                panel.setVisibility(View.VISIBLE);
            }
        });
    }

    /** pic of total pictures are uploaded for the post with this theme and title. */
    public void upDate1(final int pic, final int total, final String themeName, final String title) {
        handler.post(() -> {
            progress.setMax(total);
            progress.setProgress(pic);
            text.setText(getString(R.string.upload_progress, themeName, title, pic, total));
        });
    }

    /**
     * A notice in the panel once the upload ended: "1" no picture could be uploaded, "2" published
     * without some pictures, "tryFail" publishing failed.
     */
    public void ShowCant(final String type) {
        handler.post(() -> {
            if (type.equals("1")) {
                text.setText(R.string.notice_none_uploaded);
            } else if (type.equals("2")) {
                text.setText(R.string.notice_some_skipped);
            } else {
                text.setText(R.string.notice_publish_failed);
            }
            progress.setVisibility(View.GONE);
            pause.setVisibility(View.GONE);
            panel.setVisibility(View.VISIBLE);
        });
    }
}
