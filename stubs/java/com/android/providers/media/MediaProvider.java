/*
 * Stand-in for Android's media provider (authority "media"), which is the host's and which
 * Robolectric lacks. It keeps video rows in SQLite with the columns the gallery asks for, answers
 * queries of all videos and of one video's Uri, updates and deletes rows by a selection, and adds
 * (or refreshes) a file's row when MediaScannerConnection scans it ("scan_file"). It is not in the
 * app's manifest: the runner and the tests set it up, as the system provides the real one.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.VideoColumns;

import java.io.File;
import java.util.Locale;

/**
 * Keeps only external video rows, in an in-memory SQLite table, while the system provider serves
 * every media type and keeps its databases on disk.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "video";
    private static final int VIDEOS = 1;
    private static final int VIDEO_ID = 2;
    private static final Uri VIDEOS_URI = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mMatcher.addURI("media", "external/video/media", VIDEOS);
        mMatcher.addURI("media", "external/video/media/#", VIDEO_ID);
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (" + VideoColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + VideoColumns.BUCKET_ID + " INTEGER, " + VideoColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                + VideoColumns.DATA + " TEXT UNIQUE, " + VideoColumns.DISPLAY_NAME + " TEXT, "
                + VideoColumns.TITLE + " TEXT, " + VideoColumns.DATE_TAKEN + " INTEGER, "
                + VideoColumns.MIME_TYPE + " TEXT, " + VideoColumns.DURATION + " INTEGER, "
                + VideoColumns.SIZE + " INTEGER)");
        return true;
    }

    private boolean isItem(Uri uri) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // Image, audio and file Uris, which the system provider serves, throw here like any
            // other unmatched Uri.
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return match == VIDEO_ID;
    }

    /** A row's Uri selects that row; the table's Uri takes the given selection. */
    private String selection(Uri uri, String selection) {
        return isItem(uri) ? VideoColumns._ID + "=?" : selection;
    }

    private String[] selectionArgs(Uri uri, String[] selectionArgs) {
        return isItem(uri) ? new String[]{String.valueOf(ContentUris.parseId(uri))} : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(TABLE, projection, selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The system provider accepts inserts; this stub refuses every one.
        throw new UnsupportedOperationException("rows are added by scanning files");
    }

    @Override
    public String getType(Uri uri) {
        return mMatcher.match(uri) == VIDEO_ID ? "vnd.android.cursor.item/video" : "vnd.android.cursor.dir/video";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        return result;
    }

    private Uri scanFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        // The type comes from the extension alone, so "mkv" gives "video/mkv" where Android's mime
        // map gives "video/x-matroska".
        String mimeType = extension.equals("avi") ? "video/avi" : extension.equals("3gp") ? "video/3gpp" : "video/" + extension;
        ContentValues values = new ContentValues();
        values.put(VideoColumns.DATA, file.getAbsolutePath());
        values.put(VideoColumns.DISPLAY_NAME, name);
        values.put(VideoColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(VideoColumns.BUCKET_ID, file.getParent().toLowerCase(Locale.ROOT).hashCode());
        values.put(VideoColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(VideoColumns.DATE_TAKEN, file.lastModified());
        values.put(VideoColumns.MIME_TYPE, mimeType);
        values.put(VideoColumns.DURATION, readDuration(file));
        values.put(VideoColumns.SIZE, file.length());
        long id = mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(VIDEOS_URI, id);
    }

    private static long readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
