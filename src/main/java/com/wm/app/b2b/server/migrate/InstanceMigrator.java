/*
 * Brings a target server instance in line with a source installation, using the source and
 * destination directories from the shared installation data. migrate takes the instance name from
 * the last element of the destination directory and runs the create target of an Ant build file
 * when neither the instance directory nor its profile exists. It then compares directory names
 * under the source and target package directories and runs the update target to install non-core
 * Wm packages that the target repository has but the instance lacks. Both steps go through
 * executeAntTarget, which ends the JVM with status 1 on a build failure. checkInstanceExists also
 * exits when only half of an instance is present, so the success event is added only after both
 * steps return.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Migrator that executes the following tasks: <br>
 * <ul>
 * <li> Creates the target IS instance if it does not exist yet
 * <li> Installs the non-core "Wm" packages of the source that are available in the
 *      target repository but not yet installed in the target instance
 * </ul>
 * 
 */
public class InstanceMigrator
    extends MigrationBase
{
    @Override
    public void migrate( IData inputData ) throws Exception
    {
        InstallationData targetData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetIsDir = new File( targetData.getDestDir() );
        // For a destination directory ending in prod the name is prod, which checkInstanceExists
        // turns into the profile alias IS_prod.
        String instanceName = targetIsDir.getName();
        String name = migratorBean.getName();        
        // Returns true when both the instance and its profile exist and false when neither does. A
        // half-present instance ends the JVM, so the call never returns.
        boolean instanceExists = checkInstanceExists( instanceName );
        
        if ( !instanceExists )
        {
            createInstance( instanceName );
        }
            
        // Runs whether the instance was just created or already existed, so a second run installs
        // only packages the instance still lacks.
        updatePackages( instanceName );
        
        // lets add a migration event that this is complete
        MigrationEvent event = new MigrationEvent( name, instanceName,
            MigrationUtil.formatMessage( "instanceMigratorSuccessfulMsg", instanceName )  );
        // Reached only when neither step exited the JVM, so this event marks that both creation
        // and package installation completed.
        MigrationApp.addMigrationEvent( event );
    }
    
    /**
     * Runs the create target with instance.name set. license.file is added only when a
     * licenseKey.xml is found in the config directory of the default instance under the target
     * instances directory.
     */
    private void createInstance( String instanceName )
    {
        InstallationData targetData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetIsDir = new File( targetData.getDestDir() );
        File targetDefaultInatanceDir = new File( DirectoryProvider.getInstancesDir( targetIsDir ), "default" );
        File targetDefaultInstanceConfigDir = DirectoryProvider.getConfigDir( targetDefaultInatanceDir );
        File licenseKeyFile = new File( targetDefaultInstanceConfigDir, "licenseKey.xml" );
        File destLicenseKeyFile = new File( targetDefaultInstanceConfigDir, "licenseKey.xml" );     
        String destLicPathName = destLicenseKeyFile.getAbsolutePath();
               
        MigrationUtil.recordMessage( "\n" );
        MigrationUtil.recordMessage( "instanceMigratorCreateInstanceMsg", instanceName );        
        HashMap<String, String> propertyMap = new HashMap<String, String>();
        propertyMap.put( "instance.name", instanceName );
        // Without a license key file the property map carries only instance.name.
        if ( licenseKeyFile.exists() )
        {
            propertyMap.put( "license.file", destLicPathName );
        } 
        // A build failure inside executeAntTarget ends the JVM, so the success message below is
        // recorded only after the target completed.
        executeAntTarget( "create", propertyMap );        
        MigrationUtil.recordMessage( "instanceMigratorInstanceSuccessMsg", instanceName );
    }
    
    private boolean checkInstanceExists( String instanceName )
    {
        // The profile looked for is profiles/IS_<name> under the install root, next to
        // instances/<name> under the instances directory.
        String alias = "IS_".concat( instanceName );
        // get the target data IS details
        InstallationData targetData = MigrationApp.getUserFeedbackProvider()
            .getInstallationData();
        String migratorName = migratorBean.getName();
                
        File targetIsDir = new File( targetData.getDestDir() );
        File instanceFile = new File( DirectoryProvider.getInstancesDir( targetIsDir ), instanceName );
        File profilesDir = new File( DirectoryProvider.getInstallRootDir( targetIsDir ), "profiles" );
        File profileFile = new File( profilesDir, alias ); 
        boolean profileExists = profileFile.exists();
        boolean instanceExists = instanceFile.exists();
                       
        // Both present means the instance is already set up: it is reported and creation is
        // skipped.
        if ( profileExists & instanceExists ) 
        {
            MigrationUtil.recordMessage( "instanceMigratorInstanceExistsMsg", instanceName );
            return true;
        }

        // if  only one exits, we'll error out
        if ( profileExists || instanceExists ) 
        {
            // lets add the migration event to indicate that the instance exists
            MigrationEvent event = new MigrationEvent( migratorName, instanceName, 
                MigrationUtil.formatMessage("instanceMigratorInstanceExistsErrMsg", new Object[] { instanceName } ),
                false, null, null);
            // The event and error are recorded before System.exit(1) ends the JVM, which stops the
            // whole migration, including any migrator after this one.
            MigrationApp.addMigrationEvent( event );    
            MigrationUtil.recordError( "instanceMigratorInstanceExistsErrMsg", instanceName );
            System.exit( 1 );
        }
        
        // return false if neither exist (ie, not created)
        return false;
    }
    
    /**
     * Installs source Wm packages that the target repository has and the instance lacks. For
     * example, take a source with WmFoo, WmBar and WmPublic, a repository with WmFoo and WmBar,
     * and an instance with WmBar. WmPublic is filtered out as core, WmBar is already installed,
     * and only WmFoo goes to the update target; nothing is reported as unavailable.
     */
    private void updatePackages( String instanceName )
    {
        InstallationData targetData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetIsDir = new File( targetData.getDestDir() );
        File targetPackageDir = DirectoryProvider.getPackageDir( targetIsDir );
        // The repository is the package directory of the IS root, which packages are installed
        // from; targetPackageDir is the package directory of the instance itself.
        File targetISPackageRepoDir = DirectoryProvider.getPackageDir( DirectoryProvider.getISRootDir( targetIsDir ) );
        File srcIsDir = new File( targetData.getSrcDir() );
        File srcPackageDir = DirectoryProvider.getPackageDir( srcIsDir );
        // core packages; these are skipped
        String[] corePkgs = { "WmART", 
            "WmARTExtDC", 
            "WmAssetPublisher", 
            "WmFlatFile", 
            "WmISExtDC", 
            "WmPublic", 
            "WmRoot", 
            "WmTomcat", 
            "WmVCS", 
            "WmXSLT",
            "WmWin32"};    
        // Declared final so the anonymous filter below can read it.
        final List<String> corePkgList = Arrays.asList( corePkgs );
        
        /** 
         * Filter that returns true if f represents a 
         * directory that starts with "Wm" and
         * is not a core package.
         */
        FilenameFilter dirFileFilter = new FilenameFilter()
        {
            @Override
            public boolean accept( File dir, String name )
            {
                // name is relative to dir, so the File is rebuilt to test for a directory; plain
                // files whose names start with Wm are rejected.
                File file = new File( dir, name );
                if ( file.isDirectory() )
                {
                    // note: package dir name is same as the package name
                    return name.startsWith( "Wm" ) && !corePkgList.contains( name );
                }
                return false;
            }
        };
        
        // get list of packages in source
        String[] srcPkgNameArray = srcPackageDir.list( dirFileFilter );
        // File.list returns null when the source package directory is missing or unreadable, and
        // that case is handled like an empty listing.
        if ( ( srcPkgNameArray == null ) || ( srcPkgNameArray.length == 0 ) )
        {
            // source doesn't have any non-core packages
            return;
        }

        // get list of non-core packages that are in target IS installation directory
        List<String> targetPkgNameList = Arrays.asList( targetISPackageRepoDir
            .list( dirFileFilter ) );
        // All three listings use the same filter, so core packages never take part in the
        // comparisons below.
        List<String> usrinstalledPkgNamList = Arrays.asList( targetPackageDir
            .list( dirFileFilter ) );
                
        List<String> availablePkgNameList = new ArrayList<String>();
        List<String> notAvailablePkgNameList = new ArrayList<String>();
        for ( String pkgName : srcPkgNameArray )
        {
            // A package counts as installed when the instance's package directory holds a
            // directory of the same name.
            if ( targetPkgNameList.contains( pkgName ) )
            {
                if ( !usrinstalledPkgNamList.contains( pkgName ) )
                {
                    availablePkgNameList.add( pkgName );
                }
            }
            else
            {
                // package is not available in the target installation
                notAvailablePkgNameList.add( pkgName );                
            }
        }

        // Packages missing from the target repository are only reported; they do not stop the
        // install of the others.
        if ( !notAvailablePkgNameList.isEmpty() )
        {
            MigrationUtil.recordMessage( "instanceMigratorNoPkgsTarget",
                notAvailablePkgNameList.toString() );
        }
        if ( availablePkgNameList.isEmpty() )
        {
            return;
        }    
        
        // install packages
        String targetPkgNameListString = "";
        // Joins the names with commas and no trailing comma, for example WmFoo,WmBar, as the value
        // of package.list.
        for ( String pkgName : availablePkgNameList )
        {            
            if ( !targetPkgNameListString.isEmpty() )
            {
                targetPkgNameListString = targetPkgNameListString.concat( "," );
            }
            targetPkgNameListString = targetPkgNameListString.concat( pkgName );
        }
        MigrationUtil.recordMessage( "instanceMigratorNoInstallPkgs", targetPkgNameListString );    
        HashMap< String, String> propertyMap = new HashMap< String, String>();
        propertyMap.put( "instance.name", instanceName );
        propertyMap.put( "package.list", targetPkgNameListString );
        
        // A build failure ends the JVM inside executeAntTarget, so the success message is recorded
        // only after the install completed.
        executeAntTarget( "update", propertyMap );
        MigrationUtil.recordMessage( "instanceMigratorInstallSuccess" );
    }
    
    /**
     * Loads is_instance.xml from the parent of the destination directory into a fresh Ant project
     * and sets instances.dir, platform.installDir and the caller's properties as user properties.
     * It then initializes the project, parses the file and runs one target. The order matters:
     * properties are set first, init runs before the helper parses the build file, and only then
     * is the target executed.
     */
    private void executeAntTarget( String targetName, HashMap< String, String> propertyMap )
    {
        InstallationData targetData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File targetIsDir = new File( targetData.getDestDir() );
        // The same parent directory holds the build file and becomes instances.dir.
        File targetInstancesDir = targetIsDir.getParentFile().getAbsoluteFile();      
        File buildFile = new File( targetInstancesDir, "is_instance.xml" );
        String name = migratorBean.getName();
        try
        {
            Project prj = new Project();
            prj.setUserProperty( "ant.file" , buildFile.getAbsolutePath() );
            
            // Set the instances dir
            try
            {
                // The canonical path is preferred; if resolving it throws, the absolute path is
                // used instead.
                prj.setUserProperty( "instances.dir", targetInstancesDir.getCanonicalPath() );
            }
            catch ( Exception e )
            {
                prj.setUserProperty( "instances.dir", targetInstancesDir.getAbsolutePath() );
            }
            // Set the install.dir
            prj.setUserProperty( "platform.installDir", DirectoryProvider.getInstallRootDir( targetIsDir )
                .getAbsolutePath() );
            // if an additional properties are passed in, lets add it.
            if ( ( propertyMap != null ) && ( !propertyMap.isEmpty() ) )
            {
                Set<String> keySet = propertyMap.keySet();
                for ( String key : keySet )
                {                    
                    prj.setUserProperty( key, propertyMap.get( key ) );
                }
            }
            
            // there's some magic that happens behind the scenes in init().
            // must make sure init is called in order for this to work properly.
            prj.init();
            ProjectHelper helper = ProjectHelper.getProjectHelper();
            // The helper is registered on the project before parse so it is available to the
            // project while the build file is read.
            prj.addReference( "ant.projectHelper", helper );
            helper.parse( prj, buildFile );
            // Runs only the named target and the targets it depends on in the build file.
            prj.executeTarget( targetName );
        }
        catch ( BuildException e )
        {
            // create a description
            String description = MigrationUtil
                .formatMessage( "instanceMigratorScriptTarget", targetName );
            // add an error event
            MigrationEvent event = new MigrationEvent( name, description, MigrationUtil
                .formatMessage( "instanceMigratorErrExecutingMsg", new Object[] { description,
                    e.getLocalizedMessage() } ), false, e.getLocalizedMessage(), e );
            MigrationApp.addMigrationEvent( event );
            // record the error
            MigrationUtil.recordError( "instanceMigratorErrExecutingMsg", new Object[] {
                description, e.getLocalizedMessage() }, e );
            
            // Only BuildException reaches this handler. The failure is recorded as an event and an
            // error naming the target, then the JVM exits with status 1.
            System.exit( 1 );            
        }
    }
}
