/*
 * Prints protocol log text to standard output, framing each line with a prefix and suffix and,
 * when enabled, a timestamp. info and logError differ only in which prefix and suffix pair they
 * pass to print. logColored chooses a color from the text's first word and passes ANSI escape
 * codes as the prefix and suffix instead.
 */
package app.channel;

import app.model.Clock;
import java.util.LinkedHashMap;

/**
  Simple console logger for the message protocol.
 */
public abstract class ProtocolLog
{
 private static String        prefix     = "";
 private static String        suffix     = "", errorPrefix = "", errorSuffix = "";
 private static boolean       wrapLines  = true;
 private static String        linePrefix = ">> ";
 private static boolean       showTimestamps = false;

 private enum AnsiColor { Red, Blue, Magenta, Cyan, White }
 private static final AnsiColor[] colors = { AnsiColor.Red, AnsiColor.Magenta, AnsiColor.Cyan, AnsiColor.Blue, AnsiColor.White };
 private static int           nextColor = 0;
 private static final LinkedHashMap colorMap = new LinkedHashMap<String,AnsiColor>();

 public static boolean enabled = true;

 public static void         info(String txt)
 {
  print(txt, prefix, suffix);
 }
 private static void       print(String txt, String prefix, String suffix)
 {
  if (wrapLines)
  {
   // Text is split only on CRLF pairs, the line ending Message.serialize writes, so a bare LF
   // stays inside one printed line.
   String[] lines = txt.split("\r\n");
   if (lines.length > 1)
   {
    // The lock keeps the lines of one multi-line entry together when several threads log at once;
    // single-line output takes no lock.
    synchronized(lock)
    {
     for(String line: lines)
     {
      if (showTimestamps)
       System.out.println(String.format("%s%s %s%s%s", prefix, Clock.now(), linePrefix, line, suffix));
      else
       System.out.println(String.format("%s%s%s%s", prefix, linePrefix, line, suffix));
     }
    }
    return;
   }
   if (lines.length > 0) txt = lines[0];
  }

  if (showTimestamps)
   System.out.println(String.format("%s%s %s%s", prefix, Clock.now(), txt, suffix));
  else
   System.out.println(String.format("%s%s%s", prefix, txt, suffix));
 }
 private static final Object  lock       = new Object();
 public static void         logError(String txt) { print(txt, errorPrefix, errorSuffix); }
 public static void         logColored(String txt)
 {
  // If there's no prefix or no space-delimited first token, print without color.
  if (prefix.length() == 0) { print(txt, prefix, suffix); return; }
  int i = txt.indexOf(' ');
  if (i < 0) { print(txt, prefix, suffix); return; }
  String token = txt.substring(0, i);

  // If we haven't seen this token before, assign it a color.
  AnsiColor color = (AnsiColor)colorMap.get(token);
  // New tokens get colors in array order Red, Magenta, Cyan, Blue, White, and the sixth wraps back
  // to Red. A token keeps its first color afterwards.
  if (color == null)
  {
   color = colors[nextColor];
   colorMap.put(token, color);
   nextColor++;
   if (nextColor >= colors.length) nextColor = 0;
  }

  String colorCode = "";
  switch(color)
  {
   case Red:      colorCode = "\u001b[31m"; break;
   case Blue:     colorCode = "\u001b[34m"; break;
   case Magenta:  colorCode = "\u001b[35m"; break;
   case Cyan:     colorCode = "\u001b[36m"; break;
   case White:    colorCode = "\u001b[37m"; break;
  }
  // The configured prefix is replaced here; the leading reset clears earlier styling, and the
  // suffix reset ends the color with the line.
  print(txt, "\u001b[00m"+colorCode, "\u001b[00m");
 }
}
