/*
 * Runs one firmware upgrade session with a reader over a connected socket, on its own thread. The
 * session sends HELLO and IDENTIFY, parses the identity reply into reader info, checks the
 * reader's IP and MAC against the service's lists, and asks the service's discriminator which
 * firmware files apply. Each file, or each entry of a .zip or .aru archive, is read as text lines
 * and classified into a firmware item by its name. The items are then streamed line by line, each
 * line waiting for an ACK reply ended by a zero byte. Progress, success, failure and completion
 * are reported back to the owning service, which also supplies the filter lists and debug flags.
 */
package com.pribezo.readermanager.upgrader;

import com.pribezo.enterpriseRFID.util.Converters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One instance serves one socket, and run is its whole lifetime; the fields are reset or nulled as
 * the session ends.
 */
class ReaderUpgradeEngine extends Thread
{
/******************************************************************************
 *  CONSTANTS
 *****************************************************************************/

    private static final int NONE           =0;
    private static final int RABBIT         =1;
    private static final int MICRO_915      =2;
    private static final int DSP_915        =3;
    private static final int DSP_2450       =4;
    private static final int PIC            =5;

    /**
     * Largest reply, including its zero terminator, that receiveData can collect.
     */
    private static final int INPUT_BUFFER_SIZE = 256;
    /**
     * Wait limit for an ordinary reply; receiveData compares elapsed wall-clock milliseconds
     * against CURRENT_TIMEOUT.
     */
    private static final int TIMEOUT_NORMAL = 1000*10; // 10 seconds
    /**
     * Longer wait used only for the ACK to a FLASH command, which transferFirmwareItem switches in
     * and then back to normal.
     */
    private static final int TIMEOUT_INITIAL = 1000*25; // 25 seconds
    /**
     * Per-instance timeout that receiveData reads; it holds TIMEOUT_INITIAL only while the FLASH
     * ACK is awaited.
     */
    private int CURRENT_TIMEOUT = TIMEOUT_NORMAL;
    /**
     * Line ending sent after every command and firmware line.
     */
    private static final String EOL = "\r\n";


/******************************************************************************
 *  MEMBER VARIABLES
 *****************************************************************************/

    private Socket socket;
    /**
     * Reader's IP text, set in run; used as the key in every service callback and by toString and
     * toHash.
     */
    private String socketAddress;
    private InputStream inputStream;
    private OutputStream outputStream;

    private ReaderUpgradeService rus;
    /**
     * Identity of the connected reader, filled by identifyFails and then read by the filter, file
     * lookup and transfer steps.
     */
    private ReaderUpgradeInfo rui;

    /**
     * Progress counters for the item being sent; transferFirmwareItem sets maxLines to the item's
     * line count, and both are reset to zero between items.
     */
    private int currentLine = 0;
    private int maxLines = 0;

    private String  DEFAULT_UNKNOWN_READER_MODEL = "????";
    /**
     * Model string returned by determineReaderModel when the codes don't map to a known model.
     */
    private String  unknownReaderModel = DEFAULT_UNKNOWN_READER_MODEL;

    /**
     * When true, every write and read is echoed to standard output as ASCII.
     */
    private boolean isDebugComm = false;
    public boolean isDebug;
    public boolean isTest;

/******************************************************************************
 *  CONSTRUCTORS
 *****************************************************************************/

    /**
     * Creates an engine for the given reader connection.
     */
    public ReaderUpgradeEngine(Socket socket, ReaderUpgradeService rus)
    {
        // The debug and test flags are copied once here, so later changes on the service don't
        // reach this engine.
        this.socket = socket;
        this.rus = rus;
        isTest = rus.isTest;
        isDebug = rus.isDebug;
    }


/******************************************************************************
 *  METHODS
 *****************************************************************************/

    protected int getUpgradeProgress()
    {
        // Returns -1 while no item is being sent, because maxLines is zero; otherwise the
        // percentage of lines acknowledged, truncated. For example, 50 of 200 lines gives 25.
        int result = -1;
        if ( maxLines > 0 )
        {
            result = (int)(100.0 * (double)currentLine / (double)maxLines );
        }
        return result;
    }

    /**
     * Sets the readerModel to be assigned when the reader model is unknown.
     * Defaults to DEFAULT_UNKNOWN_READER_MODEL.
     */
    public void setUnknownReaderModel( String unknownReaderModel )
    {
        // A null or empty argument falls back to the default, so determineReaderModel never
        // returns an empty unknown marker.
        if ( unknownReaderModel == null || unknownReaderModel.equals("") )
        {
            unknownReaderModel = DEFAULT_UNKNOWN_READER_MODEL;
        }
        this.unknownReaderModel = unknownReaderModel;
    }


    public void run()
    {
        // Taken before the streams are opened, so the address is set for the completion callbacks
        // even when setup throws.
        socketAddress = socket.getInetAddress().getHostAddress();

        if ( isDebug ) System.out.println("RUS: Reader Connected from " + socketAddress);

        // Clears progress so getUpgradeProgress reports -1 until a transfer starts.
        currentLine = 0;
        maxLines = 0;

        // attempt to get streams
        try
        {
            inputStream  = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // The service is told of the contact before any protocol exchange takes place.
            rus.readerUpgradeContact( socketAddress );

            handleUpgradeSteps();

            // Reached only if handleUpgradeSteps returns normally; that method catches its own
            // protocol exceptions, so this path is the usual one.
            socket.close();
            socket = null;

            if ( isDebug ) System.out.println("RUS: Reader Closed");
        }
        catch (Exception e)
        {
            // Any failure while opening streams or closing the socket lands here; the socket is
            // closed quietly and the session still ends through the callbacks below.
            if ( socket != null )
            {
                // Close the socket just to be sure it gets closed
                try { socket.close(); }
                catch ( Exception e1 ) {}
                socket = null;
            }
        }


        // Notify the listener
        rus.readerUpgradeComplete( socketAddress );

        // Get rid of the engine object...
        rus.purgeUpgradeEngine( socketAddress );

        // Good bye...
        socketAddress = null;
        // The engine drops its streams, the service and the reader info so that no session state
        // remains after purging. socketAddress is cleared only after the service has been told.
        inputStream = null;
        outputStream = null;
        rus = null;
        rui = null;

    }


    private void handleUpgradeSteps()
    {
        // Set only when every firmware item was sent and acknowledged; it gates the
        // factory-settings step after the exchange.
        boolean needsPostProcessing = false;

        // Say Hello
        try
        {
            // The checks run in this order because each one needs the step before it: IDENTIFY
            // fills rui, and the filter and the file lookup both read it. The first check that
            // fails cancels the upgrade, but BYE is still sent below.
            if ( helloFails() )
            {
                rus.readerUpgradeCancelled( socketAddress, "Reader didn't respond to HELLO." );
            }

            // Identify to get Reader Info
            else if ( identifyFails() )
            {
                rus.readerUpgradeCancelled( socketAddress, "Reader didn't respond to INDENTIFY." );
            }

            // Ensure reader passes the MAC & IP Filters
            else if ( failsIPMACFilter() )
            {
                rus.readerUpgradeCancelled( socketAddress, "Reader didn't pass MAC/IP filter.");
            }

            // Get the firmware files for this reader model
            else
            {
                // An empty or null list, including the case where the service has no
                // discriminator, cancels the upgrade instead of sending anything.
                File[] fileList = getFilesFromDiscriminator( rui );
                if ( fileList == null || fileList.length < 1 )
                {
                    rus.readerUpgradeCancelled( socketAddress, "No files to load for this reader." );
                }

                // Deliver the goods
                else if ( transferAllFirmware( rui, fileList) )
                {
                    needsPostProcessing = true;
                }
                else
                {
                    // The failing item has already been reported to the service inside
                    // transferAllFirmware; this only logs. BYE is still sent.
                    System.err.println("RUS.handleUpgradeSteps: Error transfering files.");
                }

            } // End of IP/MAC Filters

            // End the session
            sendData( "BYE" );


        }
        catch ( Exception ex )
        {
            // A protocol exception, such as a timeout or a write error, skips BYE and
            // post-processing; run then closes the socket.
            if ( isDebug )
            {
                System.err.println("RUS.handleUpgradeSteps: Caught exception: " + ex.getMessage() );
                ex.printStackTrace();
            }
            return;
        }


        // post processing for Factory Settings

        if ( needsPostProcessing )
        {
            // Reports the finishing phase by the reader's own address, which is taken from rui
            // rather than from socketAddress.
            rus.readerUpgradeFinishing( rui.getAddress() );

            if ( ! handleFactorySettings() )
            {
                rus.readerUpgradeFail( rui, "Reboot and FactorySettings" );
            }
        }
    }


    /**
     * Handles the "HELLO" command with the reader.
     * Throws exceptions if there are errors receiving data from the reader.
     */
    private boolean helloFails() throws Exception
    {
        // Returns false (not failed) only when the first reply trims to ACK; a timeout or I/O
        // error propagates as an exception instead of returning true.
        sendData( "HELLO" );
        if ( acknowledged() )
        {
            if ( isDebug )
            {
                System.out.println("RUS.handleUpgradeSteps: Reader responded to HELLO with ACK.");
            }
            return false;
        }
        else
        {
            if ( isDebug )
            {
                System.out.println("RUS.handleUpgradeSteps: Reader responded to HELLO with ACK.");
            }
            return true;
        }
    }


    /**
     * Handles the "IDENTIFY" command with the reader.
     * Throws exceptions if there are errors receiving data from the reader.
     */
    private boolean identifyFails() throws Exception
    {
        // The identity reply must arrive right after the command; a null result from parsing means
        // either the reply was malformed or reading failed.
        sendData( "IDENTIFY" );
        rui = readAndParseIdentity();
        if ( rui != null )
        {
            if ( isDebug )
            {
                System.out.println("RUS.handleUpgradeSteps: Reader responded to IDENTIFY with:\n" + rui.toString());
            }
            return false;
        }
        else
        {
            if ( isDebug )
            {
                System.err.println("RUS.handleUpgradeSteps: Reader didn't send valid identity.");
            }
            return true;
        }
    }


    /**
     * Returns true to reject. Each list acts as a deny list when its blocking flag is set and as
     * an allow list otherwise, so an empty allow list rejects every reader. The IP test runs
     * first, and a reader must pass both the IP test and the MAC test.
     */
    private boolean failsIPMACFilter()
    {
        // Test for being in the IpAddressList
        if ( rus.isBlockingIP )
        {
            if ( rus.ipAddressList.contains( rui.getAddress() ) )
            {
                if ( isDebug ) System.out.println("RUS.passesMACIPFilter: Reader is in IP blocking list.");
                return true;
            }
        }
        else
        {
            if ( ! rus.ipAddressList.contains( rui.getAddress() ) )
            {
                if ( isDebug ) System.out.println("RUS.passesMACIPFilter: Reader isn't in IP allow list.");
                return true;
            }
        }

        // Test for being in the MacAddressList
        if ( rus.isBlockingMAC )
        {
            if ( rus.macAddressList.contains( rui.getMacAddress() ) )
            {
                if ( isDebug ) System.out.println("RUS.passesMACIPFilter: Reader is in MAC blocking list.");
                return true;
            }
        }
        else
        {
            if ( ! rus.macAddressList.contains( rui.getMacAddress() ) )
            {
                if ( isDebug ) System.out.println("RUS.passesMACIPFilter: Reader isn't in MAC allow list.");
                return true;
            }
        }

        return false;
    }


    /**
     * Transfers all the firmware in fileList to the given reader.
     * handles Zip/Aru files
     */
    private boolean transferAllFirmware( ReaderUpgradeInfo rui, File[] fileList )
    {
        // Build the list of firmware items
        // Make sure we can read all the files and can handle the zips...
        Vector firmwareItems = new Vector();
        // Keeps the item currently being sent so that the catch below can report which file
        // failed.
        ReaderFirmwareItem firmwareItem = null;

        // Every file is loaded and classified before anything is sent, so a zip that cannot be
        // opened or read halts the upgrade before any flashing starts.
        for ( int i=0; i<fileList.length; i++ )
        {
            File file = fileList[i];
            String filename = file.getName();
            // Archives are recognised by extension, ignoring case; each entry becomes its own
            // item, classified by the entry's name.
            if ( filename.toLowerCase().endsWith(".zip") || filename.toLowerCase().endsWith(".aru"))
            {
                // Load the zip as a number of firmware items...
                ZipFile zipFile;
                Enumeration entries = null;
                try
                {
                    zipFile = new ZipFile( file );
                    entries = zipFile.entries();
                    // Routes an archive without entries into the same halt message as one that
                    // can't be opened.
                    if ( entries == null ) throw new Exception();
                }
                catch (Exception e)
                {
                    System.err.println("The was a problem loading the zip file: \"" + filename +
                            "\". Upgrades for this reader are halted.\n" + e.getMessage());
                    return false;
                }

                while (entries.hasMoreElements())
                {
                    try
                    {
                        ZipEntry entry = (ZipEntry)entries.nextElement();
                        InputStream inputStream = zipFile.getInputStream( entry );
                        firmwareItem = loadData( inputStream, entry.getName(), entry.getSize() );
                        inputStream.close();
                        // Entries that loadData can't read or classify come back null and are
                        // dropped without halting.
                        if ( firmwareItem != null ) firmwareItems.add( firmwareItem );
                    }
                    catch ( IOException e)
                    {
                        System.err.println("The was a problem loading the zip file: \"" + filename +
                                "\". Upgrades for this reader are halted.\n" + e.getMessage());
                        return false;
                    }
                }
            }
            else // Load the file as a normal firmware item
            {
                try
                {
                    FileInputStream inputStream = new FileInputStream( file );
                    firmwareItem = loadData( inputStream, filename, file.length() );
                    inputStream.close();
                    // An unclassifiable plain file is likewise dropped. When no file yields an
                    // item, the send loop below does nothing and true is returned.
                    if ( firmwareItem != null ) firmwareItems.add( firmwareItem );
                }
                catch ( FileNotFoundException e)
                {
                    System.err.println("The was a problem finding the firmware file: \"" + filename +
                            "\". Upgrades for this reader are halted.\n" + e.getMessage());
                    return false;
                }
                catch ( IOException ioe )
                {
                    System.err.println("The was a opening or closing the firmware file: \"" + filename +
                            "\". Upgrades for this reader are halted.\n" + ioe.getMessage());
                }
            }

        } // for the list of files

        // Time to start sending out the firmware files!
        try
        {
            // Items are sent in the order of fileList, with archive entries in the archive's
            // enumeration order. Each item is bracketed by begin and success callbacks.
            Iterator iter = firmwareItems.iterator();
            while ( iter.hasNext() )
            {
                firmwareItem = (ReaderFirmwareItem) iter.next();
                rus.readerUpgradeBegin( rui, firmwareItem.getFileName() );
                transferFirmwareItem( firmwareItem );
                rus.readerUpgradeSuccess( rui, firmwareItem.getFileName() );
                // Resets progress between items so that getUpgradeProgress shows -1 until the next
                // item sets maxLines.
                currentLine = 0;
                maxLines = 0;
            }
        }
        catch (Exception e)
        {
            // The first exception stops the remaining items; only the item in progress is reported
            // as failed.
            if ( firmwareItem != null )
            {
                rus.readerUpgradeFail( rui, firmwareItem.getFileName() );
            }
            System.err.println("RUS.transferAllFirmware(): Upgrades for reader " + rui.getAddress() + " are halted." );
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Attempts to send each line of data to the reader.
     */
    private void transferFirmwareItem( ReaderFirmwareItem rfi ) throws Exception
    {
        // A null item is a no-op, whereas an item of type NONE or with no lines throws.
        if ( rfi == null )
        {
            return;
        }
        String[] fileData = rfi.getFileData();
        if ( rfi.getFileType() == NONE ||
             fileData == null || fileData.length <= 0 )
        {
            throw new Exception("The firmware file \"" + rfi.getFileName() +
                    "\" appears to be invalid.");
        }

        // Start by declaring our intent to load that type of file
        sendData( rfi.getCommandInitial() );
        // Switched after the command is written but before reading, so only the wait for this ACK
        // gets 25 seconds; a rejection throws and leaves the timeout at 25 seconds for the next
        // item's FLASH command, which sets it again anyway.
        CURRENT_TIMEOUT = TIMEOUT_INITIAL;
        if ( ! acknowledged() )
        {
            throw new Exception("The reader rejected an attempt to load firmware file \"" +
                    rfi.getFileName() + "\"");
        }
        CURRENT_TIMEOUT = TIMEOUT_NORMAL;



        // Transfer the data line at a time
        String prefix = rfi.getCommandPrefix();
        // currentLine doubles as the loop index and the progress counter, so the percentage
        // reflects acknowledged lines.
        maxLines = fileData.length;
        currentLine = 0;
        while ( currentLine<maxLines )
        {
            // Retry loop: errorCount set to -1 marks success and exits; each failure, including a
            // missing ACK, a timeout or a write error, resends the same line. The third failure on
            // one line throws, so for example two timeouts followed by an ACK still succeed.
            int errorCount = 0;
            do
            {
                try
                {

                    // Writes prefix, line and CRLF as three separate writes; the prefix is joined
                    // to the data with no separator of its own.
                    sendData( prefix, fileData[currentLine] );
                    if ( ! acknowledged() )
                    {
                        throw new Exception("Line #" + currentLine + " was not acknowledged. (" +
                                fileData[currentLine] + ")");
                    }
                    // Success
                    errorCount = -1;
                }
                catch (Exception e)
                {
                    errorCount++;
                    if ( errorCount == 3 )
                    {
                        throw new Exception("Unable to transfer a firmware file, \"" +
                                rfi.getFileName() + "\" after 3 attempts.\n" + e.getMessage());
                    }
                }

            } while ( errorCount >= 0 );


            currentLine++;
        }

        // End by declaring the last line of the file
        sendData( "DONE" );
        // The DONE command must also be acknowledged; it uses the normal timeout.
        if ( ! acknowledged() )
        {
            throw new Exception("The reader didn't acknowledge the DONE message for firmware file: \"" +
                    rfi.getFileName() + "\"");
        }
    }


    /**
     * Handles anything special after a new firmware file.
     *
     * @return  true if okay, false if anything failed
     */
    private boolean handleFactorySettings()
    {
        // Not implemented yet.
        return true;
    }


    /**
      * This method extracts the identification data from the streams
      * and attempts to parse it.
      *
      * @return  an ReaderUpgradeInfo object with all the info about this
      *         reader that can be gleaned from the IDENTIFY data.
      * @return  null if something goes wrong.
      *
      */
    private ReaderUpgradeInfo readAndParseIdentity()
    {
        // A fresh object is built and returned only on a full parse; any failure returns null,
        // which identifyFails treats as a failed IDENTIFY.
        ReaderUpgradeInfo rui = new ReaderUpgradeInfo();
        rui.setAddress( socket.getInetAddress().getHostAddress() );

        try
        {
            // Throws on timeout or I/O failure, which the catch below turns into null.
            byte[] identityBytes = receiveData();
            String identityString = new String( identityBytes );

            // Trim the identity string and break it into components
            identityString = identityString.trim();
            // Fields are separated by a comma followed by a space. At least five are required:
            // MAC, TYPE and three versions. Any extra fields are ignored.
            String[] identityBits = identityString.split( ", " );
            if ( identityBits == null || identityBits.length < 5 )
            {
                throw new Exception("Couldn't decode: \"" + identityString + "\"");
            }

            // Begin dissecting it as MAC,Type,Ver,Ver,Ver
            String macString = identityBits[0];
            if ( ! macString.startsWith("MAC:") )
            {
                throw new Exception("Couldn't decode MAC Address: \"" + macString + "\"");
            }
            // Stores everything after the MAC: tag unchanged.
            rui.setMacAddress( macString.substring(4) );

            String typeString = identityBits[1];
            if ( ! typeString.startsWith("TYPE:") )
            {
                throw new Exception("Couldn't decode ReaderType \"" + typeString + "\"");
            }
            typeString = typeString.substring(5);
            // TYPE must hold at least three dot-separated integers: reader, locality and radio
            // codes. For example, TYPE:3.1.2 gives reader 3, locality 1 and radio 2.
            String[] typeBits = typeString.split( "\\." );
            if ( typeBits == null || typeBits.length < 3 )
            {
                throw new Exception("Couldn't decode ReaderType \"" + typeString + "\"");
            }
            try
            {
                // A non-numeric part throws NumberFormatException, which is rethrown as a decode
                // error.
                int readerCode = new Integer( typeBits[0] );
                int localityCode = new Integer( typeBits[1] );
                int radioCode = new Integer( typeBits[2] );
                rui.setModel( determineReaderModel( readerCode, localityCode, radioCode ) );

                if ( isDebug )
                {
                    System.out.println( "Identity: readerCode=" + readerCode +
                            ", localityCode=" + localityCode +
                            ", radioCode=" + radioCode +
                            ", Model = " + rui.getModel() );
                }
            }
            catch ( NumberFormatException ex1 )
            {
                throw new Exception("Couldn't decode ReaderType \"" + typeString + "\"");
            }

            // The remain bits are /VER:([0-9\.]+)/
            for ( int i=1; i<=3; i++ )
            {
                String versionString = identityBits[ i + 1 ];
                if ( ! versionString.startsWith("VER") )
                {
                    throw new Exception("Couldn't decode Version #" + i +
                            ": \"" + versionString + "\"");
                }
                // Drops the first five characters, the VER tag and one separator character after
                // it; a field such as VER:1.2 stores 1.2.
                rui.setApplicationVersion(i, versionString.substring(5));
            }
        }
        catch ( Exception ex )
        {
            if ( isDebug )
            {
                System.err.println("\nRUS.readAndParseIdentity(): Error receiving identify data. " + ex.getMessage());
            }
            return null;
        }

        return rui;
    }


    private String determineReaderModel( int readerCode, int localityCode, int radioCode )
    {
        // Only the low four bits of each code are used, so 0x13 acts as 3. The locality code is
        // masked but doesn't affect the model.
        readerCode &= 0xf;
        localityCode &= 0xf;
        radioCode &= 0xf;

        String readerModel = "";

        // The radio code picks the leading digit, and the reader code then appends a three-digit
        // suffix. For example, radio 2 and reader 3 give "9" + "780" = "9780". Any radio or reader
        // code outside the mapped cases yields unknownReaderModel.
        switch ( radioCode)
        {
            case 0x1:
            case 0x5:
                readerModel = "8";
                break;
            case 0x2:
                readerModel = "9";
                break;
            case 0x3:
                readerModel = "7";
                break;
            case 0x4:
                readerModel = "2";
                break;
            default:
                return unknownReaderModel;
        }

        switch ( readerCode )
        {
            case 0x1:
                return unknownReaderModel;
            case 0x2:
                return unknownReaderModel;
            case 0x3:
                readerModel += "780";
                break;
            case 0x4:
                readerModel += "640";
                break;
            default:
                return unknownReaderModel;
        }


        return readerModel;
    }


    private File[] getFilesFromDiscriminator( ReaderUpgradeInfo rui )
    {
        // With no discriminator configured, this returns null and the caller cancels the upgrade.
        UpgradeDiscriminator upgradeDiscriminator = rus.getDiscriminator();
        if ( upgradeDiscriminator == null )
        {
            return null;
        }
        return upgradeDiscriminator.getFirmwareFiles( rui );
    }



    /**
     * Reads the file and stores the data with the FirmwareFile object.
     *
     * @return a ReaderFirmwareItem with the parameters set or null for failure
     */
    private ReaderFirmwareItem loadData( InputStream inputStream, String fileName, long fileSize )
    {
        // Reads the whole stream as lines in the platform's default charset before classifying it,
        // so even a file that is later rejected gets fully read. The stream is closed by the
        // caller.
        InputStreamReader reader = new InputStreamReader( inputStream );
        BufferedReader bufferedReader = new BufferedReader( reader );

        String textLine = null;
        Vector fileLines = new Vector();
        try
        {
            do
            {
                textLine = bufferedReader.readLine();
                if ( textLine != null )
                {
                    fileLines.addElement( textLine );
                }
            }
            while ( textLine != null );
        }
        catch ( IOException ex)
        {
            System.err.println("The was a problem loading the firmware file: \"" + fileName +
                    "\". This file will be skipped.\n" + ex.getMessage());
            return null;
        }

        String[] textLines = new String[fileLines.size()];
        fileLines.copyInto( textLines );

        // Determine some things before processing...

        // Note that the reg exp ensures there will be only 4 subcaptures in m.
        String regExp = ".*[aA][lL][rR]-?([x0-9]{4})(-?[A-Z])?_([a-zA-z])(b?)_.*$";
        Pattern p = Pattern.compile( regExp );
        Matcher m = p.matcher(fileName);

        int fileType = NONE;
        String fileDescription = "";
        String commandInitial = "";
        String commandPrefix = "";
        String targettedReader = "";

        // Reader's Standard Naming strategy:
        /* ALR-xxxx[-u]/[rdm]/[b].HEX or .BNM
         *   xxxx is the model number of a  device
         *   u is the country of intent
         *   r/d/m means Application/DSP/Micro
         *   b signifies bootloader...
         */
        if ( m.matches() )
        {
            String modelNumber = m.group(1);
            String firmwareComponent = m.group(3);
            // Group 4 always takes part in a match, being either "b" or empty, so it is never null
            // here.
            boolean isBootloader = m.group(4).equals("b");

            // Only PIC files may carry the bootloader flag; any other component marked b is
            // skipped.
            if ( isBootloader && !firmwareComponent.equals("P") )
            {
                System.err.println("The firmware file:\n" +
                        fileName +"\n"+
                        "is a bootloader file, which cannot be handled with this wizard.\n" +
                        "This file will be skipped.");
                return null;
            }

            // Find the targeted reader's model.
            if ( firmwareComponent.equals("R") )
            {
                fileType = RABBIT;
                fileDescription = "ALR-" + modelNumber + " Enterprise Firmware";
                commandInitial = "FLASH CORE";
                commandPrefix = "CORE";
                // Uses the matched model together with fixed patterns; for model 9780 the result
                // is (9780)|(x780)|(x64x).
                targettedReader = "(" + m.group(1) + ")|(x780)|(x64x)";
            }
            if ( firmwareComponent.equals("D") )
            {
                // For model 9750, an upper-case D is rewritten to lower-case so that the 915 DSP
                // branch below handles it instead of this one.
                if ( modelNumber.equals("9750") )
                {
                    // 9750 DSP files are handled as "d" files below
                    firmwareComponent = "d";
                }
                else
                {
                    fileType = DSP_915;

                    fileDescription = "ALR-" + modelNumber + " DSP Firmware";
                    commandInitial = "FLASH BPT_DSP";
                    commandPrefix = "BPT_DSP:";
                    targettedReader = m.group(1);
                }

            }

            if ( firmwareComponent.equals("P") )
            {
                fileType = PIC;

                fileDescription = "ALR-" + modelNumber + " PIC Reader Firmware";
                commandInitial = "FLASH PIC";
                commandPrefix = "PIC:";
                if ( isBootloader )
                {
                    fileDescription = "ALR-" + modelNumber + " PIC Bootloader Firmware";
                }
                targettedReader = "(x93x)|(964x)";
            }

            // The micro component is accepted in either case, unlike R, D, P and d, which are
            // case-sensitive.
            if ( firmwareComponent.equalsIgnoreCase("m") )
            {
                fileType = MICRO_915;
                fileDescription = "ALR-" + modelNumber + " Micro Firmware";
                commandInitial = "FLASH 915_Micro";
                commandPrefix = "915_Micro";
                targettedReader = m.group(1);
            }
            if ( firmwareComponent.equals("d") )
            {
                fileType = DSP_915;

                fileDescription = "ALR-" + modelNumber + " DSP Firmware";
                commandInitial = "FLASH 915_DSP";
                commandPrefix = "915_DSP:";
                targettedReader = m.group(1);

            }

        } // end if m.matches

        // Not an ALR device, determine what we have by the extension
        if ( fileType == NONE )
        {
            // Case matters here: .HEX marks core firmware, while lower-case .hex marks 915 micro
            // firmware. A mixed-case .Hex falls through to NONE.
            if ( fileName.endsWith(".HEX") )
            {
                fileType = RABBIT;
                fileDescription = "Enterprise Firmware";
                commandInitial = "FLASH CORE";
                commandPrefix = "CORE";
                targettedReader = "xxxx";
            }

            if ( fileName.endsWith(".hex") )
            {
                fileType = MICRO_915;
                fileDescription = "Micro Firmware";
                commandInitial = "FLASH 915_Micro";
                commandPrefix = "915_Micro";
                // 2750 and 9750
                targettedReader = "(9750)|(2750)";
            }

            // .BNM and .M00 are compared in upper case, so any case of these extensions is
            // accepted.
            if ( fileName.toUpperCase().endsWith(".BNM") )
            {
                fileType = DSP_915;
                fileDescription = "DSP Firmware";
                commandInitial = "FLASH 915_DSP";
                commandPrefix = "915_DSP:";
                targettedReader = "(9750)|(2750)";
            }

            if ( fileName.toUpperCase().endsWith(".M00") )
            {
                fileType = DSP_2450;
                fileDescription = "DSP Firmware";
                commandInitial = "FLASH BPT_DSP";
                commandPrefix = "BPT_DSP:";
                targettedReader = "(x780)|(2x50)";
            }
        }

        // Unclassified files return null, and the caller drops them without halting.
        if ( fileType == NONE )
        {
            return null;
        }

        // Create the object
        ReaderFirmwareItem rfi = new ReaderFirmwareItem();
        rfi.setFileName( fileName );
        rfi.setFileSize( fileSize );
        rfi.setFileType( fileType );
        rfi.setFileData( textLines );
        rfi.setFileDescription( fileDescription );
        rfi.setCommandInitial( commandInitial );
        rfi.setCommandPrefix( commandPrefix );
        rfi.setTargettedReader( targettedReader );

        return rfi;
    }


    /**
     * Determines if we received an "ACK" from the reader.
     * Leading & closing whitespace is ignored.
     */
    private boolean acknowledged() throws Exception
    {
        // A timeout or read error propagates as an exception instead of returning false; an empty
        // reply before the zero byte returns false.
        byte[] bytes = receiveData();
        if ( bytes == null || bytes.length == 0 )
        {
            return false;
        }
        String response = new String( bytes );
        // trim removes surrounding whitespace, including a CR/LF sent before the terminator.
        return ( response.trim().equals("ACK") );
    }


    /**
      * This method sends the given byte array to the client.
      */
    private void sendData(byte[] data) throws Exception
    {
        // Empty or null data is silently skipped, without any write.
        if (data == null || data.length == 0) return;

        if ( isDebugComm )
        {
            System.out.println("");
            System.out.println("RUS Write= " + Converters.toAsciiString(data));
        }

        try
        {
            // Flushed after every write, so each piece leaves immediately.
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException ioe) {
            if ( isDebug )
            {
                System.err.println("RUS: Unable to send data. " + ioe.getMessage() );
                ioe.printStackTrace();
            }
            throw new Exception("ReaderUpgradeService unable to send data. " + ioe.getMessage());
        }
    }


    /**
      * This method sends the given String to the client.
      */
    private void sendData(String dataString) throws Exception
    {
        // Null or empty commands are skipped entirely, without the CRLF being sent either.
        if (dataString == null || dataString.equals("")) return;

        // append an EOL to the end
        sendData(dataString.getBytes());
        // The line ending goes out as a second write rather than joined to the command.
        sendData(EOL.getBytes());
    }


    /**
      * This method sends the given string dataString to the client.
      */
    private void sendData( String prefix, String dataString ) throws Exception
    {
        // Sends nothing if either part is null, or if both are empty. A non-empty prefix with an
        // empty line still goes out as prefix plus CRLF.
        if ( prefix == null || dataString == null || (prefix.equals("")&&dataString.equals("")) )
        {
            return;
        }

        // append an EOL to the end
        sendData(prefix.getBytes());
        sendData(dataString.getBytes());
        sendData(EOL.getBytes());
    }


    /**
      * This method reads the response from the inputStream until a null
      * byte arrives and returns the bytes before it.
      * Throws an exception if nothing complete arrives within CURRENT_TIMEOUT.
      */
    private byte[] receiveData() throws Exception
    {

    // pause
    try { Thread.sleep(10); } catch (InterruptedException ie) { }

        // The timeout is measured from here, across all the polling below, not per read.
        long startTime =  System.currentTimeMillis();

        byte[] inputBuffer = new byte[INPUT_BUFFER_SIZE];
        boolean done = false;
        int readLength = 0;
        int bufferPos = 0;
        int nullPos = 0;

        // Busy-polls available() without blocking; it ends when a zero byte has been seen or the
        // elapsed time passes CURRENT_TIMEOUT. If 256 bytes arrive with no zero among them, the
        // inner loop stops reading and the call ends by timeout.
        do
        {
            try
            {
                // Read whatever is available and add it to our buffer
                while (inputStream.available() > 0 && bufferPos < INPUT_BUFFER_SIZE)
                {
                    readLength = inputStream.read( inputBuffer, bufferPos, INPUT_BUFFER_SIZE - bufferPos );
                    if ( readLength > 0 )
                    {
                        if ( isDebugComm )
                        {
                            System.out.println("");
                            System.out.println("RUS  Read= " + Converters.toAsciiString(inputBuffer, bufferPos, readLength));
                        }

                        bufferPos += readLength;

                        // Search the inputBuffer for a terminating null (0)
                        for ( int i=0; i<bufferPos; i++ )
                        {
                            if ( i < INPUT_BUFFER_SIZE && inputBuffer[i] == 0 )
                            {
                                done = true;
                                nullPos = i;
                                break;
                            }
                        }
                    }
                }
            }
            catch( IOException ioe )
            {
                if ( isDebug )
                {
                    System.err.println("RUS: Unable to read data. " + ioe.getMessage() );
                    ioe.printStackTrace();
                }
                throw new Exception("ReaderUpgradeService unable to receive data. " + ioe.getMessage());
            }

            // Handle timeout errors
            if ( System.currentTimeMillis() - startTime > CURRENT_TIMEOUT )
            {
                if ( isDebug ) System.err.println("RUS.receiveData() timeout");
                throw new Exception("Timeout waiting for data from reader.");
            }

        } while ( ! done );

        // nullPos starts at zero and is only set to an index at least zero, so this branch doesn't
        // return; a zero as the very first byte yields an empty array.
        if ( nullPos < 0 )
        { // Invalid Data Error!
            return null;
        }

        // Resize to the right size
        byte[] result = new byte[nullPos];
        for ( int i=0 ; i< nullPos; i++ )
        {
            result[i] = inputBuffer[i];
        }

        return result;
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "UpgradeEngine for " );
        sb.append( socketAddress );
        return sb.toString();
    }

    public String toHash()
    {
        // Returns the reader's address, the same key that run passes to purgeUpgradeEngine; it is
        // null once the session has ended.
        return socketAddress;
    }


}
