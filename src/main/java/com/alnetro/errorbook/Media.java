/*
 * Files and images of the app. transfers holds camera captures and share images, handed to other
 * apps through the Transfers provider; remote images are kept in a disk cache (cacheSize, clearCache)
 * and their decoded previews in memory; the last loaded book lists are kept for offline use.
 */
package com.alnetro.errorbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class Media {
    /** Authority of the Transfers provider declared in the manifest. */
    private static final String AUTHORITY = "com.alnetro.errorbook.files";
    private final MainActivity app;
    final File transfers;
    private final File images;
    private final LruCache<String, Bitmap> previews = new LruCache<>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    Media(MainActivity app) {
        this.app = app;
        transfers = new File(app.getCacheDir(), "transfers");
        images = new File(app.getCacheDir(), "images");
        transfers.mkdirs();
        images.mkdirs();
    }

    /** A content URI for a file in transfers that other apps can be granted. */
    Uri uri(File file) { return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build(); }

    Bitmap preview(String url) { return previews.get(url); }

    Bitmap load(String url) throws IOException {
        Bitmap bitmap = decode(imageBytes(url), 1_200);
        previews.put(url, bitmap);
        return bitmap;
    }

    /** The image bytes, from the disk cache or else fetched and stored there. */
    byte[] imageBytes(String path) throws IOException {
        File file = new File(images, UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString());
        if (file.isFile()) return Files.readAllBytes(file.toPath());
        byte[] bytes = app.api.image(path);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    long cacheSize() {
        long size = 0;
        for (File file : list(images)) size += file.length();
        return size;
    }

    void clearCache() {
        for (File file : list(images)) file.delete();
        previews.evictAll();
    }

    /** Forgets everything of the signed-out user. */
    void clear() {
        clearCache();
        for (File file : list(transfers)) file.delete();
        list(false).delete();
        list(true).delete();
    }

    /** The last book list saved by writeList, or null. */
    JSONObject readList(boolean ordinary) {
        try { return new JSONObject(new String(Files.readAllBytes(list(ordinary).toPath()), StandardCharsets.UTF_8)); }
        catch (Exception missing) { return null; }
    }

    void writeList(boolean ordinary, JSONObject list) {
        try { Files.write(list(ordinary).toPath(), list.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) {}
    }

    private File list(boolean ordinary) { return new File(app.getFilesDir(), ordinary ? "ordinary.json" : "book.json"); }

    private static File[] list(File directory) {
        File[] files = directory.listFiles();
        return files == null ? new File[0] : files;
    }

    Bitmap fromUri(Uri uri, int maxSize) throws IOException {
        try (InputStream stream = app.getContentResolver().openInputStream(uri)) {
            if (stream == null) throw new IOException(app.t("error.read.failed"));
            return decode(ApiClient.read(stream, 35 * 1024 * 1024), maxSize);
        }
    }

    /** Decodes the bytes so that neither side exceeds maxSize. */
    static Bitmap decode(byte[] bytes, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("图片无法读取");
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSize) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * maxSize / side),
                Math.max(1, bitmap.getHeight() * maxSize / side), true);
    }

    static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        return output.toByteArray();
    }

    /** The picked URIs of a picker result, at most max of them. */
    static List<Uri> selection(Intent data, int max) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        if (data.getClipData() != null)
            for (int index = 0; index < data.getClipData().getItemCount() && uris.size() < max; index++)
                uris.add(data.getClipData().getItemAt(index).getUri());
        else if (data.getData() != null && max > 0) uris.add(data.getData());
        return uris;
    }

    /** Deletes a capture that uri() handed out. */
    void discardCapture(Uri uri) {
        if (AUTHORITY.equals(uri.getAuthority())) new File(transfers, uri.getLastPathSegment()).delete();
    }

    void saveToGallery(Bitmap bitmap, String name) throws IOException {
        if (MediaStore.Images.Media.insertImage(app.getContentResolver(), bitmap, name, null) == null)
            throw new IOException(app.t("detail.image.download.failed"));
    }

    /** Writes the image to transfers and returns a send intent for it. */
    Intent shareImage(Bitmap bitmap) throws IOException {
        File file = new File(transfers, "share_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(jpeg(bitmap, 92)); }
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Serves the files in transfers to the apps that were granted their URIs. */
    public static final class Transfers extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(new File(getContext().getCacheDir(), "transfers"), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
