/*
 * Swing window with two panes side by side: a sign-in pane for the Traderistic web API and a pane
 * for connecting to the TWS API. The constructor loads icons from the config directory and takes
 * the shared configuration, TWS bridge and web API dealer from OrobikTwsClientRunner. It then
 * registers itself with the bridge and the dealer, so they can push state back through
 * twsConnectionUpdate, twsError, orobikAuthUpdate and orobikAuthError. The TWS pane is enabled
 * only after a web login, and its port and client id fields are editable only while disconnected.
 */
package it.cyviria.hrv.ibkr.tws_client.gui;

import it.cyviria.hrv.ibkr.tws_client.OrobikTwsApiBridge;
import it.cyviria.hrv.ibkr.tws_client.OrobikTwsClientRunner;
import it.cyviria.hrv.ibkr.tws_client.OrobikTwsConnectionConfiguration;
import it.cyviria.hrv.ibkr.tws_client.web_api.ApiException;
import it.cyviria.hrv.ibkr.tws_client.web_api.OrobikWebApiDealer;
import it.cyviria.hrv.ibkr.tws_client.web_api.User;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardGui extends JFrame {
	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Resolved against OrobikTwsClientRunner.getfCfgDir(); a missing file leaves the matching
	 * image or icon null.
	 */
	private static final String ICON_FILENAME = "traderistic.png";
	private static final String OK_ICON_FILENAME = "icon-ok.png";
	private static final String KO_ICON_FILENAME = "icon-ko.png";

	private Image iconImage;
	private Icon koIcon;
	private Icon okIcon;
	private JPanel contentPanel;
	private Font titleFont = new Font("Arial", Font.PLAIN, 18); 
	private Font statusFont = new Font("Arial", Font.PLAIN, 12); 

	/**
	 * Its isManualLoginNeeded() decides whether the login button acts as Login or Logout and
	 * whether the TWS pane starts enabled.
	 */
	private OrobikWebApiDealer webApi;
	private JLabel webStatus;
	private JTextArea loginRes;
	private JTextField fUser;
	private JTextField fPwd;
	private JButton loginBtn;
	
	private JPanel twsPane;
	private JTextField fSocketPort;
	private JTextField fClientId;
	private JLabel twsStatus;
	private JTextArea connRes;
	private JButton connectBtn;
	private OrobikTwsConnectionConfiguration twsConfig;
	private OrobikTwsApiBridge twsApi;

	public DashboardGui() {
		logger.debug("<init>");

		// resource and default attributes
		loadIcons(); // load resources
		setTitle("Traderistic"); // title
		setSize(700, 360); // dimensions
		setIconImage(iconImage); // icon
		setDefaultCloseOperation(DISPOSE_ON_CLOSE); // default close modality
		setLocationRelativeTo(null); // location - center
		
		// local config
		twsConfig = OrobikTwsClientRunner.getTwsConfig();
		twsApi = OrobikTwsClientRunner.getTwsApi();
		twsApi.setGuiListener(this);
		webApi = OrobikTwsClientRunner.getWebApi();
		webApi.setGuiListener(this);

		// Builds the window content for the first time; later calls to repaint() rebuild it.
		repaint();
	}

	@Override
	public void repaint() {
		logger.debug("repaint");
		
		// general layout
		contentPanel = new JPanel(new MigLayout("","grow,fill,shrink 0","grow,fill"));
		contentPanel.setBorder(new EtchedBorder());
		setContentPane(contentPanel);
		
		// left aux pane web api
		contentPanel.add(createWebApiPane(), "");
		
		// right main pane tws api
		contentPanel.add(createTwsApiPane(), "");
	}

	private Component createWebApiPane() {
		logger.debug("createWebApiPane");
		JPanel p = new JPanel(new MigLayout("","[left]"));
		p.setBorder(BorderFactory.createEtchedBorder());
		JLabel l=null;
		JPanel pRes=null;
		
		// title
		JLabel webTitle = new JLabel("Traderistic Signin");
		webTitle.setFont(titleFont);
		p.add(webTitle, "wrap");
		
		// status
		JPanel statusPane = new JPanel(new MigLayout("",""));
		webStatus = new JLabel();
		webStatus.setFont(statusFont);
		statusPane.add(webStatus);
		p.add(statusPane,"span 2, wrap");
		
		// username
		String uid="";
		String upwd="";
		// Prefills the fields with the stored user if there is one; otherwise both start empty.
		User u = OrobikTwsClientRunner.getUser();
		if (u!=null) {
			uid=u.getUserId();
			upwd=u.getPassword();
		}
		
		l = new JLabel("Username");
		p.add(l,"");
		fUser = new JTextField(uid,14);
		p.add(fUser,"wrap");
		
		// password
		l = new JLabel("Password");
		p.add(l,"");
		fPwd = new JPasswordField(upwd,14);
		p.add(fPwd,"wrap");
		
		// login
		loginBtn = new JButton();
		loginBtn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.debug("loginBtn-click: isManualLoginNeeded="+webApi.isManualLoginNeeded());
				loginRes.setText("");
				// No manual login needed means the button currently reads Logout. It clears the
				// fields, disables the TWS pane, has the runner log out, then switches the
				// controls back to login mode.
				if (!webApi.isManualLoginNeeded()) {
					// logout
					logger.info("loginBtn-click: logout");
					fUser.setText("");
					fPwd.setText("");
					toggleEnableDisableTwsPane(false); // disable tws api pane
					OrobikTwsClientRunner.userLogout();
					toggleWebApiLoginLogout(true);
				} else {
					// login
					logger.info("loginBtn-click: login");
					String username=fUser.getText();
					String password=fPwd.getText();
					
					// check login creds
					if (username==null||username.isEmpty() ||password==null||password.isEmpty()) {
						loginRes.setText("Empty fields");
						return;
					}
					
					User user = new User();
					user.setUserId(username);
					user.setPassword(password);
					
					try {
						// auth signals failure by throwing, so reaching the next line means
						// success. An ApiException shows the API's own error message; any other
						// exception shows only a generic failure.
						webApi.auth(user,false);
						// login successful
						loginRes.setText("Login Successful");
						toggleEnableDisableTwsPane(true); // enable TWS api
						// Runs before toggleWebApiLoginLogout(false), whose status text reads the
						// user from OrobikTwsClientRunner.getUser().
						OrobikTwsClientRunner.loginSuccessful(user);
						toggleWebApiLoginLogout(false);
					} catch (ApiException aex) {
						logger.error("actionPerformed - login apiException: "+aex.getMessage());
						loginRes.setText("Login Failed: "+aex.getApiError().getMessage());
					} catch (Exception ex) {
						logger.error("actionPerformed - login exception: ",ex);
						loginRes.setText("Login Failed");
					}
				}
			}
		});
		p.add(loginBtn,"wrap");
		
		// response
		pRes = new JPanel(new MigLayout("","","grow"));
		loginRes = new JTextArea("",4,27);
		loginRes.setLineWrap(true);
		loginRes.setEditable(false);
		loginRes.setFont(statusFont);
		pRes.add(loginRes,"growy");
		p.add(pRes,"south");
		
		// enable -disable Login/Logout button
		toggleWebApiLoginLogout(webApi.isManualLoginNeeded());
		
		return p;
	}

	private void toggleWebApiLoginLogout(boolean enableLogin) {
		logger.debug("toggleWebApiLoginLogout: enableLogin="+enableLogin);
		// Null checks let this be called while the components are not yet created.
		if (loginBtn!=null) {
			loginBtn.setText(enableLogin?"Login":"Logout");
		}
		if (fUser!=null) fUser.setEnabled(enableLogin); 
		if (fPwd!=null) fPwd.setEnabled(enableLogin); 
		if (webStatus!=null) {
			webStatus.setText(enableLogin?
					"Log in with your Traderistic app credentials":"Logged in as "+OrobikTwsClientRunner.getUser().getUserId());
			webStatus.setIcon(enableLogin?koIcon:okIcon);
		}
	}

	private Component createTwsApiPane() {

		logger.debug("createTwsApiPane");
		
		JPanel p = new JPanel(new MigLayout("","[]"));
		p.setBorder(BorderFactory.createEtchedBorder());
		JLabel l=null;
		JPanel pc=null;
		
		// title
		JLabel twsTitle = new JLabel("TWS Api Connection");
		twsTitle.setFont(titleFont);
		p.add(twsTitle, "wrap");

		// status
		JPanel statusPane = new JPanel(new MigLayout("",""));
		twsStatus = new JLabel("");
		twsStatus.setFont(statusFont);
		// Called before the button and fields exist; the null checks in toggleTwsApiConnection
		// skip them and the call at the end of this method sets them.
		twsConnectionUpdate(twsApi.isConnectionActive());
		statusPane.add(twsStatus,"");
		p.add(statusPane,"wrap");
		
		// socket port
		l = new JLabel("Socket Port");
		l.setToolTipText("Live trading: 7496, Paper trading: 7497");
		p.add(l,"");
		fSocketPort = new JTextField(twsConfig.getPortAsString(),3);
		p.add(fSocketPort,"wrap");
		
		// client id
		l = new JLabel("Client Id");
		l.setToolTipText("Numeric. Default: 0");
		p.add(l,"");
		fClientId = new JTextField(twsConfig.getClientIdAsString(),3);
		p.add(fClientId,"wrap");
		
		// connect/disconnect
		connectBtn = new JButton("");
		connectBtn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				connRes.setText("");
				// The button toggles. With an active connection it disconnects; otherwise it
				// parses the two fields and asks the runner to reset the connection with them.
				if (twsApi.isConnectionActive()) {
					// disconnect
					logger.debug("twsConnectBtn-click: disconnect");
					twsApi.disconnectTwsApi();
				} else {
					// connect
					logger.debug("twsConnectBtn-click: connect");
					String clientId = fClientId.getText();
					String port = fSocketPort.getText();
					// Both values must parse as integers. For example, a port of "74a6" stops here
					// with a message and no connection attempt. Any integer passes, since the
					// range is not checked here.
					int clId=-1;
					int prt=-1;
					try {
						clId = Integer.parseInt(clientId);
						prt = Integer.parseInt(port);
					} catch (NumberFormatException ex) {
						// error
						logger.warn("reset tws connection: invalid non numeric input: port="+port
								+", clientId="+clientId+". Exception="+ex.getMessage());
						connRes.setText("Invalid non numeric inputs");
						return;
					}
					
					// No label or button changes here; within this class they change only through
					// twsConnectionUpdate or a rebuild of the pane.
					OrobikTwsClientRunner.resetTwsApiConnection(new OrobikTwsConnectionConfiguration(prt,clId));
				}
			}
		});
		p.add(connectBtn,"wrap");
		
		// response
		pc = new JPanel(new MigLayout());
		connRes = new JTextArea("",4,27);
		connRes.setFont(statusFont);
		connRes.setLineWrap(true);
		connRes.setEditable(false);
		pc.add(connRes,"");
		p.add(pc,"south");
		
		// Assigned before the two toggles below, which skip their work while twsPane is null.
		twsPane = p;
		// Runs before toggleTwsApiConnection because that call touches the fields only when the
		// pane is enabled.
		toggleEnableDisableTwsPane(!webApi.isManualLoginNeeded());
		toggleTwsApiConnection(twsApi.isConnectionActive());
		return p;
	}
	
	private void toggleEnableDisableTwsPane(boolean enable) {
		logger.debug("toggleEnableDisableTwsPane: enable="+enable+", twsPane.isEnabled="+(twsPane==null?null:twsPane.isEnabled()));
		
		if (twsPane==null) return;
		
		twsPane.setEnabled(enable);
		// Only direct children are switched. The labels and text areas nested in statusPane and
		// the response panel keep their own enabled state.
		for (Component c : twsPane.getComponents()) {
			c.setEnabled(enable);
		}
	}
	
	private void toggleTwsApiConnection(boolean connected) {
		logger.debug("toggleTwsApiConnection: connected="+connected);
		if (connRes!=null) connRes.setText("");
		if (twsStatus!=null) {
			twsStatus.setText(connected?"Connected":"Disconnected");
			twsStatus.setIcon(connected?okIcon:koIcon);
		}
		if (connectBtn!=null) {
			connectBtn.setText(connected?"Disconnect":"Connect");
		}
		
		// The fields are locked while connected, but only in an enabled pane; in a disabled pane
		// they stay disabled whatever the connection state.
		if (twsPane!=null && twsPane.isEnabled()) {
			if (fClientId!=null) fClientId.setEnabled(!connected);
			if (fSocketPort!=null) fSocketPort.setEnabled(!connected);
		}
	}
	
	public void twsConnectionUpdate(boolean connected) {
		logger.debug("twsConnectionUpdate: connected="+connected);
		toggleTwsApiConnection(connected);
	}

	public void twsError(String error) {
		logger.debug("twsError: error="+error);
		if (connRes!=null) connRes.setText(error);
	}

	public void orobikAuthUpdate(boolean authenticated) {
		logger.info("orobikAuthUpdate: authenticated="+authenticated);
		if (authenticated) {
			// Only a true value changes the view; false leaves the current state, and errors
			// arrive through orobikAuthError.
			loginRes.setText("Login Successful");
			toggleEnableDisableTwsPane(true); // enable TWS api
			toggleWebApiLoginLogout(false);
		}
	}

	public void orobikAuthError(String error) {
		logger.debug("orobikAuthError: error="+error);
		if (loginRes!=null) loginRes.setText(error);
	}

	// PRIVATE METHODS
	
	private void loadIcons() {
		// Each of the three files is loaded on its own. A missing or failing one leaves only its
		// own field null, and the status labels then show text with no icon.
		File fImgFile = new File(OrobikTwsClientRunner.getfCfgDir(),ICON_FILENAME);
		logger.info("loadIcons: imgFile="+fImgFile.getPath()+"; isFile="+fImgFile.isFile());
		if (fImgFile.isFile()) {
			try {
				iconImage = Toolkit.getDefaultToolkit().getImage(fImgFile.getPath());
			} catch (Exception e) {
				logger.error("loadIcons: error loading imgFile: "+e.getMessage(),e);
			}
		}
		fImgFile = new File(OrobikTwsClientRunner.getfCfgDir(),OK_ICON_FILENAME);
		logger.info("loadIcons: imgFile="+fImgFile.getPath()+"; isFile="+fImgFile.isFile());
		if (fImgFile.isFile()) {
			try {
				okIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(fImgFile.getPath()));
			} catch (Exception e) {
				logger.error("loadIcons: error loading imgFile: "+e.getMessage(),e);
			}
		}
		fImgFile = new File(OrobikTwsClientRunner.getfCfgDir(),KO_ICON_FILENAME);
		logger.info("loadIcons: imgFile="+fImgFile.getPath()+"; isFile="+fImgFile.isFile());
		if (fImgFile.isFile()) {
			try {
				koIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(fImgFile.getPath()));
			} catch (Exception e) {
				logger.error("loadIcons: error loading imgFile: "+e.getMessage(),e);
			}
		}
	}
	
}
