/*
 * Holds parameters in a ConcurrentHashMap, which rejects null keys and values, so put ignores a
 * null key and treats a null value as removal.
 */
package app.params;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple object to hold parameters.
 */
public class MapParameters extends BaseParameters
  implements Serializable, Cloneable {

  private Map values = new ConcurrentHashMap();
  
  public MapParameters() {
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    MapParameters clone = (MapParameters)super.clone();
    // super.clone copies only the field reference, so without a fresh map the clone and the
    // original would share and change one map.
    clone.values = new ConcurrentHashMap();
    copyTo(clone);
    return clone;
  }
  
  @Override
  public Parameters put(String key, Object value) {
    if (key == null)
      return this;
    if (value != null)
      values.put(key, value);
    else
      values.remove(key);
    return this;
  }

  @Override
  public Object get(String key) {
    return values.get(key);
  }

  public void copyTo(Parameters dest) {
    for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      // Goes through dest.put, so the destination's own null handling and any overrides apply to
      // each entry.
      dest.put((String)entry.getKey(), entry.getValue());
    }
  }

  @Override
  public String toString() {
    return "[parameters=" + values + "]";
  }

}
