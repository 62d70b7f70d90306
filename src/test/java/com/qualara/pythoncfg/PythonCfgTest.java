/*
 * Checks the Python-location tool from the outside. Before each test, reflection resets the
 * preference node the tool uses and its remembered version label, and application.home is pointed
 * at a stub home. Each test then calls the tool's entry point with command words and compares what
 * it prints or stores. run captures standard output inside this JVM, while runInNewJvm starts a
 * separate java process so that environment variables and a fresh version label can be tested.
 * home writes an ini file under a temporary home so a test can choose its text and place.
 */
package com.qualara.pythoncfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonCfgTest {

  /**
   * Absolute stub interpreter directories: python27 holds bin/python and python34 holds
   * bin/python3, as the copies below show.
   */
  static String python27 = new File("stubs/python27").getAbsolutePath();
  static String python34 = new File("stubs/python34").getAbsolutePath();

  @TempDir
  Path tmp;
  Preferences pref;

  @BeforeEach
  void setUp() throws Exception {
    // The node path comes from the tool's own private static field, so the test clears exactly the
    // node the tool writes, and every stored directory and is_external flag starts absent.
    Field location = PythonCfg.class.getDeclaredField("pythonLocation");
    location.setAccessible(true);
    pref = Preferences.userRoot().node((String) location.get(null));
    pref.clear();
    // Each test starts with the version label that a new process has.
    Field version = PythonCfg.class.getDeclaredField("pythonVersion");
    version.setAccessible(true);
    version.set(null, "Python 2.7");
    // Cleared so that only application.home decides the home unless a test sets statistics.home
    // itself.
    System.clearProperty("statistics.home");
    // On Linux the parent of application.home is the home.
    System.setProperty("application.home", "stubs/home/bin");
  }

  static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer. System.out is restored in finally so that a
    // throwing main does not leave output captured for later tests.
    System.setOut(new PrintStream(buffer, true));
    try {
      PythonCfg.main(args);
    } finally {
      System.setOut(out);
    }
    // Trimming drops the trailing newline, so expected strings carry none.
    return buffer.toString().trim();
  }

  // Runs the tool in a new JVM with SPSS_HOME=stubs/home, application.home elsewhere and the
  // preferences under tmp.
  String runInNewJvm(String... args) throws Exception {
    // target/classes must already hold the compiled main classes. The preference root moves under
    // tmp, and application.home points at tmp/bin, which holds no ini, so only SPSS_HOME can
    // explain an answer read from an ini.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", "target/classes", "-Djava.util.prefs.userRoot=" + tmp,
        "-Dapplication.home=" + tmp.resolve("bin"), "com.qualara.pythoncfg.PythonCfg"));
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().put("SPSS_HOME", "stubs/home");
    // Only stdout is read, and readAllBytes returns once the child closes its output.
    return new String(builder.start().getInputStream().readAllBytes()).trim();
  }

  Path home(String iniPath, String ini) throws Exception {
    // The a/b nesting puts the home two levels under tmp, so the macOS default can be expected at
    // tmp/a.
    Path home = Files.createDirectories(tmp.resolve("a/b/home"));
    // The parent is created so iniPath may include a folder such as bin. writeString replaces any
    // earlier ini, so a second call rewrites the same home.
    Files.createDirectories(home.resolve(iniPath).getParent());
    Files.writeString(home.resolve(iniPath), ini);
    return home;
  }

  @Test
  void showpythonPrintsIniHome() {
    assertEquals("/opt/python27", run("showpython"));
  }

  @Test
  void showpython3PrintsDefaultWhenIniHasNone() throws Exception {
    assertEquals(new File("stubs/home").getCanonicalPath() + "/Python3", run("showpython3"));
  }

  @Test
  void showpythonPrintsStoredPathWhenExternal() {
    pref.putBoolean("is_external_python", true);
    pref.put("python_dir", python27);
    assertEquals(python27, run("showpython"));
  }

  @Test
  void storedPathFailingChecksIsRemoved() throws Exception {
    // A python3 that is really the 2.7 stub: the directory exists but fails the version check,
    // while the first directory in the loop is missing outright; both must drop the stored keys
    // and fall back to the default.
    Path wrongVersion = Files.createDirectories(tmp.resolve("wrong/bin"));
    Files.copy(Path.of(python27, "bin/python"), wrongVersion.resolve("python3"));
    wrongVersion.resolve("python3").toFile().setExecutable(true);
    String expected = new File("stubs/home").getCanonicalPath() + "/Python3";
    for (String dir : new String[] {tmp.resolve("missing").toString(), tmp.resolve("wrong").toString()}) {
      pref.putBoolean("is_external_python3", true);
      pref.put("python3_dir", dir);
      assertEquals(expected, run("showpython3"));
      assertNull(pref.get("python3_dir", null));
      assertNull(pref.get("is_external_python3", null));
    }
  }

  @Test
  void writeprefStoresPath() {
    assertEquals("Successfully write python path \"" + python27 + "\" into java preference.",
        run("writepref", python27));
    assertEquals(python27, pref.get("python_dir", null));
  }

  @Test
  void writeprefSaysWhyItFailed() throws Exception {
    assertEquals("Write python path into preference failed.\nThe directory of python does not exist.",
        run("writepref", tmp.resolve("missing").toString()));
    assertEquals("Write python path into preference failed.\nPython version does not match.",
        run("writepref", python34));
    assertNull(pref.get("python_dir", null));
    // A new process checks for Python 2.7 too, before any lookup.
    Path python3AsPython = Files.createDirectories(tmp.resolve("python3/bin")).resolve("python");
    Files.copy(Path.of(python34, "bin/python3"), python3AsPython);
    python3AsPython.toFile().setExecutable(true);
    assertEquals("Write python path into preference failed.\nPython version does not match.",
        runInNewJvm("writepref", tmp.resolve("python3").toString()));
  }

  @Test
  void removeprefRemovesBothVersions() {
    pref.put("python_dir", python27);
    pref.putBoolean("is_external_python", true);
    pref.put("python3_dir", python34);
    pref.putBoolean("is_external_python3", true);
    assertEquals("remove preference.", run("removepref"));
    for (String key : new String[] {"python_dir", "is_external_python", "python3_dir", "is_external_python3"}) {
      assertNull(pref.get(key, null));
    }
  }

  @Test
  void unknownCommandIsInvalid() {
    assertEquals("Invalid argument.", run("bogus"));
    // Both an empty argument list and writepref without a path fall through to the invalid
    // message.
    assertEquals("Invalid argument.", run());
    assertEquals("Invalid argument.", run("writepref"));
  }

  @Test
  void iniMatchesAnyCaseSkipsCommentsAndTakesFirstValue() throws Exception {
    // Section and key match in any case here. Both home lines trim into one list under the same
    // key, and the first value, /first, is the one used.
    Path home = home("bin/spssdxcfg.ini",
        "# HOME=/hash\n[python3]\n; HOME=/semicolon\n home = /first \nHome=/second\n");
    System.setProperty("application.home", home.resolve("bin").toString());
    assertEquals("/first", PythonCfg.getPythonPath("3"));
  }

  @Test
  void homeFallsBackToStatisticsHomeThenNone() throws Exception {
    System.clearProperty("application.home");
    System.setProperty("statistics.home", tmp.resolve("home/bin").toString());
    // The home is the parent of statistics.home, so tmp/home/bin gives tmp/home.
    assertEquals(tmp.resolve("home").toString(), PythonCfg.getSpssHome());
    // With no home there is no ini and no default.
    System.clearProperty("statistics.home");
    assertEquals("", run("showpython"));
  }

  @Test
  void platformDecidesIniPlaceAndDefault() throws Exception {
    String osName = System.getProperty("os.name");
    try {
      // Windows keeps the home as given and reads the ini at its root.
      System.setProperty("os.name", "Windows 10");
      Path home = home("spssdxcfg.ini", "[Python3]\nHOME=/windows\n");
      System.setProperty("application.home", home.toString());
      assertEquals("/windows", PythonCfg.getPythonPath(PythonCfg.PythonVersionEnum.Python3));
      // macOS puts the default two levels above the home.
      System.setProperty("os.name", "Mac OS X");
      System.setProperty("application.home", home("bin/spssdxcfg.ini", "").resolve("bin").toString());
      // With home at tmp/a/b/home, two levels up is tmp/a. The real path is used to match a
      // canonical path, as in the default check above.
      assertEquals(tmp.toRealPath() + "/a/Python3", PythonCfg.getPythonPath("Python3"));
    } finally {
      System.setProperty("os.name", osName);
    }
  }

  @Test
  void spssHomeTakesPriorityOverProperties() throws Exception {
    // The new JVM's application.home has no ini, so getting the stub ini's /opt/python27 shows
    // that SPSS_HOME is consulted first.
    assertEquals("/opt/python27", runInNewJvm("showpython"));
  }
}
