package app.params;

/**
 * Stores parameters as name/value pairs.
 */
public interface Parameters {

  /**
   * Stores an {@code int} value.
   * @param key The name for the stored value.
   * @param value The value to store.
   */
  public Parameters putInt(String key, int value);
  
  /**
   * Gets an {@code int} value that was previously stored.
   * @param key The name of the stored value to retrieve.
   * @param defaultValue The default value to return if a value was
   * not previously stored.
   * @return The stored value.
   */
  int getInt(String key, int defaultValue);

  /**
   * Gets a {@code long} value that was previously stored.
   * @param key The name of the stored value to retrieve.
   * @param defaultValue The default value to return if a value was
   * not previously stored.
   * @return The stored value.
   */
  long getLong(String key, long defaultValue);

  /**
   * Stores an arbitrary value.
   * @param key The name for the stored value.
   * @param value The value to store.
   */
  Parameters put(String key, Object value);

  /**
   * Gets a {@code boolean} value that was previously stored.
   * @param key The name of the stored value to retrieve.
   * @param defaultValue The default value to return if a value was
   * not previously stored.
   * @return The stored value.
   */
  boolean getBoolean(String key, boolean defaultValue);

  /**
   * Gets an arbitrary object that was previously stored.
   * @param key The name of the stored value to retrieve.
   * @return The stored value.
   */
  Object get(String key);

  /**
   * Stores a {@code boolean} value.
   * @param key The name for the stored value.
   * @param value The value to store.
   */
  Parameters putBoolean(String key, boolean value);
  
}
