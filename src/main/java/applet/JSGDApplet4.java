/*
 * Captures a fingerprint from a reader, turns it into a template and hands that template, as
 * Base64 text, to the hosting page's JavaScript. The constructor builds the window, and the scan
 * button first reinitialises the library and opens the device, which fills deviceInfo, then
 * captures. That order matters because the capture sizes its buffers from deviceInfo. The fplib
 * field is shared by both steps: init replaces it, and capture uses it and closes it after a
 * successful submit. The page is told of opening, submitting and closing through JSObject, and
 * closing ends the JVM.
 */
package applet;

import SecuGen.FDxSDKPro.jni.JSGFPLib;
import SecuGen.FDxSDKPro.jni.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.jni.SGFingerInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import netscape.javascript.JSObject;

public class JSGDApplet4 extends JApplet {

	private static final long serialVersionUID = 1L;
	private JButton scanButton;
	private SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
	private JSGFPLib fplib = null;
	private JLabel jLabelImage = new JLabel();
	private long ret;
	private long deviceName;
	private long devicePort;
	private BufferedImage imgRegistration1;
	private BufferedImage imgRegistration2;
	private BufferedImage imgVerification;
	private BufferedImage img1gray;
	@SuppressWarnings("unused")
	private boolean result = false;
	private String base64Image;


	/**
	 * Delegates to the applet's destroy when the garbage collector finalizes the object.
	 */
	@Override
	public void finalize() {
		destroy();
	}

	/**
	 * Calls the page's appletClose function through the JavaScript bridge.
	 */
	public void externalClose() {
		try {
			JSObject win = JSObject.getWindow(this);		    
			win.call("appletClose", null);
		} finally {
			// Exits the JVM right after the page callback, even when the page can't be reached,
			// so nothing after the call to externalClose runs.
			System.exit(0);
		}
	}


	/**
	 * Announces the applet to the page via appletOpen; if the bridge throws, the applet closes and
	 * the JVM exits.
	 */
	public void init() {
		try {
			super.init();			

			JSObject win = JSObject.getWindow(this);          
			win.call("appletOpen", null);

		}
		catch (Exception e) {
			externalClose();
		}
		
	}

	/**
	 * Revalidates after resizing so the layout is recomputed for the new size.
	 */
	public void setSize(int sizeX, int sizeY) {
		super.setSize(sizeX, sizeY);
		this.validate();
	}

	/**
	 * Builds a fixed 550 by 350 window laid out by absolute bounds; any exception while building
	 * it closes the applet at once.
	 */
	@SuppressWarnings("deprecation")
	public JSGDApplet4() {
		try {
			Container container = new Container();
			container.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			container.setForeground(Color.BLACK);
			container.setFont(new Font("Tahoma", Font.PLAIN, 12));
			container.setBackground(new Color(240, 240, 240));
			container.setSize(new Dimension(550, 350));
			container.setPreferredSize(new Dimension(550, 350));

			getContentPane().add(container, BorderLayout.CENTER);
			container.setLayout(null);

			scanButton = new JButton("Scan Finger Print");
			// Each click reinitialises the device before capturing, so the deviceInfo dimensions
			// are current when the capture sizes its buffers.
			scanButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButtonInitActionPerformed(e);
					jButtonCaptureActionPerformed(e);
				}
			});
			scanButton.setBounds(36, 74, 161, 57);
			container.add(scanButton);

			jLabelImage.setBounds(247, 61, 140, 217);
			jLabelImage.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
			jLabelImage.setMinimumSize(new java.awt.Dimension(260, 300));
			jLabelImage.setPreferredSize(new java.awt.Dimension(260, 300));
			container.add(jLabelImage, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 60, -1, -1)); 

			JLabel lblFingerPrintAuthentication = new JLabel("Finger Print Member Authentication");
			lblFingerPrintAuthentication.setHorizontalAlignment(SwingConstants.CENTER);
			lblFingerPrintAuthentication.setBounds(10, 11, 430, 26);
			container.add(lblFingerPrintAuthentication);
			
			JButton btnClose = new JButton("Close");
			// Destroys the applet and then closes it; externalClose ends the JVM, so nothing runs
			// after it.
			btnClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					destroy();
					externalClose();
				}
			});
			btnClose.setBounds(36, 182, 161, 57);
			container.add(btnClose);

		} catch (Exception e) {
			destroy();
			externalClose();
		}
	}

	/**
	 * Buffers come from deviceInfo, so a 260 by 300 sensor would give two 78,000-byte image
	 * arrays.
	 */
	private void jButtonCaptureActionPerformed(java.awt.event.ActionEvent evt) {

		int[] quality = new int[1];
		byte[] buffer = new byte[deviceInfo.imageWidth * deviceInfo.imageHeight];
		byte[] minTemplate = new byte[500];
		BufferedImage grayBuffImg = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
		// This is the image's own backing array, so bytes written here by the second capture show
		// up in grayBuffImg without a copy.
		byte[] rawImageData = ((DataBufferByte) grayBuffImg.getRaster().getDataBuffer()).getData();

		SGFingerInfo fingerPrint = new SGFingerInfo();

		boolean ok = false;
		
		try {
			if (fplib != null) {
				// Two captures run back to back. The first fills buffer, which feeds the quality
				// score and the template. The second writes straight into the displayed image, and
				// runs only when the first succeeded.
				ret = fplib.GetImageEx(buffer, 2000, 0, 5);

				if (ret == 0L) ret = fplib.GetImageEx(rawImageData, 2000, 0,5);
				if (ret == 0L) {
					jLabelImage.setIcon(new ImageIcon(grayBuffImg));
					fplib.GetImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, buffer, quality);

					// Describes the capture for template creation; only the quality comes from the
					// scanned image.
					fingerPrint.FingerNumber = 7;
					fingerPrint.ImageQuality = quality[0];
					fingerPrint.ImpressionType = 0;
					fingerPrint.ViewNumber = 1;	
					fplib.SetTemplateFormat((short) 0x0300);
					ret = fplib.CreateTemplate(fingerPrint, buffer, minTemplate);

					if (ret == 0L) {
						// The whole 500-byte array is encoded, so the text always covers 500
						// bytes, which is 668 Base64 digits.
						setBase64Image(encodeToString(minTemplate));
						
					} else {
						JOptionPane.showMessageDialog(null, "CreateTemplate() Error [" + ret + "]");
						return;
					}
					
					// ok is set only after this call returns, so a bridge exception goes to the
					// catch and leaves the device open.
					JSObject win = JSObject.getWindow(this);
					win.call("SubmitTheFormFingerPrint1", new String[] { getBase64Image() });
					ok = true;
				} else {
					// The code's message treats return value 54 as a capture timeout.
					if (ret == 54L) {
						JOptionPane.showMessageDialog(null,
								"No valid fingerprint captured within 5 Seconds of time");
					} else {
						JOptionPane.showMessageDialog(null,
								"GetImageEx() Error ["
										+ ret + "]");
					}
				}
			} else {
				JOptionPane.showMessageDialog(null,
						"JSGFPLib is not Initialized");
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Exception -> " + e.getMessage());
		} finally {
			// Cleanup runs only after a successful submit; on failure the device stays open, and
			// the next click closes it in init before reopening.
			if (ok) {
				fplib.CloseDevice();
				fplib.Close();
				destroy();
				externalClose();
			}
		}

	}

	private String encodeToString(byte[] image) {
		return new sun.misc.BASE64Encoder().encode(image);
	}

	/**
	 * selectedDeviceIndex is fixed at 0, so the default branch is always taken and deviceName
	 * becomes 0xff (255).
	 */
	private void jButtonInitActionPerformed(java.awt.event.ActionEvent evt) {
		int selectedDeviceIndex = 0;
		switch (selectedDeviceIndex) {
		case 1:
			deviceName = 5L;
			break;
		case 2:
			deviceName = 4L;
			break;
		case 3:
			deviceName = 3L;
			break;
		default:
			deviceName = 0xff;
			break;
		}
		// Closes any earlier instance so each click starts from a freshly opened device.
		if (fplib != null) {
			fplib.CloseDevice();
			fplib.Close();
		}
		fplib = new JSGFPLib();
		ret = fplib.Init(deviceName);
		if (fplib != null && ret == 0L) {
			devicePort = 957L;
			ret = fplib.OpenDevice(devicePort);
			// Each step runs only if the previous one returned 0, and the first nonzero code is
			// shown in a dialog.
			if (ret == 0L) {
				ret = fplib.GetDeviceInfo(deviceInfo);
				if (ret == 0L) {
					imgRegistration1 = new BufferedImage(
							deviceInfo.imageWidth, deviceInfo.imageHeight,
							BufferedImage.TYPE_BYTE_GRAY);
					imgRegistration2 = new BufferedImage(
							deviceInfo.imageWidth, deviceInfo.imageHeight,
							BufferedImage.TYPE_BYTE_GRAY);
					imgVerification = new BufferedImage(
							deviceInfo.imageWidth, deviceInfo.imageHeight,
							BufferedImage.TYPE_BYTE_GRAY);
				} else {
					JOptionPane.showMessageDialog(null,
							"GetDeviceInfo() Error [" + ret + "]");
				}
			} else {
				JOptionPane.showMessageDialog(null,
						"OpenDevice() Error [" + ret + "]");
			}
		} else {
			JOptionPane.showMessageDialog(null,
					"JSGFPLib Initialization Failed");
		}
	}

	/**
	 * Holds the last template text; it stays null until a capture succeeds.
	 */
	public String getBase64Image() {
		return base64Image;
	}

	private void setBase64Image(String base64Image) {
		this.base64Image = base64Image;
	}

}
