package remote;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote-config service: it answers with the defaults that the app sets, as the
 * service does before it has fetched anything.
 */
public class RemoteConfig {
  private final Map<String, String> values = new HashMap<>();

  public void setDefaults(Map<String, String> defaults) {
    values.putAll(defaults);
  }

  /** The value set for the key, "" when none. */
  public String getString(String key) {
    String value = values.get(key);
    return value == null ? "" : value;
  }
}
