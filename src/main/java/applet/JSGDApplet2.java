/*
 * Enrols a fingerprint in three scans with the SecuGen JNI library and hands the result to the
 * hosting web page through JSObject. Each press of the scan button re-initialises and reopens the
 * reader, then runs the step of jButtonCaptureActionPerformed that the count field selects. The
 * first scan stores a reference template. The second and third scans must each match that first
 * template, and the third is then rebuilt in another template format, Base64-encoded and passed to
 * the page's SubmitTheFormFingerPrint2 function. A failed step decrements count so the same step
 * runs again on the next press, and once count reaches 4 the device is closed and externalClose
 * notifies the page and exits the JVM.
 */
package applet;

import java.util.concurrent.TimeUnit;

import netscape.javascript.JSObject;

public class JSGDApplet2 extends javax.swing.JApplet 
{
	private static final long serialVersionUID = 1L;
	private javax.swing.JButton scanButton;
	private SecuGen.FDxSDKPro.jni.SGDeviceInfoParam deviceInfo = new SecuGen.FDxSDKPro.jni.SGDeviceInfoParam();
	private SecuGen.FDxSDKPro.jni.JSGFPLib fplib = null;
	private javax.swing.JLabel jLabelImage1 = new javax.swing.JLabel();
	private javax.swing.JLabel jLabelImage2 = new javax.swing.JLabel();
	private javax.swing.JLabel jLabelImage3 = new javax.swing.JLabel();
	private javax.swing.JLabel jLabelStatus;
	private long ret;
	private long deviceName;
	private long devicePort;
	int max = 2;
	/**
	 * Step counter holding the number of the next scan (1 to 3): the switch post-increments it and
	 * every failure path decrements it back, so it reaches 4 only after the third scan succeeds.
	 */
	int count = 1;	
	private java.awt.image.BufferedImage imgRegistration1;
	private java.awt.image.BufferedImage imgRegistration2;
	private java.awt.image.BufferedImage imgVerification;
	 private boolean result = false;
	/**
	 * Fixed 500-byte outputs that CreateTemplate fills for scans 1, 2 and 3; minBuffer1 is the
	 * reference that both later scans are matched against.
	 */
	private byte[] minBuffer1 = new byte[500];
	private byte[] minBuffer2 = new byte[500];
	private byte[] minBuffer3 = new byte[500];
     /**
      * Backing pixel arrays of the img*gray images, taken from their DataBufferByte rasters, so a
      * capture written into one changes the displayed image directly.
      */
     private byte[] imageBuffer1 = null;
     private byte[] imageBuffer2 = null;
     private byte[] imageBuffer3 = null;
     private java.awt.image.BufferedImage img1gray = null;
     private java.awt.image.BufferedImage img2gray = null;
     private java.awt.image.BufferedImage img3gray = null;
     private String base64Image;

	public JSGDApplet2() 
	{

		try {

			// Because the layout is set to null below, each child's position comes from its
			// setBounds call, and the AbsoluteConstraints passed to add have no layout manager to
			// act on them.
			java.awt.Container  contentPane = new java.awt.Container();
			contentPane.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			contentPane.setForeground(java.awt.Color.BLACK);
			contentPane.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
			contentPane.setBackground(new java.awt.Color(240, 240, 240));
			contentPane.setSize(new java.awt.Dimension(550, 350));
			contentPane.setPreferredSize(new java.awt.Dimension(550, 300));
			getContentPane().add(contentPane, java.awt.BorderLayout.SOUTH);
			contentPane.setLayout(null);
			
			scanButton = new javax.swing.JButton("Scan Finger Print");
			// Each press runs device setup and then one capture step, so the reader is closed and
			// reopened before every scan, while count keeps the sequence position across presses.
			scanButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {	
					jButtonInitActionPerformed(evt);
					jButtonCaptureActionPerformed(evt);
				}
			});
			scanButton.setBounds(56, 165, 138, 35);
			contentPane.add(scanButton);
			
			
			// plaat one pe image
			jLabelImage1.setBounds(10, 37, 129, 117);
			jLabelImage1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
			jLabelImage1.setMinimumSize(new java.awt.Dimension(260, 300));
			jLabelImage1.setPreferredSize(new java.awt.Dimension(260, 300));
			contentPane.add(jLabelImage1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 60, -1, -1));
			
			
			// plaat 2nd pe image
			jLabelImage2.setBounds(156, 37, 129, 117);
			jLabelImage2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
			jLabelImage2.setMinimumSize(new java.awt.Dimension(260, 300));
			jLabelImage2.setPreferredSize(new java.awt.Dimension(260, 300));
			contentPane.add(jLabelImage2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 60, -1, -1));
			
			// plaat 3rd pe image
			jLabelImage3.setBounds(304, 37, 138, 117);
			jLabelImage3.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
			jLabelImage3.setMinimumSize(new java.awt.Dimension(260, 300));
			jLabelImage3.setPreferredSize(new java.awt.Dimension(260, 300));
			contentPane.add(jLabelImage3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 60, -1, -1));
			
			
			javax.swing.JLabel lblFingerPrintMember = new javax.swing.JLabel(
					"Finger Print Member Registration");
			
			lblFingerPrintMember.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			lblFingerPrintMember.setBounds(10, 11, 430, 26);
			contentPane.add(lblFingerPrintMember);
			
			jLabelStatus = new javax.swing.JLabel();
			jLabelStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			jLabelStatus.setBounds(10, 211, 430, 26);
			contentPane.add(jLabelStatus);
			
			
			javax.swing.JButton closeButton= new javax.swing.JButton("Close");
			// Closing calls destroy and then externalClose, which always ends in System.exit.
			closeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					destroy();
					
					externalClose();
				}
			});
			
			closeButton.setBounds(245,165,138,35);
			contentPane.add(closeButton);
			
		}catch (Exception ex) {
			
		    // Any exception while building the UI tears the applet down and exits the JVM.
		    destroy();
		    externalClose();
		}

	}

	
	 /**
	  * Runs one enrolment step chosen by count, using the device dimensions that the preceding
	  * jButtonInitActionPerformed read into deviceInfo.
	  */
	 private void jButtonCaptureActionPerformed(java.awt.event.ActionEvent evt) 
	{
		
		int[] quality = new int[1];
		// One byte per grey pixel, so, for example, a 260 x 300 reader gives 78,000-byte buffers.
		byte[] scanBuffer1 = new byte[deviceInfo.imageWidth * deviceInfo.imageHeight];
		byte[] scanBuffer2 = new byte[deviceInfo.imageWidth * deviceInfo.imageHeight];
		byte[] scanBuffer3 = new byte[deviceInfo.imageWidth * deviceInfo.imageHeight];
		
		SecuGen.FDxSDKPro.jni.SGFingerInfo fpInfo = new SecuGen.FDxSDKPro.jni.SGFingerInfo();
		// ImageQuality is copied from quality[0] while it still holds its initial 0; the quality
		// measured later in each step is not copied back into fpInfo.
		fpInfo.FingerNumber = 7;
		fpInfo.ImageQuality = quality[0];
		fpInfo.ImpressionType = 0;
		fpInfo.ViewNumber = 1;

		
	
		try 
		{
			
			// The switch sees the old value while count is already advanced; e.g. entering with 2
			// runs case 2 with count at 3, and a mismatch there sets it back to 2.
			switch(  count++)
			{ 
			case 1: 
				if(fplib != null ) 
				{			
					img1gray = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight,java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					imageBuffer1 = ((java.awt.image.DataBufferByte) img1gray.getRaster().getDataBuffer()).getData();
						
					// The first capture feeds quality measurement and template creation, and the
					// second writes into img1gray's pixels, which is the picture shown in the
					// label.
					ret = fplib.GetImageEx(scanBuffer1,2000L, 0L, 5L);
					if(ret ==0) ret = fplib.GetImageEx(imageBuffer1,2000L, 0L, 5L);
					
					// The second GetImageEx call runs only when the first succeeded.
					if(ret ==0)	
					{
						jLabelImage1.setIcon(new javax.swing.ImageIcon(img1gray));
						fplib.GetImageQuality(deviceInfo.imageWidth,deviceInfo.imageHeight, scanBuffer1, quality);
						
						// The template is built in the freshly created library's format, because
						// SetTemplateFormat is only called during step 3.
						ret = fplib.CreateTemplate(fpInfo, scanBuffer1, minBuffer1);
						
						if (ret == 0) 
						{
							javax.swing.JOptionPane.showMessageDialog(null,"Scan 2 more times");
							
						} 
						else 
						{
							javax.swing.JOptionPane.showMessageDialog(null,"CreateTemplate() Error [" + ret + "]");
							count--;
						}
						
					} 
					else 
					{
						// A return of 54 gets the five-second message, any other code is shown
						// raw, and both roll back to step 1.
						if (ret == 54) 
						{							
							javax.swing.JOptionPane.showMessageDialog(null,"No valid fingerprint captured within 5 Seconds of time");
						} 
						else 
						{							
							javax.swing.JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
						}
						count--;						
					}	
					
					
					
				}
				else
				{
					
					// Reached when fplib is null; the message is chosen from whatever ret the last
					// library call left.
					if (ret == 54) 
					{
						
						javax.swing.JOptionPane.showMessageDialog(null,"No valid fingerprint captured within 5 Seconds of time");
					} 
					else 
					{
						
						javax.swing.JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
					}
					count--;
				}
				break;
			case 2:
				if(fplib != null )
				{			
					 img2gray = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight,java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					 imageBuffer2 = ((java.awt.image.DataBufferByte) img2gray.getRaster().getDataBuffer()).getData();
										
					ret = fplib.GetImageEx(scanBuffer2,2000L, 0L, 5L);
					if(ret ==0) ret = fplib.GetImageEx(imageBuffer2,2000L, 0L, 5L);
					
					if(ret ==0)	
					{
						jLabelImage2.setIcon(new javax.swing.ImageIcon(img2gray));
						fplib.GetImageQuality(deviceInfo.imageWidth,deviceInfo.imageHeight, scanBuffer2, quality);
						
						ret = fplib.CreateTemplate(fpInfo, scanBuffer2, minBuffer2);
						
						if (ret == 0) 
						{
							
							// Scan 2 counts only if it matches scan 1 at security level 5; on a
							// mismatch its picture is cleared and step 2 is repeated.
							if((MatchTemplates(minBuffer1,minBuffer2)) ) 
							{
								
								javax.swing.JOptionPane.showMessageDialog(null,"Scan 1 more times");
								
							}
							else 
							{								
								javax.swing.JOptionPane.showMessageDialog(null,"Did not match with previous scan");
								count--;
								jLabelImage2.setIcon(new javax.swing.ImageIcon());
							} 
							
							
						} 
						else 
						{
							// A nonzero CreateTemplate result gets the same message choice as a
							// failed capture and also returns to step 2.
							if (ret == 54) 
							{								
								javax.swing.JOptionPane.showMessageDialog(null,"No valid fingerprint captured within 5 Seconds of time");
							} 
							else 
							{								
								javax.swing.JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
							}
							count--;
						}
					} 
					else 
					{
						if (ret == 54) 
						{							
							javax.swing.JOptionPane.showMessageDialog(null,"No valid fingerprint captured within 5 Seconds of time");
						} 
						else 
						{							
							javax.swing.JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
						}
						count--;						
						
					}
				}
				else
				{					
					javax.swing.JOptionPane.showMessageDialog(null,"JSGFPLib is not Initialized");
					count--;				
				}
				break;
			case 3:
				if(fplib != null )
				{

					img3gray = new java.awt.image.BufferedImage(deviceInfo.imageWidth,deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					imageBuffer3 = ((java.awt.image.DataBufferByte) img3gray.getRaster().getDataBuffer()).getData();
					ret = fplib.GetImageEx(scanBuffer3, 2000L, 0L, 5L);
					if(ret ==0) ret = fplib.GetImageEx(imageBuffer3, 2000L, 0L, 5L);
					
					if( ret == 0) 
					{
						
						jLabelImage3.setIcon(new javax.swing.ImageIcon(img3gray));
						fplib.GetImageQuality(deviceInfo.imageWidth,deviceInfo.imageHeight, scanBuffer3, quality);
						
						ret = fplib.CreateTemplate(fpInfo, scanBuffer3,minBuffer3);
						
						if (ret == 0) 
						{
							
							// The match check compares scan 3 with scan 1, not with scan 2.
							if((MatchTemplates(minBuffer1,minBuffer3)) ) 
							{
								// After the match, the template is rebuilt from the same scan in
								// format 0x0300, overwriting minBuffer3, and that version is what
								// gets encoded and submitted.
								fplib.SetTemplateFormat((short)0x0300);
								ret = fplib.CreateTemplate(fpInfo, scanBuffer3,minBuffer3);
								setBase64Image(encodeToString(minBuffer3));								
								
								// The page's SubmitTheFormFingerPrint2 receives the Base64 text as
								// its single argument, one second after the window is obtained.
								JSObject win = JSObject.getWindow(this);
								TimeUnit.SECONDS.sleep(1);
								win.call("SubmitTheFormFingerPrint2", new String[]{getBase64Image()});
								
								javax.swing.JOptionPane.showMessageDialog(null,"Scan successfull");							
								
							}
							else
							{
								javax.swing.JOptionPane.showMessageDialog(null,"Did not match with previous scan");
								jLabelImage3.setIcon(new javax.swing.ImageIcon());
							
								count--;
							}						
							
						}
						else 
						{
							if (ret == 54) 
							{								
								javax.swing.JOptionPane.showMessageDialog(null,"No valid fingerprint captured within 5 Seconds of time");
							} 
							else 
							{								
								javax.swing.JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
							}
							count--;

						}
					} 
					else 
					{
						if (ret == 54) 
						{
							javax.swing.JOptionPane.showMessageDialog(null,"No valid fingerprint captured within 5 Seconds of time");
						} 
						else 
						{
							javax.swing.JOptionPane.showMessageDialog(null,"GetImageEx() Error [" + ret + "]");
						}
						count--;
						
					}
				}
				else
				{
					javax.swing.JOptionPane.showMessageDialog(null,
							"JSGFPLib is not Initialized");
					count--;
				}
			break;
				
			default:
				// Reached when count is already past 3 on entry.
				javax.swing.JOptionPane.showMessageDialog(null,"All Finger Print scans completed");
				
				break;
				
			}

		}
		
		catch (Exception e) 
		{	
			
			// Any exception, including one from the page call after a successful third scan, rolls
			// count back so that step runs again.
			javax.swing.JOptionPane.showMessageDialog(null,"Exception -> [" + e.getMessage() + "]");
			count--;

		} 
		finally
		{
			// Count is 4 only when case 3 ran to the end without throwing; only then are the
			// device and library closed and the JVM exited.
			if (count>=4) {
				fplib.CloseDevice();
				fplib.Close();
				
				destroy();
                externalClose();
			}
		}

	}
	 
	 /**
	  * Encodes the whole buffer, including any tail the template did not fill, so 500 bytes always
	  * give 668 Base64 characters.
	  */
	 private String encodeToString(byte[] value)
	 {
		 return new sun.misc.BASE64Encoder().encode(value);
	 }
	
	/**
	 * Sets up the reader for the next capture: it closes any previous library instance, creates a
	 * new one, then runs Init, OpenDevice and GetDeviceInfo in order, stopping at the first
	 * nonzero result and writing it to the status label.
	 */
	private void jButtonInitActionPerformed(java.awt.event.ActionEvent evt) 
	{
		
		int selectedDeviceIndex = 0;
		{
			// selectedDeviceIndex is fixed at 0, so case 0 always supplies the device name.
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

		if (fplib != null) 
		{
			fplib.CloseDevice();
			fplib.Close();
		}
		// fplib is non-null from here on even when a later step fails, so the capture step's null
		// checks do not detect a failed open.
		fplib = new SecuGen.FDxSDKPro.jni.JSGFPLib();

		ret = fplib.Init(deviceName);

		if ( (fplib == null) || (ret != 0L) )
		{
			jLabelStatus.setText("JSGFPLib Initialization Failed");
		}
		else 
		{
			devicePort = 957L;
			ret = fplib.OpenDevice(devicePort);
			
			if ( (fplib == null) || (ret != 0L) )
			{
				jLabelStatus.setText("OpenDevice() Error [" + ret + "]");				
			}
			else 
			{
				ret = fplib.GetDeviceInfo(deviceInfo);
				
				if (ret != 0L) 
				{
					
					jLabelStatus.setText("GetDeviceInfo() Error [" + ret + "]");
				}
				else 
				{
					
					// Create Image objects
					imgRegistration1 = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					
					imgRegistration2 = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
					
					imgVerification = new java.awt.image.BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);					

				}
			}
		}

		
	}
	
	/**
	 * Compares two templates at security level 5; the library reports the result through the
	 * one-element array, which starts false so it stays false if the library does not set it.
	 */
	private boolean MatchTemplates(byte[] minTemplate1, byte[] minTemplate2) 
	{

		// Compare the templates
		final long secuLevel = 5L;
		boolean[] match = { false };

		fplib.MatchTemplate(minTemplate1, minTemplate2, secuLevel, match);

		return match[0];
		
	}
	
	
	 public String getBase64Image(){
	     return base64Image;
	 }
	 
	 private void setBase64Image(String newImageStr){
	     base64Image = newImageStr;
	 }
	 
	 /**
	  * Runs destroy when the garbage collector finalises the applet.
	  */
	 public void finalize()
     {
		this.destroy();
     }
	 /**
	  * Tells the page through its appletClose function, then exits the JVM in finally, so the
	  * process ends even when getWindow or call throws.
	  */
	 public void externalClose()
     {
		 try {
			 JSObject win = JSObject.getWindow(this);
				
				win.call("appletClose", null);
		 } finally {
			 System.exit(0);
		 }
     }
	 /**
	  * Notifies the page through appletOpen; if that fails, externalClose shuts the applet and the
	  * JVM down.
	  */
	 public void init()
	 {
		 try {
			super.init();
			 
			 JSObject win = JSObject.getWindow(this);
				win.call("appletOpen", null);
		} catch (Exception e) {
			 externalClose();
		}
		 
	 
	 }
	 /**
	  * Re-lays out the components after each resize.
	  */
	 public void setSize(int width, int height)
	 {
		 super.setSize(width, height);
		 this.validate();
	 
	 }

}
