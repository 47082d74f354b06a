/*
 * Authenticates a user with one fingerprint scan through the SecuGen JNI library. Each press of
 * the scan button re-initialises and opens the reader, captures and displays one image, and builds
 * a template in format 0x0300. The template's Base64 text is passed to the page's
 * SubmitTheFormFingerPrint function through JSObject. A successful submit sets flag, which makes
 * the finally block close the device and library and exit the JVM through externalClose. On a
 * failure along the capture path the step shows a dialog, and the applet stays open for another
 * press.
 */
package applet;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class JSGDApplet3 extends javax.swing.JApplet 
{
	private static final long serialVersionUID = 1L;
	private javax.swing.JButton scanButton;
	private SecuGen.FDxSDKPro.jni.SGDeviceInfoParam deviceInfo = new SecuGen.FDxSDKPro.jni.SGDeviceInfoParam();
	private SecuGen.FDxSDKPro.jni.JSGFPLib fplib = null;
	private javax.swing.JLabel jLabelImage = new javax.swing.JLabel();
	private long ret;
	private long deviceName;
	private long devicePort;
	private java.awt.image.BufferedImage imgRegistration1;
	private java.awt.image.BufferedImage imgRegistration2;
	private java.awt.image.BufferedImage imgVerification;
	private java.awt.image.BufferedImage img1gray;
     private boolean result = false;
     private String base64Image;

     
     
	public JSGDApplet3() 
	{

		try {
			
			// With the null layout set below, positions come from setBounds, and the
			// AbsoluteConstraints given to add have no layout manager to act on them.
			java.awt.Container contentPane = new java.awt.Container();
			contentPane.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			contentPane.setForeground(java.awt.Color.BLACK);
			contentPane.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
			contentPane.setBackground(new java.awt.Color(240, 240, 240));
			contentPane.setSize(new java.awt.Dimension(550, 350));
			contentPane.setPreferredSize(new java.awt.Dimension(550, 350));
			getContentPane().add(contentPane, java.awt.BorderLayout.CENTER);
			contentPane.setLayout(null);
												
			scanButton = new javax.swing.JButton("Scan Finger Print");
			// Every press re-initialises and reopens the reader before capturing, so each attempt
			// starts with a fresh library instance.
			scanButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {	
					jButtonInitActionPerformed(evt);
					jButtonCaptureActionPerformed(evt);
				}
			});
			scanButton.setBounds(22, 60, 188, 57);
			contentPane.add(scanButton);
					
			jLabelImage.setBounds(220, 49, 220, 192);
			jLabelImage.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
			jLabelImage.setMinimumSize(new java.awt.Dimension(260, 300));
			jLabelImage.setPreferredSize(new java.awt.Dimension(260, 300));
			contentPane.add(jLabelImage, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 60, -1, -1));
			
							
			javax.swing.JLabel lblFingerPrintMember = new javax.swing.JLabel("Finger Print Provider Authentication");
			lblFingerPrintMember.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			lblFingerPrintMember.setBounds(10, 11, 430, 26);
			contentPane.add(lblFingerPrintMember);
						
			javax.swing.JButton closeButton= new javax.swing.JButton("Close");
			closeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					destroy();
					externalClose();
				}
			});
			
			closeButton.setBounds(22,162,188,57);
			contentPane.add(closeButton);
			
						
		}catch (Exception ex) {
									
		    externalClose();
		}

	}
	public String getBase64Image(){
	         return base64Image;
	     }
		 
	 private void setBase64Image(String newImageStr){
	         base64Image = newImageStr;
	     }
	
	 /**
	  * Captures once into imageBuffer for quality measurement and template creation, and once into
	  * Img1's pixel array for display; both are sized from the deviceInfo read just before.
	  */
	 private void jButtonCaptureActionPerformed(java.awt.event.ActionEvent evt) 
	{
		
		int[] quality = new int[1];
		byte[] imageBuffer = new byte[deviceInfo.imageWidth * deviceInfo.imageHeight];
		byte[] minBuffer = new byte[500];
		java.awt.image.BufferedImage Img1 = new java.awt.image.BufferedImage(deviceInfo.imageWidth,deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
		byte[] imageBuffer1 = ((java.awt.image.DataBufferByte) Img1.getRaster().getDataBuffer()).getData();
					
		SecuGen.FDxSDKPro.jni.SGFingerInfo fpInfo = new SecuGen.FDxSDKPro.jni.SGFingerInfo();
		// Set only after the page call returns; it is the sole trigger for shutdown in finally.
		boolean flag = false;
		try 
		{
			
			if(fplib != null ) 
			{			
				
				ret = fplib.GetImageEx(imageBuffer,2000L, 0L, 5L);
				// This second capture runs only when the first succeeded.
				if(ret ==0) ret = fplib.GetImageEx(imageBuffer1,2000L, 0L, 5L);
				
				if(ret ==0)	
				{
					jLabelImage.setIcon(new javax.swing.ImageIcon(Img1));
					fplib.GetImageQuality(deviceInfo.imageWidth,deviceInfo.imageHeight, imageBuffer, quality);
					// fpInfo is filled after GetImageQuality, so the template carries the measured
					// quality.
					fpInfo.FingerNumber = 7;
					fpInfo.ImageQuality = quality[0];
					fpInfo.ImpressionType = 0;
					fpInfo.ViewNumber = 1;
					
					// The format must be set on this library instance before CreateTemplate,
					// because each press creates a new instance.
					fplib.SetTemplateFormat((short)0x0300);
					ret = fplib.CreateTemplate(fpInfo, imageBuffer,minBuffer);
					// When CreateTemplate fails, nothing is submitted and the applet stays open.
					if(ret ==0) setBase64Image(encodeToString(minBuffer));
					else
					{
						JOptionPane.showMessageDialog(null,"CreateTemplate() Error [" + ret + "]");
						return;
					}
					
					JSObject win = JSObject.getWindow(this);
					// The page receives the Base64 template as the single argument of
					// SubmitTheFormFingerPrint.
					win.call("SubmitTheFormFingerPrint", new String[]{getBase64Image()});
					flag = true;
				} 
				else 
				{
					
					// A return of 54 gets the five-second message, and any other code is shown
					// raw; no shutdown follows.
					if (ret == 54) 
					{							
						JOptionPane.showMessageDialog(null,"No valid fingerprint captured in within 5 Seconds of time");
					} 
					else 
					{							
						JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
					}						
				}				
			}
			else
			{				
				JOptionPane.showMessageDialog(null,"JSGFPLib is not Initialized");
			}
			
		}
		catch (Exception e) 
		{	
			// After an exception, flag is still false, so finally leaves the device open.
			JOptionPane.showMessageDialog(null,"Exception -> " + e.getMessage());
			return;
		} 
		finally
		{
			if (flag)
			{
				fplib.CloseDevice();
				fplib.Close();
                
                destroy();				 
	            externalClose();
			}
		}

	}
	 
	 /**
	  * Encodes all 500 bytes of the buffer, giving 668 Base64 characters regardless of the
	  * template's real length.
	  */
	 private String encodeToString(byte[] value)
	 {
		 return new sun.misc.BASE64Encoder().encode(value);
	 }
	
	/**
	 * Runs Init, OpenDevice and GetDeviceInfo in order on a new library instance, showing a dialog
	 * for the first nonzero result; with selectedDeviceIndex fixed at 0, case 0 always picks the
	 * device name.
	 */
	private void jButtonInitActionPerformed(java.awt.event.ActionEvent evt) 
	{
		
		int selectedDeviceIndex = 0;
		{
			switch (selectedDeviceIndex) 
			{
			case 0:
				deviceName = 255L;
				break;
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
				// Auto Detect
				deviceName = 255L;
				break;
			}
		}

		// Closes any instance left from an earlier press before replacing it.
		if (fplib != null) 
		{
			fplib.CloseDevice();
			fplib.Close();
		}
		fplib = new SecuGen.FDxSDKPro.jni.JSGFPLib();

		ret = fplib.Init(deviceName);

		if ( (fplib == null) || (ret != 0L) )
		{
			JOptionPane.showMessageDialog(null,"JSGFPLib Initialization Failed");
		}
		else 
		{
			devicePort = 957L;
			ret = fplib.OpenDevice(devicePort);
			
			if ( (fplib == null) || (ret != 0L) )
			{
				JOptionPane.showMessageDialog(null,"OpenDevice() Error [" + ret + "]");				
			}
			else 
			{
				ret = fplib.GetDeviceInfo(deviceInfo);
				
				if (ret != 0L) 
				{
					
					JOptionPane.showMessageDialog(null,"GetDeviceInfo() Error [" + ret + "]");
				}
				else 
				{
					
					imgRegistration1 = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					imgRegistration2 = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					imgVerification = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);					

				}
			}
		}

		
	}

	 public void finalize()
    {
		
		// Closes the library if one was created, then destroys the applet.
		if (fplib != null) fplib.Close();
	    this.destroy();
    }
	 public void externalClose()
     {
		 // Notifies the page through appletClose, then exits the JVM in finally even if the page
		 // call throws.
		 try {
			 JSObject win = JSObject.getWindow(this);
				
				win.call("appletClose", null);
		 } finally {
			 System.exit(0);
		 }
     }
	 public void init()
	 {
		 // Notifies the page through appletOpen; exceptions are swallowed here, so the applet
		 // stays open without the page being told.
		 try {
			super.init();
			 
			 JSObject win = JSObject.getWindow(this);
				win.call("appletOpen", null);
		} catch (Exception e) {
		}
		 
	 
	 }
	 public void setSize(int width, int height)
	 {
		 // Re-lays out the components after each resize.
		 super.setSize(width, height);
		 this.validate();
	 
	 }

}
