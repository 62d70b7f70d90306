package com.qualara.pythoncfg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class IniHandler {

  private boolean ignoreCase;
  private Map<String, Map<String, LinkedList<String>>> sections = new HashMap<>();

  /**
   * Reads "[Name]" section lines and "key=value" lines below them. Blank lines and lines starting
   * with ";" or "#" are skipped. A missing or unreadable file reads as empty.
   */
  public static IniHandler loadIniFile(String fileName, boolean ignoreCase, String charsetName)
      throws IOException {
    IniHandler handler = new IniHandler();
    handler.ignoreCase = ignoreCase;
    Path path = Paths.get(fileName);
    String text = Files.isReadable(path) ? new String(Files.readAllBytes(path), charsetName) : "";
    Map<String, LinkedList<String>> section = null;
    for (String line : text.split("\r\n|\r|\n")) {
      line = line.trim();
      int equals = line.indexOf('=');
      if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
        continue;
      } else if (line.startsWith("[") && line.endsWith("]")) {
        section = handler.sections.computeIfAbsent(
          handler.toName(line.substring(1, line.length() - 1).trim()), k -> new HashMap<>());
      } else if (section != null && equals > 0) {
        section.computeIfAbsent(handler.toName(line.substring(0, equals).trim()),
          k -> new LinkedList<>()).add(line.substring(equals + 1).trim());
      }
    }
    return handler;
  }

  /**
   * Every value of the key in the section, in file order; null when either is missing.
   */
  public LinkedList<String> getPrivateProfileString(String section, String key) {
    Map<String, LinkedList<String>> keys = sections.get(toName(section));
    return keys == null ? null : keys.get(toName(key));
  }

  private String toName(String name) {
    return ignoreCase ? name.toLowerCase(Locale.ROOT) : name;
  }
}
