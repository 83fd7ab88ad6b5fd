/*
 * Adds typed accessors on top of the abstract put and get that subclasses supply. Putters box the
 * primitive and hand it to put; getters return the caller's default when get yields null and
 * otherwise cast the stored object.
 */
package app.params;

public abstract class BaseParameters implements Parameters {

  protected BaseParameters() {}
  
  @Override
  public Parameters putInt(String key, int value) {
    put(key, value);
    return this;
  }
  
  @Override
  public int getInt(String key, int defaultValue) {
    Object value = get(key);
    if (value == null)
      return defaultValue;
    // A key that holds another type, such as a Long, throws ClassCastException here.
    return (Integer)value;
  }
  
  @Override
  public long getLong(String key, long defaultValue) {
    Object value = get(key);
    if (value == null)
      return defaultValue;
    return (Long)value;
  }
  
  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = get(key);
    if (value == null)
      return defaultValue;
    return (Boolean)value;
  }
  
  @Override
  public Parameters putBoolean(String key, boolean value) {
    put(key, (value ? Boolean.TRUE : Boolean.FALSE));
    return this;
  }
}
