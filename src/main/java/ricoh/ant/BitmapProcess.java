package ricoh.ant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

import ricoh.util.image.BadImageFormatException;
import ricoh.util.image.Bitmap;
import ricoh.util.image.BitmapProcessor;

/**
 * An ant task designed to perform an action of the BitmapProcessor
 * upon bitmap images.  This task has the additional capability of
 * acting upon multiple input files to generate output files in a batch
 * process.  Example script structures that can be used for this task
 * include:
 * 
 * <pre><code>
 *   &lt;bitmapprocess action="someAction" input="file1.bmp" output="file2.bmp"/&gt;
 *   &lt;bitmapprocess action="someAction"&gt;
 *       &lt;fileset dir="${input_dir}" includes="**\*"/&gt;
 *   &lt;/bitmapprocess&gt;
 * </code></pre>
 * 
 * The fileset input batch process uses a standard postfix of ".modified"
 * for all output files, and resulting files will be in the source directories
 * of the input files.
 * 
 */

public class BitmapProcess extends Task {
	private String action;
	/**
	 * In batch mode both fields are overwritten for each file, so after execute they hold the last
	 * file processed.
	 */
	private File source, output;
	private BitmapProcessor proc;
	private boolean isSingleFile;
	private ArrayList filesets = null;

	/**
	 * Constructor 
	 * @see org.apache.tools.ant.Task
	 */
	public BitmapProcess() {
		// One processor is shared across all files; its action and output are set before each
		// call.
		this.proc = new BitmapProcessor();
	}

	/**
	 * Set the action to be performed by this task upon execution.
	 * @param theAction An action name accepted by BitmapProcessor.
	 */
	public void setAction(String theAction) {
		this.action = theAction;
		this.proc.setAction(action);
	}
	
	/**
	 * Set the path of the input file to be acted upon.
	 * @param input The input path of the Windows BMP file.
	 */
	public void setInput(String input) {
		// Whichever of setInput or addFileset runs last decides the mode, but validate rejects
		// having both.
		this.isSingleFile = true;
		this.source = new File(input);
		this.proc.setInput(this.source);
	}

	/**
	 * Set the output file to be generated upon execution.
	 * @param outputFilename The path and filename to generate
	 * 	as the BMP file generated from performing the action
	 */
	public void setOutput(String outputFilename) {
		this.output = new File(outputFilename);
		this.proc.setOutput(this.output);
	}
	
	/**
	 * Performs a check of whether a necessary attribute or
	 * group of attributes have been provided.
	 */
	private void validate() {
		boolean failedValidation = false;
		
		if ((this.source == null) 
				&& (this.filesets == null || this.filesets.size() == 0) ) {
			failedValidation = true;
			System.out.println("No source file(s) specified.");
		}
		
		if ((this.action == null) || (!BitmapProcessor.isValidAction(this.action)) ) {
			failedValidation = true;
			System.out.println("The attribute \"action\" was not specified "
					+ "or is not a valid action.");
		}
		
		if ((this.source != null) && (this.output == null)) {
			failedValidation = true;
			System.out.println("The attribute \"output\" was not specified.");
		}
		
		// filesets is non-null as soon as addFileset has run once, even if later empty.
		if ((this.source != null) && (this.filesets != null)) {
			failedValidation = true;
			System.out.println("Attributes \"input\" and \"filesets\" should"
					+ " not be both specified.");
		}
		
		if (failedValidation) {
			throw new BuildException("Missing or bad attributes detected; check build script syntax.");
		}
	}

	/**
	 * Adds the input filesets to this instance to be processed.
	 * @param fileset A FileSet which represents a set of files
	 * 	which should be used in a batch process.
	 */
	public void addFileset(FileSet fileset) {
		this.isSingleFile = false;
		if (this.filesets == null) {
			this.filesets = new ArrayList();
		}
	    this.filesets.add(fileset);
	}

	/**
	 * Selects the appropriate process of acting upon one or more BMP files.
	 */
	public void execute() {
		// Validation must run first; isSingleFile alone does not prove source or filesets were
		// given.
		validate();

		if (this.isSingleFile) {
			System.out.println("Processing " + this.source.getName() + "...");

			Bitmap theBitmap = new Bitmap();
			try {
				theBitmap.loadBitmap(this.source);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new BuildException("The source file " + this.source.getName() 
						+ " was not found.");
			} catch (BadImageFormatException e) {
				e.printStackTrace();
				throw new BuildException("The source file " + this.source.getName()
						+ " is not a valid bitmap file.");
			} catch (IOException e) {
				e.printStackTrace();
				throw new BuildException("There was an error in reading the source file " 
						+ this.source.getName());
			}
			
			proc.performAction(this.action, theBitmap);

			System.out.println("Saved output file as: " + this.output.getName());
			
		} else {
			for (int i = 0; i < this.filesets.size(); i++) {
				FileSet fs = (FileSet) filesets.get(i);
				DirectoryScanner ds = fs.getDirectoryScanner(this.getProject());
				String[] includedFiles = ds.getIncludedFiles();

				// One Bitmap object is reused and reloaded for each file.
				Bitmap currentBitmap = new Bitmap();
				for (int j = 0; j < includedFiles.length; j++) {
					// Output is written beside the input as name plus ".modified".
					this.source = new File(ds.getBasedir() + File.separator
							+ includedFiles[j]);
					this.output = new File(ds.getBasedir() + File.separator
							+ includedFiles[j] +".modified");
					// The processor's input is not reset here; the loaded bitmap is passed
					// directly to performAction.
					this.proc.setOutput(this.output);

					try {
						currentBitmap.loadBitmap(this.source);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						throw new BuildException("The source file " + this.source.getName() 
								+ " was not found.");
					} catch (BadImageFormatException e) {
						e.printStackTrace();
						throw new BuildException("The source file " + this.source.getName()
								+ " is not a valid bitmap file.");
					} catch (IOException e) {
						e.printStackTrace();
						throw new BuildException("There was an error in reading the source file " 
								+ this.source.getName());
					}

					System.out.println("Processing " + this.source.getName() + "...");
					
					proc.performAction(this.action, currentBitmap);

					System.out.println("Saved output file as: " + this.output.getName());
					
				}
			}
		}
	}
}
