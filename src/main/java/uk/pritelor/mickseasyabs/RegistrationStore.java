/*
 * Keeps the installation id, the registration state and a status message in plain
 * SharedPreferences. The registration details themselves go to a Vault.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

final class RegistrationStore {
  private final SharedPreferences meta; private final Vault vault;
  RegistrationStore(Context context) { meta = context.getSharedPreferences("registration_meta", Context.MODE_PRIVATE); vault = new Vault(context, "registration"); }
  /**
   * Created on first use as a hyphen-free UUID of 32 hex characters, then saved asynchronously.
   */
  String installationId() { String value = meta.getString("id", ""); if (value.isEmpty()) { value = UUID.randomUUID().toString().replace("-", ""); meta.edit().putString("id", value).apply(); } return value; }
  boolean allowed() { return AccessState.allowed(state()); }
  String state() { return meta.getString("state", "inactive"); }
  JSONObject data() { return vault.load(); }
  /**
   * The state becomes active with an empty message only after the vault save succeeds. If the save
   * throws, the state stays unchanged.
   */
  void activated(String name, String email, String code) throws Exception { vault.save(new JSONObject().put("name", name.trim()).put("email", email.trim()).put("code", code).put("confirmedAt", System.currentTimeMillis()).put("privacyVersion", "2026-10-04")); state("active", ""); }
  void state(String value, String message) { meta.edit().putString("state", value).putString("message", message).apply(); }
  String message() { return meta.getString("message", ""); }
}
