package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.Date;

/** 
  * This class contains packaging information for a release entry.
*/

public class ReleaseEntryInfo implements IDataCodable {

    // fields
    String releaseName;
    String releaseVersion;
    String buildNum;
    String patchNums;
    String sourcePkgName;
    String sourcePkgVersion;
    String timeStamp;
    String JVMVersion;
    String description;
    String serverVersion;

    // Keys
    public static final String NAME_KEY = "name";  
    public static final String RELEASE_VERSION_KEY = "version";
    public static final String SOURCE_PKG_NAME_KEY = "source_pkg_name";
    public static final String SOURCE_PKG_VER_KEY = "source_pkg_version";
    public static final String TIMESTAMP_KEY = "time";
    public static final String DESCRIPTION_KEY = "description";
    public static final String B2B_SERVER_VERSION = "source_server_version";
    public static final String BUILD_KEY = "build";
    public static final String PATCH_NUMS_KEY = "patch_nums";
    public static final String JVM_VERSION_KEY = "jvm_version";

    public static final String TARGET_PKG_VERSION = "target_pkg_version"; 
    public static final String TARGET_SERVER_VERSION = "target_server_version"; 

    
    /** 
     * Constructs a releaseInfo object with the given fields
     * @param releaseName a <code>String</code> representing the
     * name of the release
     * @param releaseVersion a <code>String</code> representing the
     * version of the release
     * @param buildNum a <code>String</code> representing the build
     * number of the release
     * @param patchNums a <code>String</code> representing the
     * relavent patch numbers of the release
     * @param sourcePkgName a <code>String</code> representing the
     * source package name of the release
     * @param sourcePkgVersion a <code>String</code> representing the
     * source package version of the release
     * @param timeStamp a <code>String</code> representing the
     * time that the release was created
     * @param JVMVersion a <code>String</code> representing the
     * version of the JVM that was used to create the release
     * @param description a <code>String</code> representing the
     * description of the package entry
     * @param serverVersion a <code>String</code> representing the
     * version of IS used by the package entry
    */
    public ReleaseEntryInfo( String releaseName, String releaseVersion, 
                             String buildNum, String patchNums, 
                             String sourcePkgName, String sourcePkgVersion,
                             String timeStamp, String JVMVersion,
                             String description, String serverVersion )
    {
         // Fields are stored as given, with no null or format checks; getIData later writes every
         // one of them, including nulls.
         this.releaseName = releaseName; 
         this.releaseVersion = releaseVersion; 
         this.buildNum = buildNum; 
         this.patchNums = patchNums; 
         this.sourcePkgName = sourcePkgName; 
         this.sourcePkgVersion = sourcePkgVersion; 
         this.timeStamp = timeStamp; 
         this.JVMVersion = JVMVersion;
         this.description = description;
         this.serverVersion = serverVersion;
    }

    /** 
     * Constructs a releaseInfo object with the values set to
     * the fields of the given entry
     *
     * @param entry an IData to get the values from
    */
    public ReleaseEntryInfo(IData entry) {
        // Fields whose key is absent from the entry stay null, because setIData only assigns keys
        // it finds.
        this.setIData(entry);
    }

    /**
     * Returns the releaseName
     * @return a an String object representing the name of the 
     * package entry
    */
    public String getReleaseName() {
        return releaseName;
    }

    /**
     * Returns the releaseVersion 
     * @return a String representing the releaseVersion 
    */
    public String getReleaseVersion() {
        return releaseVersion;
    }

    /** 
     * Returns the build number
     * @return a String representing the build number
    */
    public String getBuildNumber() {
        return buildNum;
    }

    /**
     * Returns the relavent patchNumbers
     * @return a String representing the relavent patchNumbers
    */
    public String getPatchNumbers() {
        return patchNums;
    }

    /**
     * Returns the name of the source package
     * @return a String representing the name of the source package 
    */
    public String getSourcePkgName() {
        return sourcePkgName;
    }

    /**
     * Returns the version of the soruce package
     * @return a String representing the original packages version
    */
    public String getSourcePkgVersion() {
        return sourcePkgVersion;
    }

    /**
     * Returns the timestamp
     * @return a String representing the timestamp of the entry
    */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Returns the JVM version
     * @return a String representing the version of the JVM
    */
    public String getJVMVersion() {
        return JVMVersion;
    }

    /**
     * Returns the description of this package entry
     * @return a String representing the description
    */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the version of IS used by the release
     * @return a String representing the version of the IS
     * used by the release
    */
    public String getServerVersion() {
        return serverVersion;
    }

    /** 
     * Sets the name of the release with the given name 
     * @param String representing the name of the release
    */
    public void setReleaseName( String releaseName ) {
        this.releaseName = releaseName;
    }

    /** 
     * Sets the version of the release with the given version
     * @param String representing the version number of the release
    */
    public void setReleaseVersion( String releaseVersion ) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * Sets the build number to the given number
     * @param String representing the build number of the release
    */
    public void setBuildNumber( String buildNum ) {
        this.buildNum = buildNum;
    }

    /**
     * Sets the relavent patch numbers to the given number
     * @param String representing the relavent patch numbers
    */
    public void setPatchNums( String patchNums ) {
        this.patchNums = patchNums;
    }

    /**
     * Sets the source package name to the given source package name
     * @param String representing the source package name
    */
    public void setSourcePkgName( String sourcePkgName ) {
        this.sourcePkgName = sourcePkgName;
    }

    /** 
     * Sets the source package version to the given version
     * @param String representing the version of the source package
    */
    public void setSourcePkgVersion( String sourcePkgVersion ) {
        this.sourcePkgVersion = sourcePkgVersion;
    }

    /**
     * Sets the description with the given description
     * @param String representing the description of the release
    */
    public void setDescription( String description ) {
        this.description = description;
    }


    /** 
     * Sets the timestamp to the current date and time
    */
    public void setTimeStamp() {
        // Uses Date.toString, so the stored text follows the JVM's default time zone and is not a
        // sortable or parseable ISO form.
        this.timeStamp = new Date().toString();
    }
    
    /**
     * Sets the version of IS used by the release
     * @param String representing the version of the IS used
     * by the release
    */
    public void setServerVersion( String serverVersion ) {
        this.serverVersion = serverVersion;
    }


    /**
     * Sets the version of the JVM used by the release
     * @param String representing the version of the JVM used
     * by the release
    */
    public void setJVMVersion( String JVMVersion ) {
        this.JVMVersion = JVMVersion;
    }

    /**
     * takes the given IData and populates the object with it
     *
     * @param entryInfo the IData to use
    */
    public void setIData(IData entryInfo) {
        // Walks every entry rather than looking keys up, so keys this class does not know are
        // skipped and fields with no matching key keep their current values. If a key appears
        // twice, the later value wins. A null entryInfo throws NullPointerException.
        IDataCursor idc = entryInfo.getCursor();
        while (idc.next()) {
            String key = idc.getKey();

            // Each value is cast to String, so a non-String value under a known key throws
            // ClassCastException and leaves the fields set so far already changed.
            if (key.equals(NAME_KEY)) {
                this.releaseName = (String)idc.getValue();
            }
            if (key.equals(RELEASE_VERSION_KEY)) {
                this.releaseVersion = (String)idc.getValue();
            }
            if (key.equals(BUILD_KEY)) {
                this.buildNum = (String)idc.getValue();
            }
            if (key.equals(PATCH_NUMS_KEY)) {
                this.patchNums = (String)idc.getValue();
            }
            if (key.equals(SOURCE_PKG_NAME_KEY)) {
                this.sourcePkgName = (String)idc.getValue();
            }
            if (key.equals(SOURCE_PKG_VER_KEY)) {
                this.sourcePkgVersion = (String)idc.getValue();
            }
            if (key.equals(TIMESTAMP_KEY)) {
                this.timeStamp = (String)idc.getValue();
            }
            if (key.equals(JVM_VERSION_KEY)) {
                this.JVMVersion = (String)idc.getValue();
            }
            if (key.equals(DESCRIPTION_KEY)) {
                this.description = (String)idc.getValue();
            }
            // Reads B2B_SERVER_VERSION, the same key getIData writes for serverVersion, so a
            // getIData/setIData round trip keeps this field. The target_* keys declared above are
            // never read here.
            if (key.equals(B2B_SERVER_VERSION)) {
                this.serverVersion = (String)idc.getValue();
            }
        }
        // Releases the cursor only after a normal loop; an exception thrown above skips this call.
        idc.destroy();
    }

    /** 
     * Constructs IData from the object
     * 
     * @return an IData of the object
    */
    public IData getIData() {
        // Writes all ten fields, each under the key setIData reads, so the result can rebuild an
        // equal object through the IData constructor.
        IData entryInfo = IDataFactory.create();
        IDataCursor idc = entryInfo.getCursor();

        // insertAfter keeps this order in the IData; null fields are still inserted as keys with
        // null values.
        idc.insertAfter(NAME_KEY, this.releaseName);
        idc.insertAfter(RELEASE_VERSION_KEY, this.releaseVersion);
        idc.insertAfter(BUILD_KEY, this.buildNum);
        idc.insertAfter(PATCH_NUMS_KEY, this.patchNums);
        idc.insertAfter(SOURCE_PKG_NAME_KEY, this.sourcePkgName);
        idc.insertAfter(SOURCE_PKG_VER_KEY, this.sourcePkgVersion);
        idc.insertAfter(TIMESTAMP_KEY, this.timeStamp);
        idc.insertAfter(JVM_VERSION_KEY, this.JVMVersion);
        idc.insertAfter(DESCRIPTION_KEY, this.description);
        idc.insertAfter(B2B_SERVER_VERSION, this.serverVersion);

        // The cursor is done, but the IData it filled is returned to the caller.
        idc.destroy();
        return entryInfo;
    }
}
