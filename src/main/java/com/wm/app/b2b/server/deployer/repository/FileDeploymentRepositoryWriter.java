package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.FileDeploymentRepositoryConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;
import com.wm.util.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the default implementation for saving repository files
 * into file system.
 */
public class FileDeploymentRepositoryWriter implements DeploymentRepositoryWriter {
	
	/**
	 * Local reference to the configuration information holder for the file based implementation.
	 */
	private FileDeploymentRepositoryConfig repositoryConfig;
	
	/**
	 * Constructor to instantiate the object of type FileDeploymentRepositoryWriter.
	 * 
	 * @param repositoryConfig local reference to the configuration
	 * 		information holder for the file based implementation.
	 */
	public FileDeploymentRepositoryWriter(FileDeploymentRepositoryConfig repositoryConfig) {
		this.repositoryConfig = repositoryConfig;
	}
	
	/**
	 * This is a private method that writes the actual bytes into
	 * file system at required location.
	 * This method obtains required dependencies from local configuration information.
	 * 
	 * @param zipFile stream containing actual bytes of bundle zip file.
	 * @param descriptorFile stream containing actual bytes of bundle descriptor file.
	 * @param virtualServerName name of the virtual server.
	 * @param projectName name of the bundle
	 * @throws DeployerException
	 */
    private void write(InputStream zipFile, InputStream descriptorFile, String virtualServerName,
    		String projectName) throws DeployerException {

    	/*
    	 * If namespace usage is enabled, a fixed repository folder is used,
    	 * otherwise the folder is named after the virtual server. In both
    	 * cases the folder is created if it does not exist.
    	 */
    	File virtualServerFolder = null;
    	// Boolean.getBoolean reads a system property and is true only when it is set to "true",
    	// ignoring case; otherwise each virtual server gets its own folder.
    	if(Boolean.getBoolean("IS.output.dir.usenamespace") == true) {
    		virtualServerFolder = new File(repositoryConfig.getRootDir(),DeployerConfigConstants.REPOSITORY_FOLDER);
    	}else {
    		virtualServerFolder = new File(repositoryConfig.getRootDir(),virtualServerName);
    	}
        if(!virtualServerFolder.exists()) {
        	// The result of mkdirs is not checked; if the folder cannot be created, opening the
        	// output file below fails and is reported as a DeployerException.
        	virtualServerFolder.mkdirs();
        }
        
        OutputStream fileOutputStream = null;
        
        // write the source zip file
        File sourceFile = new File(virtualServerFolder, DeployerUtils.createBundleZipFileName(projectName));        
        
        // The zip file is written completely and closed before the descriptor is started, so a
        // failure here leaves no descriptor written.
        try {
        	fileOutputStream = new FileOutputStream(sourceFile);       	
			Streams.pipe(zipFile, fileOutputStream);
		} catch (IOException e) {
			throw new DeployerException(e);
		} finally {
			// The stream is flushed and closed in finally so the file handle is released even when
			// piping fails; an IOException from closing replaces any earlier one.
			try {
				if(fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
					// Resetting to null lets the same variable be reused for the descriptor
					// without closing the zip stream twice.
					fileOutputStream = null;
				}
			} catch (IOException e) {
				throw new DeployerException(e);
			}			
		}
        
        // write the deployer descriptor file
        File descriptorDeployerFile = new File(virtualServerFolder, DeployerUtils.createBundleDescriptorFileName(projectName));

        try {
        	fileOutputStream = new FileOutputStream(descriptorDeployerFile);       	
        	Streams.pipe(descriptorFile, fileOutputStream);
		} catch (IOException e) {
			throw new DeployerException(e);
		} finally {
			try {
				if(fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
					fileOutputStream = null;
				}
			} catch (IOException e) {
				throw new DeployerException(e);
			}			
		}
	}

	/**
	 * Though interface method, this method obtains InputStream from each 
	 * TemporaryOutputStream and then calls its internal private counterpart method.
	 * 
	 * @param zipFile TemporaryOutputStream containing actual bytes of bundle zip file.
	 * @param descriptorFile TemporaryOutputStream containing actual bytes of bundle descriptor file.
	 * @param virtualServerName name of the virtual server.
	 * @param projectName name of the bundle
	 * @throws DeployerException
	 */
	@Override
	public void write(FileUtil.TemporaryOutputStream zipFile,
			FileUtil.TemporaryOutputStream descriptorFile, String virtualServerName,	String projectName) throws DeployerException {
		
		InputStream fileInputStream = null;
		InputStream descriptorInputStream = null;
		// Both input streams are obtained before anything is written, so a failure reading the
		// descriptor stream leaves no files behind.
		try {
			fileInputStream = zipFile.getInputStream();
			descriptorInputStream = descriptorFile.getInputStream();
			write(fileInputStream, descriptorInputStream, virtualServerName, projectName);
		} catch (IOException e) {
			throw new DeployerException(e);
		} finally {
			// Each TemporaryOutputStream is closed after its input stream; if closing the zip side
			// throws, the descriptor side is not closed.
			try {
				if(fileInputStream != null) {
					fileInputStream.close();					
				}
				zipFile.close();
				if(descriptorInputStream != null) {
					descriptorInputStream.close();
				}
				descriptorFile.close();
			} catch (IOException e) {
				throw new DeployerException(e);
			}
		}
	}


	/**
	 * Reads its input files from the working directory and writes under the default
	 * "replicate/deployer" folder.
	 */
	public static void main(String sources[]) throws Exception {
		File file = new File("WmPublic.zip");
		FileInputStream input = new FileInputStream(file);
		File descriptorFile = new File("tempSCADescriptor.txt");
		FileInputStream descriptorInput = new FileInputStream(descriptorFile);
		FileDeploymentRepositoryConfig repositoryConfig = new FileDeploymentRepositoryConfig("replicate/deployer");
		FileDeploymentRepositoryWriter writer = new FileDeploymentRepositoryWriter(repositoryConfig);
		writer.write(input, descriptorInput, "SeptPatch", "wmpublic");
	}
}
