package com.pribezo.enterpriseGateway.application;

import com.pribezo.enterpriseGateway.GatewayWindow;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

//
// ApplicationManager
//
//  Keeps the installed applications by name, in the order they were installed,
//  and takes the main window back to the reader menu.
//
public class ApplicationManager {
	public static GatewayWindow mainWindow;

	private static Map<String, ApplicationPanel> applications = new LinkedHashMap<String, ApplicationPanel>();

	private ApplicationManager() {
	}

	/**
	 * Makes an application of the named class and keeps it under its name.
	 * Returns null when the class is missing or cannot be made.
	 */
	public static ApplicationPanel installApplication(String className) {
		try {
			ApplicationPanel application = (ApplicationPanel) Class.forName(className).getDeclaredConstructor().newInstance();
			synchronized (applications) {
				applications.put(application.getName(), application);
			}
			return application;
		} catch (ClassNotFoundException e) {
			// this application is not part of this build
			return null;
		} catch (InvocationTargetException e) {
			System.out.println("Application " + className + " not installed: " + e.getCause());
			return null;
		} catch (Exception | LinkageError e) {
			System.out.println("Application " + className + " not installed: " + e);
			return null;
		}
	}

	/**
	 * Returns the installed application of that name, or null.
	 */
	public static ApplicationPanel getApplication(String name) {
		synchronized (applications) {
			return applications.get(name);
		}
	}

	/**
	 * Returns the installed applications in the order they were installed.
	 */
	public static List<ApplicationPanel> getApplications() {
		synchronized (applications) {
			return new ArrayList<ApplicationPanel>(applications.values());
		}
	}

	/**
	 * Leaves the running application for the reader menu; may be called from any
	 * thread, the application thread too.
	 */
	public static void returnToReaderMenu() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (mainWindow != null && mainWindow.getApplication() != null) {
					mainWindow.zoomToReaderMenu();
				}
			}
		});
	}
}
