package com.qualara.pythoncfg;

import java.io.File;

public class Util {

  public static boolean isDirExist(String path) {
    return new File(path).isDirectory();
  }

  /**
   * 1 on Windows, 2 on macOS, 3 on every other system, read from os.name on each call.
   */
  public static int getPlatformType() {
    String osName = System.getProperty("os.name", "");
    if (osName.startsWith("Windows")) {
      return 1;
    } else if (osName.startsWith("Mac")) {
      return 2;
    }
    return 3;
  }

  /**
   * Runs the directory's interpreter with --version and checks that what it prints (Python 2
   * prints on stderr) starts with the version label. An empty label accepts any interpreter
   * that runs.
   */
  public static boolean CheckPythonVersion(String pythonDir, String version) {
    String interpreter;
    if (getPlatformType() == 1) {
      interpreter = "python.exe";
    } else if (version.startsWith("Python 3")) {
      interpreter = "bin" + File.separator + "python3";
    } else {
      interpreter = "bin" + File.separator + "python";
    }
    try {
      ProcessBuilder builder = new ProcessBuilder(new File(pythonDir, interpreter).getPath(), "--version");
      builder.redirectErrorStream(true);
      Process process = builder.start();
      String output = new String(process.getInputStream().readAllBytes());
      process.waitFor();
      return output.trim().startsWith(version);
    } catch (Exception e) {
      return false;
    }
  }
}
