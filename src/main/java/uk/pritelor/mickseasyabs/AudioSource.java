/*
 * Lists the three audio sources. parse maps unrecognised names to AUDIOBOOKSHELF, and available is
 * true for all of them.
 */
package uk.pritelor.mickseasyabs;

enum AudioSource {
  AUDIOBOOKSHELF,
  NAVIDROME,
  WEBRADIO;

  static AudioSource parse(String value) {
    try {
      return valueOf(value);
    } catch (IllegalArgumentException error) {
      return AUDIOBOOKSHELF;
    }
  }

  boolean available() {
    return true;
  }
}
