/*
 * Ant task that copies files between the local file system and SMB shares through jCIFS, in one of
 * three directions: upload, download or share to share. The attribute setters each record either
 * the single source or the single destination, and the sourceEntered and destEntered flags reject
 * a second one. execute() picks the direction from the pair of source and destination types and
 * hands it to transfer(). transfer() builds each smb URL with resolveURL() from either an explicit
 * URL or host, user, password, domain, port and path. init() must run before any setter, since it
 * creates filesetList and registers the smb URL handler.
 */
package ricoh.ant.samba;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class SambaTask extends Task
{


	/**
	 * Local sources to upload, walked file by file in transfer(); setFile also adds one entry
	 * here, so a non-empty list makes execute() treat the source as given.
	 */
	private ArrayList filesetList;
	private String srcFilename;
	private String destFilename;
	/**
	 * Holds LOCAL_SRC_FILE or REMOTE_SRC_FILE; together with destFileType it decides which
	 * transfer direction execute() starts.
	 */
	private int srcFileType;
	private int destFileType;
	/**
	 * When true, the destination is a directory and the source file name is appended to it; the
	 * toDir setters have already added the trailing separator.
	 */
	private boolean isDestDir;
	
	private String srcRemotePath;
	private String srcHost;
	private String srcUsername;
	private String srcPassword;
	private String srcUrl;
	private String srcDomain;
	private int srcPort;

	private String destRemotePath;
	private String destHost;
	private String destUsername;
	private String destPassword;
	private String destUrl;
	private String destDomain;
	private int destPort;

	public static final int LOCAL_SRC_FILE = 0;
	public static final int REMOTE_SRC_FILE = 1;
	public static final int LOCAL_DEST_FILE = 2;
	public static final int REMOTE_DEST_FILE = 3;

	public static final int UPLOAD_OPERATION = 0;
	public static final int DOWNLOAD_OPERATION = 1;
	public static final int REMOTE_OPERATION = 2;

	private boolean sourceEntered = false;
	private boolean destEntered = false;

	/**
	 * Bytes moved per read in both copy loops of transfer().
	 */
	private int BUFFER_SIZE = 4096;

	public static final int DEFAULT_SAMBA_PORT = 139;

	/**
	 * Username and password start as empty strings, not null, so resolveURL's non-null checks pass
	 * on them and the host (or an explicit URL) decides whether a URL can be built.
	 */
	public void init()
	{
		Config.registerSmbURLHandler();
		sourceEntered = false;
		destEntered = false;
		srcUrl = null;
		destUrl = null;
		srcHost = null;
		destHost = null;
		srcUsername = "";
		destUsername = "";
		srcPassword = "";
		destPassword = "";
		srcDomain = null;
		destDomain = null;
		srcRemotePath = null;
		destRemotePath = null;
		srcPort = DEFAULT_SAMBA_PORT;
		destPort = DEFAULT_SAMBA_PORT;
		this.filesetList = new ArrayList();
		
	}

	public void setFile(String filename) throws BuildException
	{
	    checkWildcards(filename);
		if (!sourceEntered)
		{
			if (filename.startsWith("smb://"))
			{
				srcFileType = REMOTE_SRC_FILE;
				
				this.srcFilename = filename;
				this.srcUrl = filename;
				
				FileSet fs = new FileSet();
				// The URL is wrapped in a fileset too, which makes filesetList non-empty for
				// execute().
				fs.setFile(new File(this.srcFilename));
				this.filesetList.add(fs);
				
				this.sourceEntered = true;
				return;
			}
			else
			{
	
				srcFileType = LOCAL_SRC_FILE;
				
				this.srcFilename = filename;

				FileSet fs = new FileSet();
				// Made absolute against the JVM working directory so the fileset has a parent
				// directory to scan from.
				fs.setFile(new File(this.srcFilename).getAbsoluteFile());
				this.filesetList.add(fs);
				this.sourceEntered = true;
				return;
			}
		}
		else
		{
			// The error names the source already given: the file name if one was stored, otherwise
			// the URL.
			if (this.srcFilename != null)
			{
				throw new BuildException("More than one source given: "
						+ this.srcFilename + " and " + filename + "\n"
						+ "Use a fileset for multiple sources");

			}
			else
			{
				throw new BuildException("More than one source given: "
						+ this.srcUrl + " and " + filename + "\n"
						+ "Use a fileset for multiple sources");

			}
		}

	}

	/**
	 * Same as the local branch of setFile, without the prefix check; a later setFile or
	 * setRemoteFile fails because sourceEntered is now true.
	 */
	public void setLocalFile(String localFilename) throws BuildException
	{
	    checkWildcards(localFilename);
		if (!sourceEntered)
		{
			this.srcFilename = localFilename;
			srcFileType = LOCAL_SRC_FILE;
			
			FileSet fs = new FileSet();
			fs.setFile(new File(this.srcFilename).getAbsoluteFile());
			this.filesetList.add(fs);
			this.sourceEntered = true;
		}
		else
		{
			if (this.srcFilename != null)
			{
				throw new BuildException("More than one source given: "
						+ this.srcFilename + " and " + localFilename + "\n"
						+ "Use a fileset for multiple sources");

			}
			else
			{
				throw new BuildException("More than one source given: "
						+ this.srcUrl + " and " + localFilename + "\n"
						+ "Use a fileset for multiple sources");

			}

		}

	}

	/**
	 * Unlike setFile, this adds no fileset and leaves srcFilename null, so transfer() reaches the
	 * source only through resolveURL().
	 */
	public void setRemoteFile(String remoteFile) throws BuildException
	{
	    checkWildcards(remoteFile);
		if (!sourceEntered)
		{
			// A path that is not an smb:// URL is the path on srcHost
			if (remoteFile.startsWith("smb://"))
				this.srcUrl = remoteFile;
			else
				this.srcRemotePath = remoteFile;
			srcFileType = REMOTE_SRC_FILE;

  			this.sourceEntered = true;
		}
		else
		{
			if (this.srcFilename != null)
			{
				throw new BuildException("More than one source given: "
						+ this.srcFilename + " and " + remoteFile + "\n"
						+ "Use a fileset for multiple sources");

			}
			else
			{
				throw new BuildException("More than one source given: "
						+ this.srcUrl + " and " + remoteFile + "\n"
						+ "Use a fileset for multiple sources");

			}

		}

	}

	public void setToDir(String destDir) throws BuildException
	{
		if (!destEntered)
		{
			if (destDir.startsWith("smb://"))
			{
				destFileType = REMOTE_DEST_FILE;

				if (!destDir.endsWith("/"))
				{
					destDir = destDir + "/";
				}

				destUrl = destDir;
			}
			else
			{
				destFileType = LOCAL_DEST_FILE;

				if (!destDir.endsWith(File.separator))
				{
					destDir = destDir + File.separator;
				}

				destFilename = destDir;
			}

			isDestDir = true;
			destEntered = true;
		}
		else
		{
			if (destFilename != null)
			{
				throw new BuildException(
						"More than one destination given: " + destDir
								+ " and " + destFilename);

			}
			else
			{
				throw new BuildException(
						"More than one destination given: " + destDir
								+ " and " + destUrl);

			}

		}
	}

	public void setLocalToDir(String destDir) throws BuildException
	{
		if (!destEntered)
		{
		    // Only a local destination is possible here, so File.separator is appended without a
		    // prefix check.
		    this.destFilename = destDir;
			if (!destFilename.endsWith(File.separator))
				destFilename = destFilename + File.separator;

			destFileType = LOCAL_DEST_FILE;
			isDestDir = true;
			destEntered = true;
		}
		else
		{
		    if (destFilename != null)
			{
				throw new BuildException(
						"More than one destination given: " + destDir
								+ " and " + destFilename);

			}
			else
			{
				throw new BuildException(
						"More than one destination given: " + destDir
								+ " and " + destUrl);

			}

		}
	}


	public void setLocalToFile(String destFile) throws BuildException
	{

		if (!destEntered)
		{
			// Stored without a trailing separator, and isDestDir false, so a download writes to
			// exactly this path.
			destFilename = destFile;

			destFileType = LOCAL_DEST_FILE;
			isDestDir = false;
			destEntered = true;
		}
		else
		{
			if (destFilename != null)
			{
				throw new BuildException(
						"More than one destination given: " + destFile
								+ " and " + destFilename);

			}
			else
			{
				throw new BuildException(
						"More than one destination given: " + destFile
								+ " and " + destUrl);

			}

		}
	}

	public void setRemoteToDir(String destDir) throws BuildException
	{
		if (!destEntered)
		{
			// The "/" is added before the prefix test, so a plain path such as "share/out" ends up
			// as destRemotePath "share/out/" and destUrl is cleared.
			destUrl = destDir;
			destFileType = REMOTE_DEST_FILE;
			if (!destUrl.endsWith("/"))
				destUrl = destUrl + "/";
			// A path that is not an smb:// URL is the path on destHost
			if (!destUrl.startsWith("smb://"))
			{
				destRemotePath = destUrl;
				destUrl = null;
			}
			isDestDir = true;
			destEntered = true;
		}
		else
		{
			if (destFilename != null)
			{
				throw new BuildException(
						"More than one destination given: " + destDir
								+ " and " + destFilename);

			}
			else
			{
				throw new BuildException("More than one destination given: "
						+ destDir + " and " + destUrl);

			}

		}
	}

	public void setRemoteToFile(String destFile) throws BuildException
	{
		if (!destEntered)
		{
			if (destFile.startsWith("smb://"))
				destUrl = destFile;
			else
				destRemotePath = destFile;
			destFileType = REMOTE_DEST_FILE;

			isDestDir = false;
			destEntered = true;
		}
		else
		{
			if (destFilename != null)
			{
				throw new BuildException(
						"More than one destination given: " + destFile
								+ " and " + destFilename);

			}
			else
			{
				throw new BuildException("More than one destination given: "
						+ destFile + " and " + destUrl);

            }
		}
	}


	/**
	 * Blank, zero or negative values fall back to 139; for example "445" gives 445, "0" gives 139
	 * and "abc" raises a BuildException.
	 */
	public void setSrcPort(String port)
	{
		if(port != null && !port.trim().equals(""))
		{
			int numericPort;
		
			try
			{
				numericPort = Integer.parseInt(port);
			}
			catch(NumberFormatException nfe)
			{
				System.out.println("Bad format for entered source SMB port: " + port);
				nfe.printStackTrace();
				throw new BuildException(nfe.getMessage());	
			}
			
			if (numericPort > 0)
			{
				srcPort = numericPort;
			} 
			else
			{
				srcPort = DEFAULT_SAMBA_PORT;			
			}
		}
		else
		{
			srcPort = DEFAULT_SAMBA_PORT;
		}
		
	}

	public void setSrcHost(String host)
	{
		srcHost = host;
	}

	public void setSrcUsername(String user)
	{
		srcUsername = user;
	}

	public void setSrcPassword(String pass)
	{
		srcPassword = pass;
	}

	public void setSrcDomain(String domain)
	{
		srcDomain = domain;
	}

	/**
	 * An explicit URL wins over the host, user and domain fields in resolveURL().
	 */
	public void setSrcURL(String url)
	{
		srcUrl = url;
	}

	/**
	 * Same parsing and fallback rules as setSrcPort, applied to destPort.
	 */
	public void setDestPort(String port)
	{
		if(port != null && !port.trim().equals(""))
		{
			int numericPort;
		
			try
			{
				numericPort = Integer.parseInt(port);
			}
			catch(NumberFormatException nfe)
			{
				System.out.println("Bad format for entered source SMB port: " + port);
				nfe.printStackTrace();
				throw new BuildException(nfe.getMessage());	
			}
			
			if (numericPort > 0)
			{
				destPort = numericPort;
			} 
			else
			{
				destPort = DEFAULT_SAMBA_PORT;			
			}
		}
		else
		{
			destPort = DEFAULT_SAMBA_PORT;
		}
	}

	public void setDestHost(String host)
	{
		destHost = host;
	}

	public void setDestUsername(String user)
	{
		destUsername = user;
	}

	public void setDestPassword(String pass)
	{
		destPassword = pass;
	}

	public void setDestDomain(String domain)
	{
		destDomain = domain;
	}

	public void setDestURL(String url)
	{
		destUrl = url;
	}

	/**
	 * Filesets are always local sources and are accepted only while no single source attribute has
	 * been set.
	 */
	public void addFileset(FileSet set) throws BuildException
	{
		if (!this.sourceEntered)
		{
			this.filesetList.add(set);
			srcFileType = LOCAL_SRC_FILE;
		}
		else
			throw new BuildException("Single source file already provided for copying."
			+ "\n" + "Use either a fileset or single source file attribute, not both.");
	}

	public void execute() throws BuildException
	{
		if (this.filesetList != null && this.filesetList.size() > 0)
		{
			// Filesets added through addFileset never set sourceEntered, so it is set here before
			// the check below.
			this.sourceEntered = true;
		}

		if (this.sourceEntered && this.destEntered)
	    {
	        // Local to local is rejected first; of the three ifs that follow, at most one matches
	        // any given pair of types.
	        if (this.destFileType == LOCAL_DEST_FILE &&
					this.srcFileType == LOCAL_SRC_FILE)
			{
				throw new BuildException("Copying within the local file system is deprecated for this task."+
				"\n" + "Use the copy or copydir tasks instead.");
			}

			if (srcFileType == LOCAL_SRC_FILE && destFileType == REMOTE_DEST_FILE)
			{
				transfer(UPLOAD_OPERATION);
			}
			if (srcFileType == REMOTE_SRC_FILE && destFileType == LOCAL_DEST_FILE)
			{
				transfer(DOWNLOAD_OPERATION);
			}
			if (srcFileType == REMOTE_SRC_FILE && destFileType == REMOTE_DEST_FILE)
			{
				transfer(REMOTE_OPERATION);
			}

		}
		else
		{
			throw new BuildException("Required targets for source and destination unspecified.");
		}

	}

	/**
	 * Copies the chosen source to the chosen destination in two phases. The first phase only
	 * resolves URLs and opens streams. The second phase moves the bytes. For uploads the second
	 * phase walks the filesets, so every local source, including a single file added by setFile or
	 * setLocalFile, is sent through the fileset loop; the first phase only checks that it opens.
	 * Any open or connect failure is logged and rethrown as a bare BuildException, which stops the
	 * build.
	 */
	private void transfer(int operation) throws BuildException
	{

		InputStream in = null;
		OutputStream out = null;
		String resolvedUrl = "none";
		File destFile = null;
		boolean usingFileSets = false;


		try
		{
			if (operation == UPLOAD_OPERATION)
			{
				usingFileSets = true;
				// The destination base URL is resolved before any file is opened, so missing
				// connection data fails before anything is written.
				resolvedUrl = resolveURL(REMOTE_DEST_FILE);
				if (srcFilename != null)
				{
					File sourceFile = new File(srcFilename);
					if (sourceFile.exists())
					{
						in = new FileInputStream(sourceFile);

						if (isDestDir)
						{
							resolvedUrl += sourceFile.getName();
						}
						SmbFile destSmbFile = new SmbFile(resolvedUrl);
						out = new SmbFileOutputStream(destSmbFile);
						// Both ends open; the fileset loop below sends the file with its own streams.
						in.close();
						out.close();
					}
					else
					{

						throw new FileNotFoundException(sourceFile.getAbsolutePath()
								+ " was not found or does not exist.");
					}
				}
				else
				{
					// Each fileset file name is appended to the destination, so a single-file
					// destination cannot take a fileset.
					if (!isDestDir)
						throw new BuildException("Use toDir or toRemoteDir when copying filesets.");

				}
			}
			else if (operation == DOWNLOAD_OPERATION)
			{
				resolvedUrl = resolveURL(REMOTE_SRC_FILE);

				SmbFile srcSmbFile = new SmbFile(resolvedUrl);
				in = new SmbFileInputStream(srcSmbFile);

				// destFilename itself is extended, so the new file gets the remote file's name
				// inside the local directory.
				if (isDestDir)
					destFilename += srcSmbFile.getName();

				destFile = new File(destFilename);
				out = new FileOutputStream(destFile);
			}
			else if (operation == REMOTE_OPERATION)
			{
				resolvedUrl = resolveURL(REMOTE_SRC_FILE);

				SmbFile srcSmbFile = new SmbFile(resolvedUrl);
				// resolvedUrl is overwritten with the destination, so a failure after this point
				// logs the destination URL.
				resolvedUrl =  resolveURL(REMOTE_DEST_FILE);

				if (isDestDir)
					resolvedUrl += srcSmbFile.getName();

				SmbFile destSmbFile = new SmbFile(resolvedUrl);
				in = new SmbFileInputStream(srcSmbFile);
				out = new SmbFileOutputStream(destSmbFile);
			}
			else
			{
				throw new BuildException("Operation unspecified");
			}
		}
		catch (MalformedURLException mue)
		{
			log("Bad URL, check syntax and try again: " + maskCredentials(resolvedUrl) + "\n"
					+ mue.getMessage());
			mue.printStackTrace();
			// The detail goes only to the log and stack trace; the thrown BuildException has no
			// message.
			throw new BuildException();
		}
		catch (UnknownHostException uhe)
		{
			log("Unknown host or host unreachable\n" + uhe.getMessage());
			uhe.printStackTrace();
			throw new BuildException();
		}
		catch (SmbException smbe)
		{
			log("Error in connecting SMB\n" + smbe.getMessage());
			smbe.printStackTrace();
			throw new BuildException();
		}
		catch (FileNotFoundException fnfe)
		{
			log("File not found\n" + fnfe.getMessage());
			fnfe.printStackTrace();
			throw new BuildException();
		}
		catch (IOException ioe)
		{
			log("I/O error\n" + ioe.getMessage());
			ioe.printStackTrace();
			throw new BuildException();
		}
		 
		int bytesRead = 0;
		Iterator fileSetIterator = this.filesetList.iterator();
		byte[] buffer = new byte[BUFFER_SIZE];


		int byteTransmitCount = 0;

		// Only uploads set usingFileSets; downloads and share-to-share copies use the streams
		// opened above.
		if (usingFileSets)
		{
		    while (fileSetIterator.hasNext())
		    {
		        FileSet currentSet = (FileSet) fileSetIterator.next();
				// The scanner yields paths relative to the fileset directory, so they are joined
				// with getDir() to open the local file.
				DirectoryScanner ds = currentSet.getDirectoryScanner(this.getProject());
		        String[] currentSetFilenames = ds.getIncludedFiles();

		        for (int i = 0; i < currentSetFilenames.length; i++)
		        {
		            System.out.println("Transferring: " +
							currentSet.getDir(this.getProject()).toString() + File.separator +
							currentSetFilenames[i]);
					try
		            {
			            byteTransmitCount = 0;
			            in = new FileInputStream(currentSet.getDir(this.getProject()).toString() +
								File.separator + currentSetFilenames[i]);

						// Resolved again for each file, since the appended name below changes
						// resolvedUrl each time.
						resolvedUrl = resolveURL(REMOTE_DEST_FILE);

						// A relative path such as "sub/b.txt" is appended as it stands, so
						// subdirectories of the fileset map to paths under the destination
						// directory.
						if (isDestDir)
							resolvedUrl += currentSetFilenames[i];

						System.out.println("To Destination: " + maskCredentials(resolvedUrl));
			            out = new SmbFileOutputStream(new SmbFile(resolvedUrl));

			            // read() returns -1 at end of stream, which ends the loop;
			            // byteTransmitCount restarts at zero for each file, so the error log
			            // reports bytes sent for the failing file only.
			            while ((bytesRead = in.read(buffer)) >  0)
			            {
			                out.write(buffer, 0, bytesRead);
			                byteTransmitCount += bytesRead;
			            }

			            out.close();
			            in.close();

		            }
		            catch (IOException ioe)
		            {
		                log("I/O error; bytes transmitted of " +
		                currentSetFilenames[i] + ": " + byteTransmitCount);
		                ioe.printStackTrace();
		                throw new BuildException(ioe.getMessage());
		            }

		        }
		    }
		}
		else
		{
		    try
		    {
		        // Uses the single in/out pair that the first phase opened for a download or
		        // share-to-share copy.
		        while ((bytesRead = in.read(buffer)) > 0)
		    	{
		    	    out.write(buffer, 0, bytesRead);
			        byteTransmitCount += bytesRead;
		      	}
		        in.close();
		        out.close();

	        }
	        catch (IOException ioe)
	        {
				log("I/O error; bytes transmitted = " + byteTransmitCount);
				log(ioe.getMessage());
				ioe.printStackTrace();
				throw new BuildException();
	        }

	    }
	}

	// Hides the user info part of an smb URL so passwords do not end up in the output
	private static String maskCredentials(String url)
	{
		if (url == null)
			return null;
		return url.replaceFirst("(smb://)[^@/]*@", "$1***@");
	}


	private String resolveURL(int remoteSourceOrDest) throws BuildException
	{
		if (remoteSourceOrDest == REMOTE_SRC_FILE)
		{
			if (srcUrl != null)
				return srcUrl;
			else if (srcUsername != null &&
					srcPassword != null &&
					srcDomain != null
					&& srcHost != null)
				return "smb://" + srcDomain + ";" + srcUsername + ":"
						+ srcPassword + "@" + srcHost + ":" + srcPort + "/"
							+ srcRemotePath;
			else if (srcUsername != null &&
					srcPassword != null &&
					srcHost != null)
				return "smb://"	+ srcUsername + ":"
						+ srcPassword + "@" + srcHost + ":" + srcPort + "/"
							+ srcRemotePath;

			else
				throw new BuildException(
						"Insufficient connection information supplied for source.");
		}
		else if (remoteSourceOrDest == REMOTE_DEST_FILE)
		{
			if (destUrl != null)
				return destUrl;
			else if (destUsername != null &&
					destPassword != null &&
					destDomain != null
					&& destHost != null)
				return "smb://" + destDomain + ";" + destUsername + ":"
						+ destPassword + "@" + destHost + ":" + destPort + "/"
							+ destRemotePath;
			else if (destUsername != null &&
					destPassword != null &&
					destHost != null)
				return "smb://"	+ destUsername + ":"
						+ destPassword + "@" + destHost + ":" + destPort + "/"
							+  destRemotePath;
			else
				throw new BuildException(
						"Insufficient connection information supplied for destination.");
		}
		else
		{
			throw new BuildException("Bad argument for resolveURL(int)");
		}

	}
    /**
     * Only the source setters call this; any "*" or "?" in the name is rejected, whether local or
     * remote.
     */
    private void checkWildcards(String filename) throws BuildException
    {
        if(filename.contains("*") || filename.contains("?"))
        {
            throw new BuildException("Wildcards not supported. To copy multiple local files"
                                     + "\n" + "at once, use FileSets. If you wish to copy multiple"
                                     + "\n" + "files on SMB shares, consider mounting the shares"
                                     + "\n" + "on the local filesystem.");
        }
    }

}
