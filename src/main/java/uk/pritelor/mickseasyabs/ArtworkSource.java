/*
 * Supplies the server, the user name, cover bitmaps by id and size, and cover revision strings.
 */
package uk.pritelor.mickseasyabs;

import android.graphics.Bitmap;

interface ArtworkSource {
  String server();

  String username();

  Bitmap cover(String id, int size) throws Exception;

  String coverRevision(String id);
}
