package ricoh.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.tools.ant.BuildException;

import ricoh.TypesafeEnum;

/**
 * 2 property files are merged. If the same property value is set in
 * a property files, the most recently edited takes precidence.
 *
 * <br><br>
 *
 * file1, file2 and output are required fields.<br>
 * file1 = /my/file1.properties<br>
 * file2 = /my/file2.properties<br>
 * output = /my/output.properties<br>
 * preserveComments = both | file1 | file2 | none
 *
 */

public class PropertyMerge extends LoggingTask
{
    private File file1;
    private File file2;
    private File output;

    private PreserveCommentState commentState;
    private HashMap table;
    private PrintWriter writer;

    /**
     * The accepted values for preserveComments; the string names match the attribute values.
     */
    private static class PreserveCommentState extends TypesafeEnum
    {
        private PreserveCommentState( String name )
            {
                super( name );
            }

        public static final PreserveCommentState FILE1_COMMENTS = new PreserveCommentState( "file1" );
        public static final PreserveCommentState FILE2_COMMENTS = new PreserveCommentState( "file2" );
        public static final PreserveCommentState ALL_COMMENTS = new PreserveCommentState( "both" );
        public static final PreserveCommentState NO_COMMENTS = new PreserveCommentState( "none" );
    }

    /**
     * Tracks where the interleaved mode is within a comment-then-properties block. LEAVING_BLOCK
     * means a property has been written, so the next comment starts a new block.
     */
    private static class BlockReadState extends TypesafeEnum
    {
        private BlockReadState( String name )
            {
                super( name );
            }
        public static final BlockReadState BEFORE_BLOCK = new BlockReadState( "beforeBlock" );
        public static final BlockReadState IN_BLOCK = new BlockReadState( "inBlock" );
        public static final BlockReadState LEAVING_BLOCK = new BlockReadState( "leavingBlock" );
    }

    public void initialize()
    {
        table = new HashMap();
        // Defaults: comments are dropped and the task alerts at "info".
        commentState = PreserveCommentState.NO_COMMENTS;
        setAlertLevel( "info" );
        file1 = null;
        file2 = null;
        output = null;
    }

    /**
     * <description>
     * Sets the first file to merge
     *
     * @param filepath A string that is converted to a java.io.File
     *
     * @throws BuildException if filepath does not point to a file that exists.
     */

    public void setFile1( String filepath )
        throws BuildException
    {
        file1 = new File( filepath );
        if ( file1.exists() == false )
        {
            throw new BuildException( filepath + " not found" );
        }
    }

    /**
     * <description>
     * Sets the second file to merge
     *
     * @param filepath A string that is converted to a java.io.File
     *
     * @throws BuildException if filepath does not point to a file that exists.
     */
    public void setFile2( String filepath )
        throws BuildException
    {
        file2 = new File( filepath );
        if ( file2.exists() == false )
        {
            throw new BuildException( filepath + " not found" );
        }
    }

    /**
     * <description>
     * Sets the file to open for output.
     *
     * @param filepath A string that is converted to a java.io.File
     *
     * @throws BuildException if filepath does not point to a valid file.
     */
    public void setOutput( String filepath )
        throws BuildException
    {
        output = new File ( filepath );
        try
        {
            if ( ! output.exists() )
            {
                output.createNewFile( );
            }
            // The output file is truncated and opened as soon as the attribute is set, before
            // execute runs. The writer is closed when execute ends.
            writer = new PrintWriter( new BufferedWriter( new FileWriter( output, false ) ) );

        }
        catch ( IOException ioe )
        {
            String msg = "could not open output file " + filepath;
            ioe.printStackTrace();
            throw new BuildException( msg );
        }
        this.log(
            "outputfile set: " + output.getAbsolutePath(),
            Level.CONFIG.intValue()
            );
    }

    /**
     * <description>
     * Sets whether the comments of file1 or file2 should be preserved
     * or both or neither.
     *
     * @param target
     *          if "file2", comments and comment grouping will be taken
     *          only from file2.
     *          If "file1", comments and comment grouping will be taken
     *          only from file1.
     *          If "both", comments and comment grouping will be taken
     *          from both files.
     *          If target is "none", no comments will be preserved.
     *          In this case output will contain only properties and
     *          will not contain comments at all.
     */
    public void setPreserveComments( String target )
    {
        if ( target.equals( "file1" ) )
        {
            commentState = PreserveCommentState.FILE1_COMMENTS;
            // Ant sets attributes in the order they are written, so file1 may not be set yet. The
            // same applies to file2 in the next branch. Unknown values leave the current mode
            // unchanged.
            log( "Preserving comments from " + ( file1 == null ? "file1" : file1.getName() ) );
        }
        else if ( target.equals( "file2" ) )
        {
            commentState = PreserveCommentState.FILE2_COMMENTS;
            log( "Preserving comments from " + ( file2 == null ? "file2" : file2.getName() ) );
        }
        else if ( target.equals( "both" ) )
        {
            commentState = PreserveCommentState.ALL_COMMENTS;
            log( "Preserving comments from both files" );
        }
        else if ( target.equals( "none" ) )
        {
            commentState = PreserveCommentState.NO_COMMENTS;
            log( "Preserving no comments" );
        }
    }


    public void execute()
    throws BuildException
    {
        /*
         * longestPropLength keeps track of the longest property
         * so that when writing to output, the value/key= part of
         * the line can line up nice and neat.
         */

        int longestPropLength = 0;
        BufferedReader reader1 = null;
        BufferedReader reader2 = null;

        // All three attributes must be set. The setters already reject file1 and file2 paths that
        // do not exist.
        if ( file1 == null ||
             file2 == null ||
             output == null)
        {
            if ( writer != null )
            {
                writer.close();
            }
            throw new BuildException( "file1, file2, and output are required attributes " +
                                      "for task PropertyMerge." );
        }

        try
        {
            reader1 = new BufferedReader( new FileReader( file1 ) );
            reader2 = new BufferedReader( new FileReader( file2 ) );

            String currentLine = reader1.readLine();
            while( currentLine != null )
            {
                // Only lines starting with '#' in column 0 count as comments here, while the
                // second pass also treats indented '#' lines as comments.
                if ( !currentLine.startsWith( "#" ) )
                {
                    int equalsIdx = currentLine.indexOf( "=" );
                    if ( equalsIdx > 0 )
                    {
                        String currentKey = currentLine.substring(0, equalsIdx).trim();
                        // The longest key is measured only in file1. A longer key that appears
                        // only in file2 gets a negative padding size, which spacerString treats as
                        // zero padding.
                        if ( currentKey.length() > longestPropLength )
                        {
                            longestPropLength =  currentKey.length();
                        }
                        // Everything after the first '=' becomes the value, so "a=b=c" maps key
                        // "a" to "b=c". Lines with no '=' or with '=' in column 0 are ignored.
                        String currentValue = currentLine.substring(equalsIdx+1, currentLine.length()).trim();
                        table.put( currentKey, currentValue );
                    }
                }
                currentLine = reader1.readLine();
            }

            currentLine = reader2.readLine();
            while( currentLine != null )
            {
                if ( !currentLine.startsWith( "#" ) )
                {
                    int equalsIdx = currentLine.indexOf( "=" );
                    if ( equalsIdx > 0 )
                    {
                        String currentKey = currentLine.substring(0, equalsIdx).trim();
                        // A key already taken from file1 is overwritten only when file2's
                        // modification time is the same or newer, so on a tie file2 wins. Keys
                        // found only in file2 are always added.
                        if (
                            ( table.containsKey( currentKey ) &&
                              file2.lastModified() >= file1.lastModified() )
                            || ! table.containsKey( currentKey )
                            )
                        {
                            String currentValue = currentLine.substring(equalsIdx+1, currentLine.length()).trim();
                            table.put( currentKey, currentValue );
                        }
                    }
                }
                currentLine = reader2.readLine();
            }

            // The files are reopened so the second pass starts again from the beginning.
            reader1.close();
            reader2.close();
            reader1 = new BufferedReader( new FileReader( file1 ) );
            reader2 = new BufferedReader( new FileReader( file2 ) );
        }
        catch ( IOException ioe )
        {
            String msg = "I/O Error while reading during first pass.";
            ioe.printStackTrace();
            writer.close();
            throw new BuildException( msg );

        }
        try
        {
            // In this mode entries are written in HashMap iteration order, unaligned and with no
            // comments or blank lines.
            if ( commentState.equals( PreserveCommentState.NO_COMMENTS ) )
            {
                Set entries = table.entrySet();
                Iterator i = entries.iterator();
                while ( i.hasNext() )
                {
                    Map.Entry currentEntry = (Map.Entry)i.next();
                    writer.println( currentEntry.getKey() + " = " + currentEntry.getValue() );
                }
            }
            // Start Comment Preserving Outputting
            else if ( commentState.equals( PreserveCommentState.FILE1_COMMENTS ) )
            {
                String currentLine = reader1.readLine();
				// Starting with blankLine true when the first line is blank keeps a leading blank
				// line from being echoed. An empty file gives a null first line.
				boolean blankLine = currentLine != null && currentLine.trim().equals("");
                while( currentLine != null )
                {
                    // Grab comments verbatim
                    if ( currentLine.trim().startsWith( "#" ) )
                    {
						// Just Output then keep reading...
						blankLine = false;
                        writer.println( currentLine );
                    }
                    else if (
                        currentLine.trim().equals( "" ) &&
                        ! blankLine )
                    {
                        blankLine = true;
                        writer.println();
                    }
                    // Properly File all the properties
                    else if ( currentLine.contains( "=" ) )
                    {
						// Just Output then keep reading...
						blankLine = false;
                        String readKey = currentLine.substring(
                            0,
                            currentLine.indexOf( "=" ) ).trim();

                        // Keys are padded to the longest file1 key so the '=' signs line up. For
                        // example, with longest 10 and key "port", 6 spaces are inserted. A key
                        // repeated in this file is written only the first time it is met.
                        if ( table.get( readKey ) != null )
                        {
                            writer.println(
                                readKey +
                                spacerString( longestPropLength - readKey.length() ) +
                                " = " +
                                table.get( readKey ) );
                        }
                        // Removing the key leaves only properties absent from this file in the
                        // table, and these are appended at the end.
                        table.remove( readKey );
                    }
                    currentLine = reader1.readLine();
                }
                // Write any remaining properties not found in file1
                if ( table.size() != 0 )
                {
                    Set remainingKeys = table.keySet();
                    Iterator i = remainingKeys.iterator();
                    while ( i.hasNext() )
                    {
                        String readKey = (String)i.next();
                        writer.println(
                            readKey +
                            spacerString( longestPropLength - readKey.length() ) +
                            " = " +
                            table.get( readKey ) );
                    }
                }

            }
            else if ( commentState.equals( PreserveCommentState.FILE2_COMMENTS ) )
            {
                String currentLine = reader2.readLine();
				boolean blankLine = currentLine != null && currentLine.trim().equals("");
                while( currentLine != null )
                {
                    // Grab comments verbatim
                    if ( currentLine.trim().startsWith( "#" ) )
                    {
                        blankLine = false;
						writer.println( currentLine );
                    }
                    else if (
                        currentLine.trim().equals( "" ) &&
                        ! blankLine )
                    {
                        blankLine = true;
                        writer.println();
                    }
                    // Properly File all the properties
                    else if ( currentLine.contains( "=" ) )
                    {
                        blankLine = false;
                        String readKey = currentLine.substring(
                            0,
                            currentLine.indexOf( "=" ) ).trim();

                        if ( table.get( readKey ) != null )
                        {
                            writer.println(
                                readKey +
                                spacerString( longestPropLength - readKey.length() ) +
                                " = " +
                                table.get( readKey ) );
                        }
                        table.remove( readKey );
                    }
                    currentLine = reader2.readLine();
                }
                if ( table.size() != 0 )
                {
                    Set remainingKeys = table.keySet();
                    Iterator i = remainingKeys.iterator();
                    while ( i.hasNext() )
                    {
                        String readKey = (String)i.next();
                        writer.println(
                            readKey +
                            spacerString( longestPropLength - readKey.length() ) +
                            " = " +
                            table.get( readKey ) );
                    }
                }
            }
            else if ( commentState.equals( PreserveCommentState.ALL_COMMENTS ) )
            {
                BlockReadState blockState = BlockReadState.BEFORE_BLOCK;
                BufferedReader currentReader = reader1;
                String currentLine = currentReader.readLine();
                boolean blankLine = currentLine != null && currentLine.trim().equals( "" );
                // The loop ends only when both readers have been nulled at end of file.
                while( reader1 != null || reader2 != null )
                {
                    // An empty file gives a null line; the read below then moves on to the other file
                    if ( currentLine == null )
                    {
                    }
                    // Grab comments verbatim
                    else if ( currentLine.trim().startsWith( "#" ) )
                    {
                        blankLine = false;
                        if ( blockState == BlockReadState.BEFORE_BLOCK ||
                             blockState == BlockReadState.IN_BLOCK )
                        {
                            blockState = BlockReadState.IN_BLOCK;
                            writer.println( currentLine );
                        }
                        else if ( blockState == BlockReadState.LEAVING_BLOCK )
                        {
                            // Rewind to the comment and continue with the other file
                            currentReader.reset();
                            // Switching files means each file contributes one comment-and-property
                            // block at a time, so blocks from file1 and file2 alternate in the
                            // output. Once one reader is exhausted, the switch always goes to the
                            // one still open.
                            if ( currentReader == reader1 && reader2 != null )
                            {
                                currentReader = reader2;
                            }
                            else if ( reader1 != null )
                            {
                                currentReader = reader1;
                            }
                            blockState = BlockReadState.IN_BLOCK;
                        }
                    }
                    else if (
                        currentLine.trim().equals( "" ) &&
                        ! blankLine )
                    {
                        blankLine = true;
                        writer.println();
                    }
                    // Properly File all the properties
                    else if ( currentLine.contains( "=" ) )
                    {
                        blankLine = false;
                        blockState = BlockReadState.LEAVING_BLOCK;
                        String readKey = currentLine.substring(
                            0,
                            currentLine.indexOf( "=" ) ).trim();

                        // A key that appears in both files is written only the first time it is
                        // met. After that it has been removed from the table, so its second
                        // occurrence is skipped instead of printing a null value.
                        if ( table.get( readKey ) != null )
                        {
                            writer.println(
                                readKey +
                                spacerString( longestPropLength - readKey.length() ) +
                                " = " +
                                table.get( readKey ) );
                        }
                        table.remove( readKey );
                    }

                    // Marks the start of the next line before it is read, so a comment found right
                    // after a property can be reset back to and replayed from the other file. The
                    // 4096-character limit means a line longer than that invalidates the mark.
                    currentReader.mark( READ_BUFFER_MAX_SIZE );
                    currentLine = currentReader.readLine();
                    // When a file runs out, one blank line is written, and the state is set to
                    // IN_BLOCK so the other file's leading comments are written rather than
                    // treated as a block boundary.
                    if ( currentLine == null )
                    {
                        currentReader.close();
                        if ( currentReader == reader1 )
                        {
                            reader1 = null;
                            currentReader = reader2;
                            writer.println();
                            blockState = BlockReadState.IN_BLOCK;
                        }
                        else
                        {
                            reader2 = null;
                            currentReader = reader1;
                            writer.println();
                            blockState = BlockReadState.IN_BLOCK;
                        }
                        if ( currentReader != null )
                        {
                            currentLine = currentReader.readLine();
                        }
                    }
                }
                if ( table.size() != 0 )
                {
                    Set remainingKeys = table.keySet();
                    Iterator i = remainingKeys.iterator();
                    while ( i.hasNext() )
                    {
                        String readKey = (String)i.next();
                        writer.println(
                            readKey +
                            spacerString( longestPropLength - readKey.length() ) +
                            " = " +
                            table.get( readKey ) );
                    }
                }
            }
            // A reader that the chosen mode did not read to its end is still open.
            if ( reader1 != null )
            {
                reader1.close();
            }
            if ( reader2 != null )
            {
                reader2.close();
            }
        }
        catch ( IOException ioe )
        {
            String msg = "There was an error reading or writing.";
            ioe.printStackTrace();
            throw new BuildException( msg );
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * This is the read-ahead limit passed to mark; a line longer than this makes the later reset
     * fail.
     */
    public static final int READ_BUFFER_MAX_SIZE = 4096;

    /**
     * Returns size spaces. A size of zero or less gives an empty string.
     */
    private String spacerString( int size )
    {
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < size; i ++ )
        {
            buffer.append( " " );
        }
        return buffer.toString();
    }
}
