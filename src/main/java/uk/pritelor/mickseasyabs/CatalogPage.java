/*
 * Holds one catalog page: series groups, books, authors with book counts, a queue, a total count
 * and whether more results follow.
 */
package uk.pritelor.mickseasyabs;

import java.util.ArrayList;
import java.util.List;

final class CatalogPage {
  static final class Author {
    final String id;
    final String name;
    final int count;

    Author(String id, String name, int count) {
      this.id = id;
      this.name = name;
      this.count = count;
    }
  }

  final List<SeriesGroup> series = new ArrayList<>();
  final List<Book> books = new ArrayList<>();
  final List<Author> authors = new ArrayList<>();
  List<Book> queue = new ArrayList<>();
  int total;
  boolean more;
}
