package com.pribezo.enterpriseGateway;

import com.pribezo.core.swing_ext.GUIApplicationLoader;
import com.pribezo.core.swing_ext.GUIApplicationWindow;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public class GatewayLoader extends GUIApplicationLoader {

    public static final String APPLICATION_VERSION = "v2.26.05";
    public static final String APPLICATION_NAME = Messages.getString("GatewayLoader.AppTitle");
    public static final String APPLICATION_SUBTITLE = Messages.getString("GatewayLoader.AppSubTitle");
    public static final String APPLICATION_DOCCONTROL = Messages.getString("GatewayLoader.DocControlNumber");
    public static final String APPLICATION_COPYRIGHT = "<html>" + Messages.getString("GatewayLoader.Copyright") + "</html>";

    static Class gatewayLoaderClass = null;
    static Class classLoaderClass = null;

    public GatewayLoader() {
        super();
        setApplicationName( APPLICATION_NAME );
        setApplicationSubTitle( APPLICATION_SUBTITLE );
        setApplicationCopyright(APPLICATION_COPYRIGHT);
        setApplicationDocControl( APPLICATION_DOCCONTROL );
        setApplicationVersion( APPLICATION_VERSION );
        setApplicationDirectory(Messages.getString("GatewayLoader.AppDirectory"));
        setForeground(GUIApplicationWindow.DEFAULT_FOREGROUND_COLOR);
    }
    
    /**
     * The progress steps run in a fixed order: build the window, run initPreDisplay, show the
     * window, then run initPostDisplay.
     */
    protected Component start() {
    	setProgressMaxValue(5);
        setProgress(Messages.getString("GatewayLoader.Status.Initializing"));

        GatewayWindow gatewayWindow = new GatewayWindow();

        setProgress(Messages.getString("GatewayLoader.Status.PreDisplay"));
        gatewayWindow.initPreDisplay();

        setProgress(Messages.getString("GatewayLoader.Status.PostDisplay"));
        gatewayWindow.displayWindow();

        setProgress(Messages.getString("GatewayLoader.Status.ReadingTagImageData"));
        gatewayWindow.initPostDisplay();

        return gatewayWindow;
    }


    /**
     * This copies the platform's native serial library from the classpath into the user's
     * application directory and adds that directory to java.library.path. It loads nothing itself.
     * Every failure is printed and swallowed, so startup continues without the library.
     */
    private static void loadSerialLibs() {
        String dllPath = null;
        String dllName = null;
        String os = "";
        String osVer = "";
        String osArch = "";
        String bitsInJVM = "";
        int numBits = 0;
        
        try {
            os = System.getProperty("os.name").toLowerCase();
            osVer = System.getProperty("os.version");
            osArch = System.getProperty("os.arch");
            bitsInJVM = System.getProperty("sun.arch.data.model");
            // sun.arch.data.model may be absent. In that case an os.arch containing "64" means a
            // 64-bit JVM.
            if(bitsInJVM!=null) {
                numBits = Integer.parseInt(bitsInJVM);
            } else {
                numBits = (osArch.indexOf("64")!=-1)? 64 : 32;
            }
            System.out.println("System OS = "+os+"; OSVer = "+osVer);
            System.out.println("System OSArch = "+osArch+"; JVMBits = "+bitsInJVM+"(numBits = "+numBits+")");
            
            if (os.indexOf("windows") != -1) {
                dllName  = "jspWin.dll";
                if( numBits == 64 ) {
                    dllPath = "/jspProPlatform/WinDesk/jspWin.DLL.x64/";
                    dllName  = "jspWin.dll";
                } else {
                    dllPath = "/jspProPlatform/WinDesk/jspWin.DLL.x32/";
                    dllName  = "jspWin.dll";
                }
            } else if (os.indexOf("mac os x") != -1) {
                if( numBits == 64 ) {
                    dllPath = "/jspProPlatform/Mac/OSX/libjspMacOSX_64-bit/";
                    dllName  = "libjspMacOSX.jnilib";
                } else {
                    dllPath = "/jspProPlatform/Mac/OSX/libjspMacOSX/";
                    dllName  = "libjspMacOSX.jnilib";
                }
            } else if (os.indexOf("linux") != -1) {
                // On Linux, anything other than a 32-bit JVM gets the 64-bit library.
                if( numBits == 32 ) {
                    dllPath = "/jspProPlatform/Linux86/32-bit/";
                    dllName  = "libjspLux86.so";
                } else {
                    dllPath = "/jspProPlatform/Linux86/64-bit/";
                    dllName  = "libjspLux86_64bit.so";
                }
            }

            // An OS not matched above leaves dllName null, and nothing is copied.
            if (dllName != null) {
                System.out.println("Loading native serial lib: "+dllPath+dllName);

                // Get resource from this class
                Class c;
                if( gatewayLoaderClass == null) {
                    try {
                        gatewayLoaderClass = Class.forName("com.pribezo.enterpriseGateway.GatewayLoader");
                    }
                    catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
                c = gatewayLoaderClass;
                // A missing resource gives null here. The read below then throws, and the outer
                // catch prints it.
                InputStream in = c.getResourceAsStream(dllPath+dllName);
                    
                // Get tempDir from USER Home
                String userHome = System.getProperty("user.home");
                // Create the application dir if not exists
                File tempDir = new File(userHome, "."+Messages.getString("GatewayLoader.AppDirectory")+"/");
                tempDir.mkdirs();
                // Create file that we will copy the serial dll into
                File temp = new File(tempDir, dllName);
                // This overwrites any copy left by an earlier start.
                FileOutputStream fos = new FileOutputStream(temp);

                System.out.println("Copying native serial lib to: "+tempDir+"/"+dllName);
                // copy all bytes out of resource, in chunks of 1KB
                int read = -1;
                byte[] buffer = new byte[1024];
                while( (read = in.read(buffer))!=-1 ) {
                    fos.write(buffer, 0, read);
                }
                fos.close();
                in.close();

                // Append the library tempDir to the library path
                System.setProperty("java.library.path",
                                System.getProperty("java.library.path")+
                                File.pathSeparator+
                                tempDir.getAbsolutePath());

                // Set sys_paths to null to re read our library path
                try{
                    if( classLoaderClass == null ) {
                        try {
                            classLoaderClass = Class.forName("java.lang.ClassLoader");
                        }
                        catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                    }
                    // The JVM caches java.library.path in ClassLoader.sys_paths on first use.
                    // Clearing the field makes the next native library lookup read the extended
                    // property again. Where the field does not exist, getDeclaredField throws and
                    // only the message below is printed.
                    Field field = classLoaderClass.getDeclaredField("sys_paths");
                    if(field!=null){
                        field.setAccessible(true);
                        field.set(null, null);
                    } else {
                        throw new Exception();
                    }
                }catch(Exception e){
                    System.out.println("sys_paths is NULL :-(");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * This runs before any window is created, so the library directory is already on the search
     * path when the loader starts.
     */
    public static void main(String[] args) {
    	// copy the native serial lib from the JAR into a tempDir
        loadSerialLibs();

    	GatewayLoader app = new GatewayLoader();
    	app.displayWindow();
    	app.startLoading();
    }
}
