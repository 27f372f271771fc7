/*
 * Serves the downloaded update, read-only, to the package installer: only release.apk from the
 * cache's jime-updates folder, where Updater keeps it, as content://<package>.updates/release.apk.
 */
package org.zaldeno.narration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    // There is nothing to set up, because openFile builds the path from the Context on each call.
    // A missing release.apk therefore only shows up as the FileNotFoundException that
    // ParcelFileDescriptor.open throws.
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode and the path are both compared exactly, so any write mode such as "w" or "rw" is
    // refused before any file is touched. Any other path is refused too, including
    // release.apk.part and a path containing "..".
    if (!"r".equals(mode) || !"/release.apk".equals(uri.getPath())) {
      throw new FileNotFoundException("Somente a atualização pode ser lida.");
    }
    // The path is built only from fixed names and never from the URI, so a request cannot reach
    // any other file.
    File apk = new File(new File(getContext().getCacheDir(), "jime-updates"), "release.apk");
    return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
      String order) {
    // Query, insert, update and delete do nothing, since the provider only streams the one file.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    return 0;
  }
}
