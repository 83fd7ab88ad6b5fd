/*
 * Runs clone, put and get under the instance's lock; the inherited typed accessors reach storage
 * only through put and get.
 */
package app.params;

public class SynchronizedParameters extends MapParameters {

  @Override
  public synchronized Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public synchronized Parameters put(String key, Object value) {
    return super.put(key, value);
  }

  @Override
  public synchronized Object get(String key) {
    return super.get(key);
  }

}
