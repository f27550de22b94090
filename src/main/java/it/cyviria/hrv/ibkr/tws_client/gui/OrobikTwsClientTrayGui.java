/*
 * Shows the application in the desktop system tray, with a popup menu and a double-purpose tray
 * icon, once run() is invoked. It first selects the Metal look and feel with the Ocean theme and
 * loads the icon image from the runner's configuration directory. It then wires the menu items to
 * four actions: showing a dashboard window, opening a help file, opening the logs folder, and
 * asking to quit before calling the runner's shutdown. The dashboard window is held in a field
 * shared by the Dashboard menu item and the tray icon's own action, so both show the same
 * instance.
 */
package it.cyviria.hrv.ibkr.tws_client.gui;

import it.cyviria.hrv.ibkr.tws_client.OrobikTwsClientRunner;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrobikTwsClientTrayGui implements Runnable {

	private static final String ICON_FILENAME = "traderistic.png";
	private Image iconImage;
	/**
	 * Created lazily on the first dashboard request, from either the menu item or the tray icon,
	 * and then reused, so later requests only make the existing window visible again.
	 */
	private JFrame jDashFrame;
	private Logger logger=LoggerFactory.getLogger(getClass().getName());


	public OrobikTwsClientTrayGui () {
	}
	
	/**
	 * Matched against the names of the installed look and feels; with these two fixed values the
	 * code below applies OceanTheme whenever a look and feel named Metal is installed.
	 */
	static final String LOOKANDFEEL = "Metal";
	static final String THEME = "Ocean";
	
	@Override
	public void run() {
		// Returns before any look and feel, menu or icon is set up, so nothing of the tray GUI
		// appears on such platforms.
		if (!SystemTray.isSupported()) {
			logger.warn("run: SystemTray NOT supported");
			return;
		}

		File fImgFile = new File(OrobikTwsClientRunner.getfCfgDir(), ICON_FILENAME);
		logger.info("run: imgFile="+fImgFile.getPath()+"; isFile="+fImgFile.isFile());
		// A missing file is only logged; iconImage then stays null and is replaced by a blank
		// square further down.
		if (fImgFile.isFile()) {
			try {
				iconImage = Toolkit.getDefaultToolkit()
				           .getImage(fImgFile.getPath());
			} catch (Exception e1) {
				logger.error("run: error loading imgFile:" + e1.getMessage(), e1);
			}
		}

		try {
			UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
			for (UIManager.LookAndFeelInfo look : looks) {
				if (LOOKANDFEEL.equals(look.getName())) {
					UIManager.setLookAndFeel(look.getClassName());
					if (LOOKANDFEEL.equals("Metal")) {
						if (THEME.equals("Ocean")) {
							MetalLookAndFeel.setCurrentTheme(new OceanTheme());
						} else {
							MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
						}
					}
					// Stops at the first installed look and feel whose name matches; if none
					// matches, the current look and feel is left unchanged.
					break;
				}
			}
			logger.info("Current Look and Feel: " + UIManager.getLookAndFeel());
		} catch (Exception ex) {
			logger.error("main: " + ex.getMessage(), ex);
			ex.printStackTrace();
		}

		// Menu order as built: Dashboard, Help, Logs folder, a separator, then Exit.
		PopupMenu mainMenu = new PopupMenu();
		MenuItem menuLogs = new MenuItem("Logs folder");
		MenuItem menuExit = new MenuItem("Exit");
		MenuItem menuDash = new MenuItem("Dashboard");
		MenuItem menuHelp = new MenuItem("Help");
		mainMenu.add(menuDash);
		mainMenu.add(menuHelp);
		mainMenu.add(menuLogs);
		mainMenu.addSeparator();
		mainMenu.add(menuExit);

		menuDash.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jDashFrame == null) jDashFrame = new DashboardGui();
				jDashFrame.setVisible(true);
			}
		});
		
		menuHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					// The help file is looked up in the same configuration directory as the icon.
					File wf = new File(OrobikTwsClientRunner.getfCfgDir(), OrobikTwsClientRunner.HELP_FILENAME);
					if (!wf.isFile()) {
						logger.warn("menuHelp - Help file not found: wf=" + wf.getName());
						// Thrown so that the catch below handles a missing file like any other
						// failure: it is logged and its message is shown to the user in a warning
						// dialog.
						throw new RuntimeException("Help file not found: " + wf.getName());
					}
					Desktop.getDesktop().open(wf);
				} catch (Exception e) {
					logger.error("menuHelp - " + e.getMessage(), e);
					JOptionPane.showMessageDialog(null,
							e.getMessage(),
							"Help Error",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		});

		menuLogs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Only IOException is caught here, and such a failure is just logged with no
					// dialog for the user.
					Desktop.getDesktop().open(OrobikTwsClientRunner.getfLogsDir());
				} catch (IOException ex) {
					logger.error("menuLogs: error in opening system explorer: ", ex);
				}
			}
		});

		menuExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String message = "Do you want to quit Traderistic application?";
				String title = "Exit Traderistic";
				int reply = JOptionPane.showConfirmDialog(null, message, title,
						JOptionPane.YES_NO_OPTION);
				// Any reply other than Yes, including closing the dialog, returns without shutting
				// down.
				if (reply != JOptionPane.YES_OPTION) return;
				OrobikTwsClientRunner.shutdown();
			}
		});

		SystemTray sysTray = SystemTray.getSystemTray();
		// iconImage stays null when the icon file is missing or fails to load. The TrayIcon
		// constructor rejects a null image, so a plain square stands in and the tray icon and its
		// menu are still added.
		if (iconImage == null) iconImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		TrayIcon trayIcon = new TrayIcon(iconImage,
				"Traderistic",
				mainMenu);
		// Scales the image to the size of the tray's icon slot, so the 16x16 fallback and a larger
		// file both fit.
		trayIcon.setImageAutoSize(true);
		// This listener reacts to the tray icon's own action event, not to the popup menu, and
		// opens the same shared dashboard as the Dashboard item.
		trayIcon.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.debug("trayIcon select action listener");
				if (jDashFrame == null) jDashFrame = new DashboardGui();
				jDashFrame.setVisible(true);
			}
		});

		logger.info("Adding SystemTray...");
		try {
			// On AWTException the icon is not added and only a stack trace is printed, leaving the
			// application running with no tray entry.
			sysTray.add(trayIcon);
			logger.info("SystemTray added...");
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}
}
