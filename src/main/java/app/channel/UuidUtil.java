package app.channel;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UuidUtil
{
 private UuidUtil() {}

 /** The same upper-case UUID text for the same string (a name-based UUID of its UTF-8 bytes). */
 public static String uuidFromString(String text)
 {
  return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
 }
}
