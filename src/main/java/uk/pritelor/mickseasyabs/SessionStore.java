/*
 * Contract for loading, saving and clearing one JSON session.
 */
package uk.pritelor.mickseasyabs;

import org.json.JSONObject;

interface SessionStore {
  JSONObject load();
  void save(JSONObject session) throws Exception;
  void clear();
}
