/*
 * The queue of photos waiting to be uploaded. Every job is read, compressed and uploaded through
 * app.run, so a sign-out discards its results; state changes reach the screens through
 * uploadsChanged, progress through uploadProgressChanged, and the end of the last running job
 * through uploadsCompleted and invalidateBook. A batch holds at most LIMIT photos; adding without
 * append starts a new batch.
 */
package com.alnetro.errorbook;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

final class UploadQueue {
    enum State { WAITING, PREPARING, UPLOADING, FINISHED, FAILED }

    static final class Job {
        final Uri uri;
        /** "CAMERA" or "ALBUM", sent as the upload source. */
        final String source;
        State state = State.WAITING;
        int progress;
        String filename;
        Bitmap thumbnail;
        /** Message of the last failure; empty when there is none. */
        String error = "";

        Job(Uri uri, String source, String filename) { this.uri = uri; this.source = source; this.filename = filename; }
    }

    /** Most photos one batch holds, the same limit as an album pick. */
    static final int LIMIT = 50;
    private final MainActivity app;
    private final List<Job> jobs = new ArrayList<>();
    private String lastSource;
    private int numbered;

    UploadQueue(MainActivity app) { this.app = app; }

    void add(List<Uri> uris, boolean fromCamera, boolean append) {
        if (!append) {
            clear();
        }
        lastSource = fromCamera ? "CAMERA" : "ALBUM";
        for (Uri uri : uris) {
            if (capacity() == 0) break;
            Job job = new Job(uri, lastSource, app.t("image.default.filename", ++numbered));
            jobs.add(job);
            start(job);
        }
        app.uploadsChanged();
    }

    void remove(Job job) {
        if (jobs.remove(job) && "CAMERA".equals(job.source)) app.media.discardCapture(job.uri);
        app.uploadsChanged();
    }

    /** Starts one failed job again, or every failed job when job is null. */
    void retry(Job job) {
        for (Job candidate : new ArrayList<>(jobs))
            if (candidate.state == State.FAILED && (job == null || candidate == job)) start(candidate);
        app.uploadsChanged();
    }

    List<Job> jobs() { return jobs; }

    int count(State state) {
        int count = 0;
        for (Job job : jobs) if (job.state == state) count++;
        return count;
    }

    boolean running() { return count(State.WAITING) + count(State.PREPARING) + count(State.UPLOADING) > 0; }

    int capacity() { return Math.max(0, LIMIT - jobs.size()); }

    String lastSource() { return lastSource; }

    /** Drops every job; the camera files they own are deleted and late results are ignored. */
    void clear() {
        for (Job job : jobs) if ("CAMERA".equals(job.source)) app.media.discardCapture(job.uri);
        jobs.clear();
        lastSource = null;
        numbered = 0;
    }

    void close() { clear(); }

    private void start(Job job) {
        job.state = State.WAITING;
        job.progress = 0;
        job.error = "";
        app.run(() -> {
            app.handler.post(() -> change(job, State.PREPARING));
            Bitmap photo = app.media.fromUri(job.uri, 2_400);
            byte[] bytes = Media.jpeg(photo, 85);
            int side = Math.max(photo.getWidth(), photo.getHeight());
            Bitmap thumbnail = Bitmap.createScaledBitmap(photo, Math.max(1, photo.getWidth() * 160 / side),
                    Math.max(1, photo.getHeight() * 160 / side), true);
            app.handler.post(() -> { job.thumbnail = thumbnail; change(job, State.UPLOADING); });
            return app.api.upload(bytes, job.filename, job.source, percent -> app.handler.post(() -> {
                if (job.state != State.UPLOADING) return;
                job.progress = percent;
                app.uploadProgressChanged(job);
            }));
        }, result -> {
            job.progress = 100;
            if ("CAMERA".equals(job.source)) app.media.discardCapture(job.uri);
            finish(job, State.FINISHED);
        }, failure -> {
            job.error = app.message(failure);
            finish(job, State.FAILED);
        });
    }

    private void change(Job job, State state) {
        if (!jobs.contains(job) || job.state == State.FINISHED || job.state == State.FAILED) return;
        job.state = state;
        app.uploadsChanged();
    }

    private void finish(Job job, State state) {
        if (!jobs.contains(job)) return;
        job.state = state;
        if (state == State.FINISHED) app.invalidateBook();
        if (!running()) app.uploadsCompleted();
        app.uploadsChanged();
    }
}
