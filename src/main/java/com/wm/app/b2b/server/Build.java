/*
 * Derives the product version and build strings from the Implementation-Version attribute of the
 * manifest beside this class, and numbers the named releases in order. The manifest path comes
 * from this class's resource URL; getImplementationVersion reads it, getVersionBuild splits it
 * into version and build, and getVersion and getMajorVersion shorten the version part. Any missing
 * piece or read failure yields an empty string instead of an exception.
 */
package com.wm.app.b2b.server;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Build {

  /**
   * Static initializers run in textual order, so the constants below get 1, 2, 3, … through
   * VERSION_9_12 = 22; UNUSED_VERSION still takes 12, and a new constant must go above
   * internalVersion to be counted.
   */
  private static int versionNumber = 0;
  public static final int EUPHRATES_VERSION = ++versionNumber;
  public static final int THREE_FIVE_ONE_VERSION = ++versionNumber;
  public static final int YARRA_VERSION = ++versionNumber;
  public static final int NILE_VERSION = ++versionNumber;
  public static final int UPDATE401_VERSION = ++versionNumber;
  public static final int UPDATE402_VERSION = ++versionNumber;
  public static final int CONGO_VERSION = ++versionNumber;
  public static final int DANUBE_VERSION = ++versionNumber;
  public static final int DANUBE_GA_VERSION = ++versionNumber;
  public static final int ELBE_VERSION = ++versionNumber;
  public static final int FUSION_VERSION = ++versionNumber;
  private static final int UNUSED_VERSION = ++versionNumber;
  public static final int ION_VERSION = ++versionNumber;
  public static final int JAEGERMEISTER_VERSION = ++versionNumber;
  public static final int K_VERSION  = ++versionNumber;
  public static final int L_VERSION  = ++versionNumber;
  public static final int M_VERSION  = ++versionNumber;
  public static final int N_VERSION  = ++versionNumber;
  public static final int O_VERSION  = ++versionNumber;
  public static final int VERSION_9_9  = ++versionNumber;
  public static final int VERSION_9_10  = ++versionNumber;
  public static final int VERSION_9_12  = ++versionNumber;
  
  static final int internalVersion = versionNumber;
  
  public static String getMajorVersion()
  {
    String ver = getVersion();
    int dot = ver.indexOf('.');
    // no dot (e.g. no version info available): return the version unchanged
    return dot < 0 ? ver : ver.substring(0, dot);
  }

  public static String getVersion()
  {
    String ver = getVersionBuild(0);
    //set fix number to zero
    ver = ver.replaceFirst("\\d+$", "0");
    return ver;
  }

  public static String getBuild()
  {
    return getVersionBuild(1);
  }

  public static final int getInternalVersion() {
    return internalVersion;
  }

  // returns either the version or the build
  private static String getVersionBuild(final int verBldNumber)
  {
    String impVer = getImplementationVersion();
    String[] verBld = impVer.split("\\-0*");
    
    return verBld.length == 2 ? verBld[verBldNumber] : "";
  }
  
  private static String getManifestPath() {
	  Class<Build> cls = Build.class;
	  String clsName = cls.getSimpleName() + ".class";
	  URL clsRes = cls.getResource(clsName);
	  String clsPath = (clsRes == null) ? null : clsRes.toString();
	  // The dots in the class name are regex wildcards, so they also match the slashes in the URL
	  // path, turning ".../com/wm/app/b2b/server/Build.class" into ".../META-INF/MANIFEST.MF" at
	  // the root of the same jar or directory.
	  return (clsPath == null) ? clsPath : clsPath.replaceFirst(cls.getName() + ".class$", "META-INF/MANIFEST.MF");
  }

  private static String getImplementationVersion()
  {
	String manifestPath = getManifestPath();
	if (manifestPath == null) {
		//Couldn't get manifest file, so no version info, return blank
		return "";
	}
	try {
		Manifest mani = new Manifest(new URL(manifestPath).openStream());
	    Attributes attrs = mani.getMainAttributes();
	    return attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION) == null ? "" : attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	} catch (Exception e) {
		//Couldn't get manifest file, so no version info, return blank
		return "";
	}
  }

}
