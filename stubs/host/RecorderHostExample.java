// An example of a host program that embeds the recorder; it is not part of the recorder. The host
// starts the recorder on a thread whose class has a field "scriptMain": the recorder's toolbar reads
// that object and calls its eventStop, eventCancel, eventPause, eventResume, eventComment and
// showHeaderWindow.
package host;

import com.cavisson.ixrorio.gui.java.client.common.HeaderData;
import com.cavisson.ixrorio.gui.java.client.common.ScriptBrowserSettings;
import com.cavisson.ixrorio.gui.java.client.common.ScriptConfig;
import com.cavisson.ixrorio.gui.java.client.common.ScriptLog;
import com.ixrorio.browser.Utils;
import com.ixrorio.chromium.browser.NSChromeBrowser;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pac1.Bean.Config;
import pac1.Bean.RecorderSettingsUtility;

public class RecorderHostExample extends Thread
{
	/** Read reflectively by the recorder's toolbar. */
	private final ScriptMain scriptMain = new ScriptMain();
	private final String profile;
	private final String user;
	private NSChromeBrowser nsBrowser;

	public RecorderHostExample(String profile, String user)
	{
		this.profile = profile;
		this.user = user;
	}

	/** args: profile name ("" for cavisson), user name. */
	public static void main(String[] args)
	{
		new RecorderHostExample(args.length > 0 ? args[0] : "", args.length > 1 ? args[1] : "").start();
	}

	@Override
	public void run()
	{
		try
		{
			String profileFile = Config.getWorkPath() + "/.recordProfile/" + (profile.isEmpty() ? "cavisson" : profile) + ".prof";
			ScriptBrowserSettings settings = RecorderSettingsUtility.getBrowserSettingsByProfile(profileFile, ScriptBrowserSettings.class)
			        .orElseThrow(() -> new Exception("Invalid profile settings ..."));
			settings.setBodyInCavinclude(settings.getBodyInCavinclude() * 1024.0);
			settings.setUserName(user);
			// Utils.setNsChromeBrowser is not called: that is what makes the toolbar use scriptMain.
			Utils.setScriptBrowserSettings(settings);

			ScriptConfig config = new ScriptConfig();
			config.addConfigParam("debugFlag", Config.getValue("debugFlag"));
			ScriptLog log = new ScriptLog("ScriptRecorder_debug.log", "ScriptRecorder_error.log", config);
			nsBrowser = new NSChromeBrowser(new URL("http://localhost:8080/ixrorio/recorder/"), settings, config, log);
			// The recorder's window is built on this thread, so the toolbar finds scriptMain.
			nsBrowser.init();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The host's side of the recorder's toolbar. */
	public class ScriptMain
	{
		public void eventStop()
		{
			// Closes the recorder's browser; the scripts are generated then.
			System.out.println("Recording stopped " + nsBrowser.stopRecord());
		}

		public void eventCancel()
		{
			Utils.RECORDER_STATE = 1;
			nsBrowser.stopRecord();
			System.out.println("Recording cancelled");
		}

		public void eventPause()
		{
			System.out.println("Recording paused");
		}

		public void eventResume()
		{
			System.out.println("Recording resumed");
		}

		public void eventComment()
		{
			String text = JOptionPane.showInputDialog(null, "Comment", "Comment Recording", JOptionPane.PLAIN_MESSAGE);
			if (text != null && !text.trim().isEmpty())
				NSChromeBrowser.createComments(text, System.currentTimeMillis());
		}

		/** A dialog that adds a header change for the requests whose URL matches a pattern. */
		public JDialog showHeaderWindow()
		{
			JDialog dialog = new JDialog((java.awt.Frame) null, "Modify Headers", false);
			JTextField pattern = new JTextField("*", 25);
			JTextField name = new JTextField(25);
			JTextField value = new JTextField(25);
			JComboBox<String> mode = new JComboBox<String>(new String[] { "Replace", "Append" });
			JButton add = new JButton("Add");
			add.addActionListener(e -> {
				if (name.getText().trim().isEmpty())
				{
					JOptionPane.showMessageDialog(dialog, "Enter a header name.");
					return;
				}
				HeaderData header = new HeaderData(pattern.getText().trim(), name.getText().trim(), value.getText(),
				        mode.getSelectedIndex() == 0 ? HeaderData.REPLACE : HeaderData.APPEND);
				Utils.getScriptBrowserSettings().getModifiedHeaderMap().put(header.getHeaderKey(), header);
				System.out.println("Header added: " + header.getHeaderKey());
			});

			JPanel fields = new JPanel(new GridLayout(4, 2, 4, 4));
			fields.add(new JLabel("URL pattern:"));
			fields.add(pattern);
			fields.add(new JLabel("Header name:"));
			fields.add(name);
			fields.add(new JLabel("Header value:"));
			fields.add(value);
			fields.add(new JLabel("Mode:"));
			fields.add(mode);
			dialog.add(fields, BorderLayout.CENTER);
			dialog.add(add, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			return dialog;
		}
	}
}
