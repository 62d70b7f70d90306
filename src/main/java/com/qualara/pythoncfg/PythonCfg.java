/*
 * Finds and stores the directory of an external Python 2 or Python 3 install, using Java user
 * preferences and an ini file under the application's home folder. getPythonPath first sets the
 * shared pythonVersion label. It returns a stored path when that version's external flag is set
 * and the directory passes Util's existence and version checks. Otherwise it reads the HOME key
 * from the version's ini section, or falls back to a folder named after that section under the
 * home path. updatePythonPref writes only the Python 2 path key, removePref clears path and flag
 * keys, and main exposes these as command-line actions.
 */
package com.qualara.pythoncfg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PythonCfg {
  
  /**
   * Charset whose name is passed to IniHandler when the ini file is loaded.
   */
  private static Charset sCharset = Charset.forName("US-ASCII");
  /**
   * Path of the user preference node that holds all four keys below; every read, write and removal
   * goes through this node.
   */
  private static String pythonLocation = "/com/ibm/SPSS/externalpython/24.0";
  private static String pythonLocationKey = "python_dir";
  /**
   * Boolean flag key that isExternalPython reads for Python 2; the Python 3 flag has its own key.
   */
  private static String pythonModKey = "is_external_python";


  private static String python3LocationKey = "python3_dir";
  private static String python3ModKey = "is_external_python3";
  /**
   * Holds the version label set by the last getPythonPath call, and the Python 2 label before any
   * call. Both updatePythonPref and the writepref branch of main check against it.
   */
  private static  String pythonVersion = "Python 2.7";

  
  /**
   * Maps each supported major version to its digit string; the switches in this class treat any
   * value other than Python3 as Python 2.
   */
  public enum PythonVersionEnum {
      Python2("2"), Python3("3");
  
       private final String version; 

       PythonVersionEnum(String ver)
     {
         this.version = ver;
     }

     public String getVersion()
     {
         return this.version;
     }
  }
  
  /**
   * Dispatches on the first argument. Any other input prints Invalid argument, including no
   * arguments or writepref without a path.
   */
  public static void main(String[] args) {
    
      if (args.length > 0 && args[0].equals("showpython")) {
          System.out.println(getPythonPath(PythonVersionEnum.Python2));
      } else if (args.length > 0 && args[0].equals("showpython3")) {
          System.out.println(getPythonPath(PythonVersionEnum.Python3));
      }
      else if (args.length > 0 && args[0].equals("removepref")) {
          removePref();
          System.out.println("remove preference.");
      } else if (args.length > 1 && args[0].equals("writepref")) {
      // No lookup runs before this call, so the version check uses the initial Python 2.7 label.
      if (updatePythonPref(args[1])) {
            System.out.println("Successfully write python path \"" + args[1] + 
              "\" into java preference.");
      } else {
        System.out.println("Write python path into preference failed.");

        // Repeats the checks only to tell the user which one failed; if both pass, the failure
        // came from the preference store and no reason is printed.
        if (!Util.isDirExist(args[1])) {
          System.out.println("The directory of python does not exist.");
        } else if (!Util.CheckPythonVersion(args[1], pythonVersion)) {
          System.out.println("Python version does not match.");
        }
      }
    } else {
      System.out.println("Invalid argument.");
    }
  }
  
  public static boolean updatePythonPref(String pythonPath)
  {
    // A missing directory or a version mismatch is rejected before the preference node is touched,
    // so nothing is written on failure.
    if ((!Util.isDirExist(pythonPath)) || (!Util.CheckPythonVersion(pythonPath, pythonVersion))) {
      return false;
    }
    
    Preferences pref = Preferences.userRoot().node(pythonLocation);
    try {
      pref.put(pythonLocationKey, pythonPath);
      
      // A flush failure makes the method return false even though put has already run.
      pref.flush();
    } catch (BackingStoreException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Only Python3 or 3 selects version 3; any other string, Python2 or a typo included, selects
   * Python 2, and a null argument throws.
   */
  public static String getPythonPath(String version) {
      PythonVersionEnum versionEnum = PythonVersionEnum.Python2;
      if (version.equals("Python3") || version.equals("3")) {
          versionEnum = PythonVersionEnum.Python3;
      }
      return getPythonPath(versionEnum);
  }

  public static String getPythonPath(PythonVersionEnum version) {
    String value = "";
    String locationKey = "";
    String pythonVersionPrefix = "Python ";
    
    // Sets the shared label before any lookup, so a later updatePythonPref checks against the
    // version resolved here; after a Python 3 lookup, for example, the label is Python 3.4.
    switch (version) {
    case Python3:
        pythonVersion = pythonVersionPrefix + "3.4";
        locationKey = python3LocationKey;
        break;
    case Python2:
    default:
        pythonVersion = pythonVersionPrefix + "2.7";
        locationKey = pythonLocationKey;
        break;
       }

    // A stored path is used only when the external flag is set and the directory passes both
    // checks. A stored path that fails the checks is deleted for this version, and the lookup goes
    // on as if none were stored.
    if (isExternalPython(version)) {
      try {
        if (Preferences.userRoot().nodeExists(pythonLocation)) {

          Preferences pref = Preferences.userRoot().node(pythonLocation);

          // Defaults to the empty string, so a missing key gives length zero and the ini lookup
          // follows.
          value = pref.get(locationKey, value);
          
          if (value.length() > 0) {
            
            if ((!Util.isDirExist(value)) || (!Util.CheckPythonVersion(value, pythonVersion))) {

              removePref(version);
              value = "";
            } 
            else {
              return value;
            }
          }
        }

      }
      catch (BackingStoreException e)
      {
        e.printStackTrace();
      }
    }

    // With no home path the result is the empty string, since value was either cleared or never
    // set above.
    String statsPath = getSpssHome();
    if (statsPath == null) {
      return value;
    }

    if (!statsPath.endsWith(File.separator)) {
      statsPath = statsPath + File.separator;
    }
    String iniPath;
    // Platform type 1 keeps the ini file directly in the home folder; other types look in its bin
    // subfolder.
    if(Util.getPlatformType() == 1){
        iniPath = statsPath + "spssdxcfg.ini";
    }else{
        iniPath = statsPath + "bin/spssdxcfg.ini";
    }
    try {
      IniHandler handler = IniHandler.loadIniFile(iniPath, true, sCharset.name());
      
      String sectionName = "";
      switch (version) {
      case Python3:
          sectionName = "Python3";
          break;
      case Python2:
      default:
          sectionName = "Python";
      }

      LinkedList<String> keyValues = handler.getPrivateProfileString(
        sectionName, "HOME");
      
      // Only the first value of a repeated HOME key is used.
      if (keyValues != null) {
        value = keyValues.getFirst();
      }
      
      // For example, with home /opt/app/ on platform type 1 and no HOME entry, a Python 3 lookup
      // yields /opt/app/Python3.
      if ((value == null) || (value.length() <= 0)) {
        File appPath = new File(statsPath);
        if(Util.getPlatformType() == 2){
            File contents = appPath.getCanonicalFile();
            // Platform type 2 climbs two levels from the canonical home, so a home of /a/b/c gives
            // /a and then /a/Python3.
            value = contents.getParentFile().getParent();
        }else{
            value = appPath.getCanonicalPath();
        }
        if (!value.endsWith(File.separator)) {
            value = value + File.separator;
        }
        value += sectionName;
      }
    }
    catch (Exception e)
    {
      // Any failure here, such as a missing or unreadable ini file, is printed, and the value
      // found so far is returned.
      e.printStackTrace();
    }
    return value;
  }

  /**
   * Clears both versions, each with its own node check and sync.
   */
  public static void removePref() {
      removePref(PythonVersionEnum.Python2);
      removePref(PythonVersionEnum.Python3);
  }

  public static void removePref(PythonVersionEnum version) {
    try {

      if (Preferences.userRoot().nodeExists(pythonLocation)) {
        Preferences pref = Preferences.userRoot().node(pythonLocation);
        String locKey = "";
        String modKey = "";
        switch (version) {
        case Python3:
            locKey = python3LocationKey;
            modKey = python3ModKey;

            break;
        case Python2:
        default:
            locKey = pythonLocationKey;
            modKey = pythonModKey;
        }

        pref.remove(locKey);
        pref.remove(modKey);
        // sync pushes the removals to the backing store so other readers of the node see them.
        Preferences.userRoot().sync();
      }
    }
    catch (BackingStoreException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns false when the node or the flag key is missing, or when the store cannot be read.
   */
  public static boolean isExternalPython(PythonVersionEnum version) {
    boolean isExternal = false;
 
    try {
        String modKey = "";
        switch (version) {
        case Python3:
            modKey = python3ModKey;
            break;
        case Python2:
        default:
            modKey = pythonModKey;
        }


      if (Preferences.userRoot().nodeExists(pythonLocation)) {
        Preferences pref = Preferences.userRoot().node(pythonLocation);
        isExternal = pref.getBoolean(modKey, isExternal);
      }
    } catch (BackingStoreException e) {
        e.printStackTrace();
    }
    return isExternal;
  }

  public static String getSpssHome() {
    // Tries the environment variable first, then the two system properties in order. Only a
    // property value is replaced by its canonical parent folder, and not on platform type 1.
    String temppath = System.getenv("SPSS_HOME");

    if ((temppath == null) || (temppath.length() <= 0)) {
      temppath = System.getProperty("application.home");
      if ((temppath == null) || (temppath.length() <= 0)) {
        temppath = System.getProperty("statistics.home");
      }
   
      if (!(Util.getPlatformType() == 1 || (temppath == null) || (temppath.length() == 0))){
        File appPath = new File(temppath);
        try {
          temppath = appPath.getCanonicalFile().getParent();
        } catch(Exception e) {
          e.printStackTrace();
        }
        
      }
    }
    // If no source gave a path, there is no home and the result is null.
    if (temppath == null) {
      return null;
    }
    String path = null;
    try {
      // On an UnsupportedEncodingException the result stays null, the same as having no home.
      path = new String(temppath.getBytes("UTF-8"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return path;
  }
}
